-- Master data of the calculation examples: accounting org 1 with production org 2 and cost center 101;
-- cost account 31 (standard cost type 51, policy 21 in currency 11 with 2 decimals), current period 202.
INSERT INTO t_bos_org (fid, fname) VALUES (1, 'Company'), (2, 'Plant');
INSERT INTO t_bos_costcenter (fid, fname, faccountorgid, forgduty) VALUES (101, 'Workshop', 1, 4);
INSERT INTO t_bd_currency (fid, famtprecision) VALUES (11, 2);
INSERT INTO t_bd_period (fid, fname, fbegindate, fenddate, fperiodtype) VALUES
  (201, '2024-01', '2024-01-01', '2024-01-31', 1), (202, '2024-02', '2024-02-01', '2024-02-29', 1),
  (203, '2024-03', '2024-03-01', '2024-03-31', 1);
INSERT INTO t_cal_bd_calpolicy (fid, fcurrencyid, fperiodtype) VALUES (21, 11, 1);
INSERT INTO t_cad_costtype (fid, ftype, fenable) VALUES (51, '0', '1');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fenable, fcosttypeid, fcalpolicyid, fismainaccount) VALUES
  (31, 'CA01', 'Account 1', 1, '1', 51, 21, '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (41, 1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fstartperiodid, fcalpolicyid, fisenabled) VALUES
  (411, 41, 1, 31, 202, 201, 21, '1');
-- Elements 61 material, 62 fee; sub-elements 611 material, 621 labour; resource 71 (labour hours).
INSERT INTO t_cad_element (fid, ftype) VALUES (61, '1'), (62, '2');
INSERT INTO t_cad_subelement (fid, fnumber, fname, felementid) VALUES (611, 'SE01', 'Material', 61), (621, 'SE02', 'Labour', 62);
INSERT INTO t_cad_resource (fid) VALUES (71);
-- Unit 91; products 81 and 82, raw material 83.
INSERT INTO t_bd_measureunit (fid, fprecision) VALUES (91, 0);
INSERT INTO t_bd_material (fid, fbaseunitid) VALUES (81, 91), (82, 91), (83, 91);
