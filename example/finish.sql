-- Finish calculation of period 202 (load base.sql first): cost objects 301 (product 81) and 302 (product 82)
-- of order entries 4011 and 4012, product costed. Standard unit cost: 301 material 6 + labour 4, 302 12 + 8.
INSERT INTO t_pom_mftorder (fid, forgid, fbillno) VALUES (401, 2, 'MO-401');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype) VALUES (4011, 401, 1, 'C'), (4012, 401, 2, 'C');
INSERT INTO t_cad_costobject (fid, fname, forgid, fcostcenterid, fmanuorgid, fprobill, fsotype, fbillstatus, fproducttype, fmaterialid) VALUES
  (301, 'MO-401-1', 1, 101, 2, 4011, 'PB', 'C', 'C', 81), (302, 'MO-401-2', 1, 101, 2, 4012, 'PB', 'C', 'C', 82);
INSERT INTO t_cad_matcostinfo (fid, fmaterialid, fcosttypeid, feffectdate) VALUES (311, 81, 51, '2024-01-01'), (312, 82, 51, '2024-01-01');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) VALUES
  (3111, 311, 1, 61, 611, 6), (3112, 311, 2, 62, 621, 4), (3121, 312, 1, 61, 611, 12), (3122, 312, 2, 62, 621, 8);
-- Planned output: 8 of 301 (2 more in process since period 201), 5 of 302.
INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fsrcbilltype, fbookdate, fplanqty) VALUES
  (321, 301, 1, 'pom_mftorder', '2024-02-01', 8), (322, 302, 1, 'pom_mftorder', '2024-02-01', 5);
-- Result of period 201 for 301: 2 in process holding material 20 (composite, itemised and total rows).
INSERT INTO t_sca_calcresult (fid, fbillno, fbillstatus, fbizstatus, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid, fcurrencyid) VALUES
  (331, 'NO.331', 'C', 'B', 1, 31, 201, 301, 101, 11);
INSERT INTO t_sca_calcresultentry (fentryid, fid, fseq, fcostobjectid, fdatatype, fcaltype, fdifftype, felementid, fsubelementid, fmaterialid, fpdendqty, fpdendamount, ftotalqty) VALUES
  (3311, 331, 1, 301, '1', '3', '1', 61, 611, 83, 0, 20, 0), (3312, 331, 2, 301, '2', '3', '1', 61, 611, 0, 0, 20, 0),
  (3313, 331, 3, 301, '99', '5', ' ', 0, 0, 0, 2, 20, 2);
-- Material allocated (calculated): 9 units worth 45 to 301, 14 worth 70 to 302.
INSERT INTO t_sca_matalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fappnum, fcostcenterid, fmaterialid) VALUES
  (341, 'MA-341', 1, 31, 202, '2', 'sca', 101, 83);
INSERT INTO t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fqty, famount, felemententryid, fsubelemententryid) VALUES
  (3411, 341, 1, 301, 9, 45, 61, 611), (3412, 341, 2, 302, 14, 70, 61, 611);
-- Labour absorbed: 4 hours worth 40 by 301, 5 worth 50 by 302; an adjustment adds 5 to 301.
INSERT INTO t_sca_resourceabsorb (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fisotherprofitcenter, fresourceid) VALUES
  (351, 'RA-351', 1, 31, 202, 'C', 301, 101, '0', 71), (352, 'RA-352', 1, 31, 202, 'C', 302, 101, '0', 71);
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fbaseunitid, fqty, famount) VALUES
  (3511, 351, 1, 62, 621, 91, 4, 40), (3521, 352, 1, 62, 621, 91, 5, 50);
INSERT INTO t_sca_absorbadjust (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fresourceid) VALUES
  (361, 'AA-361', 1, 31, 202, 'C', 301, 101, 71);
INSERT INTO t_sca_absorbadjustentry (fentryid, fid, fseq, felementid, fsubelementid, famount) VALUES (3611, 361, 1, 62, 621, 5);
-- Completed (audited): 10 of 301, 5 of 302; cost rows = standard unit cost x completed quantity.
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, forgid, fbookdate, fbillstatus, fcostcenterid, fcompleteqty) VALUES
  (371, 'FO-371', 1, '2024-02-20', 'C', 101, 10), (372, 'FO-372', 1, '2024-02-20', 'C', 101, 5);
INSERT INTO t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) VALUES (3711, 371, 1, 301), (3721, 372, 1, 302);
INSERT INTO t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fsubelementid, famount, fmatcostid) VALUES
  (3712, 371, 1, 31, 611, 60, 311), (3713, 371, 2, 31, 621, 40, 311), (3722, 372, 1, 31, 611, 60, 312), (3723, 372, 2, 31, 621, 40, 312);
