-- Automatic finish calculation of period 202 (load base.sql first): order MO-701 of plant 2, entries 7011 (product 81)
-- and 7012 (product 82), closed on 2024-02-25; order MO-702, entry 7013 (product 81), still open. Account 31 costs standard.
INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (7001, 1, 'sca');
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES (7002, 7001, 1, 31, '1', '1');
INSERT INTO t_pom_mftorder (fid, forgid, fbillno) VALUES (7010, 2, 'MO-701'), (7014, 2, 'MO-702');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype) VALUES
  (7011, 7010, 1, 'C'), (7012, 7010, 2, 'C'), (7013, 7014, 1, 'C');
-- Waiting logs, synchronised now (the builder reads this month's logs): 7021-7023 never executed (status 0); 7024 of
-- 7012 failed (4) once an hour ago, so its 30-minute retry wait is over (PAGEAUTOCALC leaves it, taking status 0 only).
INSERT INTO t_sca_autocalclog (fid, forgid, fcostaccountid, forderentryid, fstatus, ftrytimes, fsyncdate, flastexecdate) VALUES
  (7021, 1, 31, 7011, '0', 0, CURRENT_TIMESTAMP, NULL), (7022, 1, 31, 7012, '0', 0, CURRENT_TIMESTAMP, NULL),
  (7023, 1, 31, 7013, '0', 0, CURRENT_TIMESTAMP, NULL), (7024, 1, 31, 7012, '4', 1, CURRENT_TIMESTAMP, DATEADD('HOUR', -1, CURRENT_TIMESTAMP));
-- Standard unit cost: product 81 material 6 + labour 4, product 82 material 12 + labour 8.
INSERT INTO t_cad_matcostinfo (fid, fmaterialid, fcosttypeid, feffectdate) VALUES (7031, 81, 51, '2024-01-01'), (7032, 82, 51, '2024-01-01');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) VALUES
  (7033, 7031, 1, 61, 611, 6), (7034, 7031, 2, 62, 621, 4), (7035, 7032, 1, 61, 611, 12), (7036, 7032, 2, 62, 621, 8);
-- What the cad imports would have collected. Cost objects 7101, 7102, 7103 of the three entries.
INSERT INTO t_cad_costobject (fid, fname, forgid, fcostcenterid, fmanuorgid, fprobill, fsotype, fbillstatus, fproducttype, fmaterialid) VALUES
  (7101, 'MO-701-1', 1, 101, 2, 7011, 'PB', 'C', 'C', 81), (7102, 'MO-701-2', 1, 101, 2, 7012, 'PB', 'C', 'C', 82),
  (7103, 'MO-702-1', 1, 101, 2, 7013, 'PB', 'C', 'C', 81);
-- Planned output: 4 of 7101 and 2 of 7102, closed on 2024-02-25; 3 of 7103, open.
INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fsrcbilltype, fbookdate, fplanqty, fclosestatu, fclosedatetime) VALUES
  (7201, 7101, 1, 'pom_mftorder', '2024-02-01', 4, '1', '2024-02-25'), (7202, 7102, 1, 'pom_mftorder', '2024-02-01', 2, '1', '2024-02-25'),
  (7203, 7103, 1, 'pom_mftorder', '2024-02-01', 3, '0', NULL);
-- Completed (audited) in period 202: 4 of 7101, 2 of 7102; cost rows = standard unit cost x completed quantity.
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, forgid, fbookdate, fbillstatus, fcostcenterid, fcompleteqty) VALUES
  (7301, 'FO-7301', 1, '2024-02-25', 'C', 101, 4), (7302, 'FO-7302', 1, '2024-02-25', 'C', 101, 2);
INSERT INTO t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) VALUES (7303, 7301, 1, 7101), (7304, 7302, 1, 7102);
INSERT INTO t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fsubelementid, famount, fmatcostid) VALUES
  (7305, 7301, 1, 31, 611, 24, 7031), (7306, 7301, 2, 31, 621, 16, 7031), (7307, 7302, 1, 31, 611, 24, 7032), (7308, 7302, 2, 31, 621, 16, 7032);
-- Material 83 used (collected, turned into material allocations by the import): 4 worth 24 by 7101, 3 worth 30 by 7102, 1 worth 6 by 7103.
INSERT INTO t_sca_matusecollect (fid, forgid, fcostaccountid, fperiodid, fcostobjectid, fmaterialid, fsubelementid, fqty, famount) VALUES
  (7401, 1, 31, 202, 7101, 83, 611, 4, 24), (7402, 1, 31, 202, 7102, 83, 611, 3, 30), (7403, 1, 31, 202, 7103, 83, 611, 1, 6);
-- Labour absorbed from the resource use: 2 hours worth 16 by 7101, 2 worth 16 by 7102.
INSERT INTO t_sca_resourceabsorb (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fisotherprofitcenter, fresourceid) VALUES
  (7501, 'RA-7501', 1, 31, 202, 'C', 7101, 101, '0', 71), (7502, 'RA-7502', 1, 31, 202, 'C', 7102, 101, '0', 71);
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fbaseunitid, fqty, famount) VALUES
  (7503, 7501, 1, 62, 621, 91, 2, 16), (7504, 7502, 1, 62, 621, 91, 2, 16);
