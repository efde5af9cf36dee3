-- Period-end calculation of period 202 (load base.sql first): cost account 6001 of org 1 (multi-factory, profit-center
-- account), plants 2 and 6004, profit center 6005. Products 6081 (standard material 10 + labour 5) and 6082 (20 + 8).
INSERT INTO t_bos_org (fid, fname) VALUES (6004, 'Plant B'), (6005, 'Profit center B');
INSERT INTO t_bos_costcenter (fid, fname, faccountorgid, forgduty) VALUES (6011, 'Plant B workshop', 1, 4);
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fenable, fcosttypeid, fcalpolicyid, fismainaccount, fismulfactory, fisprofitcenter)
  VALUES (6001, 'PE01', 'Period-end account', 1, '1', 51, 21, '0', '1', '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (6002, 1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fstartperiodid, fcalpolicyid, fisenabled)
  VALUES (6003, 6002, 1, 6001, 202, 201, 21, '1');
INSERT INTO t_bd_material (fid, fbaseunitid) VALUES (6081, 91), (6082, 91);
-- Cost objects: 6301 (6081, 4 in process since 201), 6302 (6082) and 6303 (6081) of plant 2; 6304 (6082) of plant 6004,
-- which has no cost object in the run.
INSERT INTO t_pom_mftorder (fid, forgid, fbillno) VALUES (6200, 2, 'MO-6200');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype) VALUES (6201, 6200, 1, 'C'), (6202, 6200, 2, 'C'), (6203, 6200, 3, 'C'), (6204, 6200, 4, 'C');
INSERT INTO t_cad_costobject (fid, fname, forgid, fcostcenterid, fmanuorgid, fprobill, fsotype, fbillstatus, fproducttype, fmaterialid, fisactfeenocal) VALUES
  (6301, 'MO-6200-1', 1, 101, 2, 6201, 'PB', 'C', 'C', 6081, '0'), (6302, 'MO-6200-2', 1, 101, 2, 6202, 'PB', 'C', 'C', 6082, '0'),
  (6303, 'MO-6200-3', 1, 101, 2, 6203, 'PB', 'C', 'C', 6081, '0'), (6304, 'MO-6200-4', 1, 6011, 6004, 6204, 'PB', 'C', 'C', 6082, '0');
-- Result of period 201 for 6301: 4 in process holding material 44 and labour 18, unabsorbed labour 3.
INSERT INTO t_sca_calcresult (fid, fbillno, fbillstatus, fbizstatus, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid, fcurrencyid) VALUES
  (6101, 'NO.6101', 'C', 'A', 1, 6001, 201, 6301, 101, 11);
INSERT INTO t_sca_calcresultentry (fentryid, fid, fseq, fcostobjectid, fdatatype, fcaltype, fdifftype, felementid, fsubelementid, fresourceid, fmaterialid, fpdendqty, fpdendamount, ftotalqty) VALUES
  (6111, 6101, 1, 6301, '1', '1', '1', 61, 611, 0, 83, 0, 44, 0), (6112, 6101, 2, 6301, '2', '1', '1', 61, 611, 0, 0, 0, 44, 0),
  (6113, 6101, 3, 6301, '1', '2', '2', 62, 621, 71, 0, 0, 18, 0), (6114, 6101, 4, 6301, '2', '2', '2', 62, 621, 0, 0, 0, 18, 0),
  (6115, 6101, 5, 6301, '3', '2', '2', 62, 621, 71, 0, 0, 18, 0), (6116, 6101, 6, 6301, '99', '5', ' ', 0, 0, 0, 0, 4, 62, 4);
INSERT INTO t_sca_unabsorbentry (fentryid, fid, ftype, fmfgobjid, felementid, fsubelementid, fpdendqty, fpdendamt) VALUES
  (6117, 6101, '1', 6301, 62, 621, 0, 3), (6118, 6101, '5', 6301, 0, 0, 4, 3);
