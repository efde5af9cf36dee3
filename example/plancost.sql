-- Plan-cost logs: accounting org 1 with production org 2; cost account 31 with standard cost for sca and aca.
INSERT INTO t_bos_org (fid, fname) VALUES (1, 'Company'), (2, 'Plant');
INSERT INTO t_bos_orgfunction (fid, forgid, ffunction) VALUES (11, 1, '10'), (12, 2, '04');
INSERT INTO t_bos_orgrelation (fid, ffromfunction, ftofunction, ffromorgid, ftoorgid) VALUES (21, '04', '10', 2, 1);
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fenable) VALUES (31, 'CA01', 'Account 1', 1, '1');
INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (41, 1, 'sca'), (42, 1, 'aca');
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES
  (411, 41, 1, 31, '1', '1'), (421, 42, 1, 31, '1', '1');
-- Cost types: 51 standard (type 0) with plan cost type 52; 52's default actual (aca) cost type is 53.
INSERT INTO t_cad_costtype (fid, ftype, fenable) VALUES (51, '0', '1'), (52, '1', '1'), (53, '1', '1');
INSERT INTO t_cad_costtypeentry (fentryid, fid, fseq, fcosttypeattr, fdefault, fcosttypeid) VALUES
  (511, 51, 1, '2', '0', 52), (521, 52, 1, '1', '1', 53);
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fbizstatus, feffectdate, finvaliddate, fcalorgid) VALUES
  (61, 51, '1', '2020-01-01', '2099-12-31', 1);
-- Enabled plan-cost setting: selects orders MO-001 and MO-002, not MO-003.
INSERT INTO t_cad_plancost_setting (fid, forgid, fcostaccountid, fisplancost, fenable, fcosttypeid, ffilter_tag) VALUES
  (71, 1, 31, '1', '1', 52, '{"filterRows":[{"fieldName":"billno","compareType":"in","value":["MO-001","MO-002"]}]}');
-- Orders of org 2; entry 822 is not of product type C.
INSERT INTO t_pom_mftorder (fid, forgid, fbillno, fmodifytime) VALUES
  (81, 2, 'MO-001', '2024-03-01 08:00:00'), (82, 2, 'MO-002', '2024-03-01 09:00:00'), (83, 2, 'MO-003', '2024-03-01 10:00:00');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype, ftransmittime) VALUES
  (811, 81, 1, 'C', '2024-03-02 08:00:00'), (812, 81, 2, 'C', '2024-03-02 09:00:00'),
  (821, 82, 1, 'C', '2024-03-03 08:00:00'), (822, 82, 2, 'B', '2024-03-03 09:00:00'), (831, 83, 1, 'C', '2024-03-04 08:00:00');
-- Stock event 91 of order MO-001 and process plans 95 of entry 821 (MO-002) and 96 of entry 812 (MO-001).
INSERT INTO t_pom_xmftstock (fid, forderid, fauditdate) VALUES (91, 81, '2024-03-10 08:00:00');
INSERT INTO t_pom_xmftstockentry (fentryid, fid, fseq, fentryorderentryid) VALUES (911, 91, 1, 811);
INSERT INTO t_sfc_manftech (fid, fmftentryseq, fauditdate) VALUES (95, 821, '2024-03-12 08:00:00'), (96, 812, '2024-03-13 08:00:00');
