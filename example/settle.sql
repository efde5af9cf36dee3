-- Settle / unsettle: cost accounts 11 and 12, both open in period 201; 202 is the next period.
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fenable) VALUES (11, 'CA01', 'Account 1', '1'), (12, 'CA02', 'Account 2', '1');
INSERT INTO t_bd_period (fid, fname, fbegindate, fenddate, fperiodtype) VALUES
  (201, '2024-01', '2024-01-01', '2024-01-31', 1), (202, '2024-02', '2024-02-01', '2024-02-29', 1);
-- WIP cost transfer bills of period 201 and their vouchers (sourcebill = bill id).
INSERT INTO t_sca_inproducebill (fid, fcostaccountid, fperiodid) VALUES (301, 11, 201), (302, 11, 201), (303, 12, 201);
INSERT INTO t_gl_voucher (fid, fbillno, fsourcebill, fisreverse, fperiodid, fbookeddate) VALUES
  (401, 'V401', 301, '0', 201, '2024-01-31'), (402, 'V402', 302, '0', 201, '2024-01-31'),
  (403, 'V403', 303, '0', 201, '2024-01-31');
-- Logs: 501 settled account 11 (201 -> 202), 502 unsettled it (202 -> 201), 503 failed to settle account 12.
INSERT INTO t_cal_settleaccountlog (fid, fsettletype, fsuccess, fcostaccountid, fcurrentperiodid, fexpectperiodid) VALUES
  (501, 'A', '1', 11, 201, 202), (502, 'B', '1', 11, 202, 201), (503, 'A', '0', 12, 201, 202);