-- Period 202: put in 6 of 6301, 10 of 6302, 5 of 6303; completed 8, 4 and 5 (cost rows at standard); in period 203
-- the last 2 of 6301.
INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fsrcbilltype, fbookdate, fplanqty) VALUES
  (6121, 6301, 1, 'pom_mftorder', '2024-02-01', 6), (6122, 6302, 1, 'pom_mftorder', '2024-02-01', 10), (6123, 6303, 1, 'pom_mftorder', '2024-02-01', 5);
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, forgid, fbookdate, fbillstatus, fcostcenterid, fcompleteqty) VALUES
  (6131, 'FO-6131', 1, '2024-02-20', 'C', 101, 8), (6132, 'FO-6132', 1, '2024-02-20', 'C', 101, 4), (6133, 'FO-6133', 1, '2024-02-20', 'C', 101, 5),
  (6137, 'FO-6137', 1, '2024-03-10', 'C', 101, 2);
INSERT INTO t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) VALUES (6134, 6131, 1, 6301), (6135, 6132, 1, 6302), (6136, 6133, 1, 6303), (6138, 6137, 1, 6301);
INSERT INTO t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fsubelementid, famount) VALUES
  (6141, 6131, 1, 6001, 611, 80), (6142, 6131, 2, 6001, 621, 40), (6143, 6132, 1, 6001, 611, 80), (6144, 6132, 2, 6001, 621, 32),
  (6145, 6133, 1, 6001, 611, 50), (6146, 6133, 2, 6001, 621, 25), (6147, 6137, 1, 6001, 611, 20), (6148, 6137, 2, 6001, 621, 10);
-- Material 83 allocated: 66 to 6301, 210 to 6302, 55 to 6303.
INSERT INTO t_sca_matalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fappnum, fcostcenterid, fmaterialid) VALUES
  (6151, 'MA-6151', 1, 6001, 202, '2', 'sca', 101, 83);
INSERT INTO t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fqty, famount, felemententryid, fsubelemententryid) VALUES
  (6152, 6151, 1, 6301, 6, 66, 61, 611), (6153, 6151, 2, 6302, 21, 210, 61, 611), (6154, 6151, 3, 6303, 5, 55, 61, 611);
-- Labour of cost center 101 allocated 35, 100 and 30, absorbed 30, 90 and 24 (+ 2 adjusted for 6303); 12 allocated
-- to 6304 in cost center 6011, nothing absorbed. Fees of profit center 6005: 20 allocated to 6301, 15 absorbed.
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fisotherprofitcenter, fprofitcenterid, fbenefcostcenterid, felementid, fsubelementid) VALUES
  (6161, 'FA-6161', 1, 6001, 202, '2', '0', 0, 101, 62, 621), (6162, 'FA-6162', 1, 6001, 202, '2', '0', 0, 6011, 62, 621),
  (6163, 'FA-6163', 1, 6001, 202, '2', '1', 6005, 101, 62, 621);
INSERT INTO t_cad_mfgfeeallocentry (fentryid, fid, fseq, fcostobjectid, fallocamt) VALUES
  (6164, 6161, 1, 6301, 35), (6165, 6161, 2, 6302, 100), (6166, 6161, 3, 6303, 30), (6167, 6162, 1, 6304, 12), (6168, 6163, 1, 6301, 20);
INSERT INTO t_sca_resourceabsorb (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fisotherprofitcenter, fprofitcenterid, fresourceid) VALUES
  (6171, 'RA-6171', 1, 6001, 202, 'C', 6301, 101, '0', 0, 71), (6172, 'RA-6172', 1, 6001, 202, 'C', 6302, 101, '0', 0, 71),
  (6173, 'RA-6173', 1, 6001, 202, 'C', 6303, 101, '0', 0, 71), (6174, 'RA-6174', 1, 6001, 202, 'C', 6301, 101, '1', 6005, 71);
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fbaseunitid, fqty, famount) VALUES
  (6175, 6171, 1, 62, 621, 91, 6, 30), (6176, 6172, 1, 62, 621, 91, 18, 90), (6177, 6173, 1, 62, 621, 91, 5, 24), (6178, 6174, 1, 62, 621, 91, 3, 15);
INSERT INTO t_sca_absorbadjust (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fresourceid) VALUES
  (6181, 'AA-6181', 1, 6001, 202, 'C', 6303, 101, 71);
INSERT INTO t_sca_absorbadjustentry (fentryid, fid, fseq, felementid, fsubelementid, famount) VALUES (6182, 6181, 1, 62, 621, 2);
