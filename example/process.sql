-- Process costing (load base.sql first): cost account 5001 of org 1 costs by process (flow "B": a process
-- receives the good quantity of the one before), current period 201. Cost object 5101 (product 5031) of
-- order entry 5201 passes processes 5211 (cutting, cost center 5011) -> 5212 (welding) -> 5213 (painting).
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fenable, fcosttypeid, fcalpolicyid, fismainaccount, fisprocesscost, fprocessqtyway)
  VALUES (5001, 'PC01', 'Process account', 1, '1', 51, 21, '0', '1', 'B');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (5002, 1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fstartperiodid, fcalpolicyid, fisenabled)
  VALUES (5003, 5002, 1, 5001, 201, 201, 21, '1');
INSERT INTO t_bos_costcenter (fid, fname, faccountorgid, forgduty) VALUES (5011, 'Cutting', 1, 4), (5012, 'Welding', 1, 4), (5013, 'Painting', 1, 4);
INSERT INTO t_bd_material (fid, fbaseunitid) VALUES (5031, 91);
INSERT INTO t_pom_mftorder (fid, forgid, fbillno) VALUES (5200, 2, 'MO-5200');
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype) VALUES (5201, 5200, 1, 'C');
INSERT INTO t_cad_costobject (fid, fname, forgid, fcostcenterid, fmanuorgid, fprobill, fsotype, fbillstatus, fproducttype, fmaterialid, fnoupdatecostfields)
  VALUES (5101, 'MO-5200-1', 1, 5013, 2, 5201, 'PB', 'C', 'C', 5031, '');
INSERT INTO t_cad_processstructure (fid, fmftorderentryid, fcostcenterid, fprocessseq, foprno, fprocessrouteid, fsrcprocessid) VALUES
  (5211, 5201, 5011, '1', '10', 5221, 5211), (5212, 5201, 5012, '2', '20', 5222, 5212), (5213, 5201, 5013, '3', '30', 5223, 5213);
-- WIP and unabsorbed fee are shared with the completed output by finished quantity in every cost center.
INSERT INTO t_sca_proallocstd (fid, forgid, fcostaccountid, fcostcenterid, fallocstd, funabsorbstd) VALUES (5021, 1, 5001, 0, '1', '1');
-- Standard unit cost of 5031 by process route: 5221 material 10 (2 of material 83) and labour 2, 5222 and 5223
-- labour 2 each (1 hour of resource 71).
INSERT INTO t_cad_matcostinfo (fid, fkeycol, fkeycolid, fmaterialid, fcosttypeid, feffectdate) VALUES (5501, 'P', 5502, 5031, 51, '2024-01-01');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) VALUES
  (5503, 5501, 1, 61, 611, 10), (5504, 5501, 2, 62, 621, 6);
INSERT INTO t_cad_calceffectiveresult (fid, fkeycol, fkeycolid, fmatcostid, fismaindata) VALUES (5511, 'P', 5502, 5501, '1');
INSERT INTO t_cad_calceffectiveentry (fentryid, fid, fseq, fprocessentryid, fsubmaterialid, felementid, fsubelementid, fstdprice, fqty, fresourceid, fcalcbasis, fdatatype) VALUES
  (5512, 5511, 1, 5221, 83, 61, 611, 10, 2, 0, '', '2'), (5513, 5511, 2, 5221, 0, 62, 621, 2, 1, 71, '002', '2'),
  (5514, 5511, 3, 5222, 0, 62, 621, 2, 1, 71, '002', '2'), (5515, 5511, 4, 5223, 0, 62, 621, 2, 1, 71, '002', '2');

-- Period 201: 100 put in; good quantity 90, 80 and 70; the last 70 go to stock on fact output bills 5401 (50)
-- and 5402 (20), costed at the standard 16 a unit.
INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fsrcbilltype, fbookdate, fplanqty) VALUES (5301, 5101, 1, 'pom_mftorder', '2024-01-05', 100);
INSERT INTO t_sca_resourceuse (fid, forgid, fcostaccountid, fbookdate, fsrcbillid, fprocessentryid, fcompletqty, fqualifyqty, fjunkqty) VALUES
  (5311, 1, 5001, '2024-01-20', 5321, 5211, 100, 90, 0), (5312, 1, 5001, '2024-01-20', 5322, 5212, 90, 80, 0),
  (5313, 1, 5001, '2024-01-20', 5323, 5213, 80, 70, 0);
INSERT INTO t_sca_resourceuseentry (fentryid, fid, fseq, fcostobjectid) VALUES (5314, 5311, 1, 5101), (5315, 5312, 1, 5101), (5316, 5313, 1, 5101);
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, forgid, fbookdate, fbillstatus, fcostcenterid, fprocessentryid, fcompleteqty, fsourcebillentry) VALUES
  (5401, 'FO-5401', 1, '2024-01-25', 'C', 5013, 5213, 50, 5411), (5402, 'FO-5402', 1, '2024-01-28', 'C', 5013, 5213, 20, 5412);
INSERT INTO t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) VALUES (5403, 5401, 1, 5101), (5404, 5402, 1, 5101);
INSERT INTO t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fsubelementid, famount) VALUES
  (5405, 5401, 1, 5001, 611, 500), (5406, 5401, 2, 5001, 621, 300), (5407, 5402, 1, 5001, 611, 200), (5408, 5402, 2, 5001, 621, 120);
-- Material issued to process 5211: 210 of material 83 worth 1050.
INSERT INTO t_sca_matalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fappnum, fcostcenterid, fmaterialid) VALUES
  (5601, 'MA-5601', 1, 5001, 201, '2', 'sca', 5011, 83);
INSERT INTO t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fprocessentryid, fqty, famount, felemententryid, fsubelemententryid) VALUES
  (5602, 5601, 1, 5101, 5211, 210, 1050, 61, 611);
INSERT INTO t_sca_matallocsubentry (fdetailid, fentryid, fseq, fsubmaterialid, felementid, fsubelementid, fstandardamt, fsubqty) VALUES
  (5603, 5602, 1, 83, 61, 611, 5, 1);
-- Labour: absorbed 198, 176 and 147 by the processes; allocated 200, 180 and 150 (2, 4 and 3 unabsorbed).
INSERT INTO t_sca_resourceabsorb (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fisotherprofitcenter, fprocessentryid, fresourceid, fsourcetype, fcalcbasis) VALUES
  (5701, 'RA-5701', 1, 5001, 201, 'C', 5101, 5011, '0', 5211, 71, 'R', '002'), (5702, 'RA-5702', 1, 5001, 201, 'C', 5101, 5012, '0', 5212, 71, 'R', '002'),
  (5703, 'RA-5703', 1, 5001, 201, 'C', 5101, 5013, '0', 5213, 71, 'R', '002');
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fbaseunitid, fqty, famount) VALUES
  (5704, 5701, 1, 62, 621, 91, 90, 198), (5705, 5702, 1, 62, 621, 91, 80, 176), (5706, 5703, 1, 62, 621, 91, 70, 147);
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fisotherprofitcenter, fbenefcostcenterid, felementid, fsubelementid) VALUES
  (5711, 'FA-5711', 1, 5001, 201, '2', '0', 5011, 62, 621), (5712, 'FA-5712', 1, 5001, 201, '2', '0', 5012, 62, 621),
  (5713, 'FA-5713', 1, 5001, 201, '2', '0', 5013, 62, 621);
INSERT INTO t_cad_mfgfeeallocentry (fentryid, fid, fseq, fcostobjectid, fprocessentryid, fallocamt) VALUES
  (5714, 5711, 1, 5101, 5211, 200), (5715, 5712, 1, 5101, 5212, 180), (5716, 5713, 1, 5101, 5213, 150);
-- Confirmed finish result 5801 of period 201 (what finishCalc writes): stock differences of process 5213,
-- material 350 and labour 101; cost confirmation bill 5901 of it.
INSERT INTO t_sca_calcresult (fid, fbillno, fbillstatus, fbizstatus, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid, fcurrencyid) VALUES
  (5801, 'NO.5801', 'A', 'A', 1, 5001, 201, 5101, 5013, 11);
INSERT INTO t_sca_calcrtpcentry (fentryid, fid, fpcdatatype, fpcrelacostobjectid, fpccostcenterid, fpcprocessentryid, fpcdifftype, fpcelementid, fpcsubelementid, fpcstockdiffamt) VALUES
  (5802, 5801, '2', 5101, 5013, 5213, '1', 61, 611, 350), (5803, 5801, '2', 5101, 5013, 5213, '2', 62, 621, 101);
INSERT INTO t_sca_costconfirm (fid, forgid, fcostaccountid, fperiodid, fcostcenterid, fcostobjectid, fmaterialid, fcurrencyid, fabsorbamount, fstdamount, fdiff, fdiffrate, fbizstatus, fsrcbill) VALUES
  (5901, 1, 5001, 201, 5013, 5101, 5031, 11, 1571, 1120, 451, 0.4027, 'B', 5801);

-- Period 202: the 10 left in each process go on (good quantity 10, 20 and 30), no new material; 30 to stock.
INSERT INTO t_sca_resourceuse (fid, forgid, fcostaccountid, fbookdate, fsrcbillid, fprocessentryid, fcompletqty, fqualifyqty, fjunkqty) VALUES
  (5331, 1, 5001, '2024-02-10', 5341, 5211, 10, 10, 0), (5332, 1, 5001, '2024-02-10', 5342, 5212, 20, 20, 0),
  (5333, 1, 5001, '2024-02-10', 5343, 5213, 30, 30, 0);
INSERT INTO t_sca_resourceuseentry (fentryid, fid, fseq, fcostobjectid) VALUES (5334, 5331, 1, 5101), (5335, 5332, 1, 5101), (5336, 5333, 1, 5101);
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, forgid, fbookdate, fbillstatus, fcostcenterid, fprocessentryid, fcompleteqty, fsourcebillentry) VALUES
  (5421, 'FO-5421', 1, '2024-02-25', 'C', 5013, 5213, 30, 5413);
INSERT INTO t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) VALUES (5422, 5421, 1, 5101);
INSERT INTO t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fsubelementid, famount) VALUES (5423, 5421, 1, 5001, 611, 300), (5424, 5421, 2, 5001, 621, 180);
INSERT INTO t_sca_resourceabsorb (fid, fbillno, forgid, fcostaccountid, fperiodid, fbillstatus, fcostobjectid, fcostcenterid, fisotherprofitcenter, fprocessentryid, fresourceid, fsourcetype, fcalcbasis) VALUES
  (5731, 'RA-5731', 1, 5001, 202, 'C', 5101, 5011, '0', 5211, 71, 'R', '002'), (5732, 'RA-5732', 1, 5001, 202, 'C', 5101, 5012, '0', 5212, 71, 'R', '002'),
  (5733, 'RA-5733', 1, 5001, 202, 'C', 5101, 5013, '0', 5213, 71, 'R', '002');
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fbaseunitid, fqty, famount) VALUES
  (5734, 5731, 1, 62, 621, 91, 10, 22), (5735, 5732, 1, 62, 621, 91, 20, 44), (5736, 5733, 1, 62, 621, 91, 30, 66);
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fisotherprofitcenter, fbenefcostcenterid, felementid, fsubelementid) VALUES
  (5741, 'FA-5741', 1, 5001, 202, '2', '0', 5011, 62, 621), (5742, 'FA-5742', 1, 5001, 202, '2', '0', 5012, 62, 621),
  (5743, 'FA-5743', 1, 5001, 202, '2', '0', 5013, 62, 621);
INSERT INTO t_cad_mfgfeeallocentry (fentryid, fid, fseq, fcostobjectid, fprocessentryid, fallocamt) VALUES
  (5744, 5741, 1, 5101, 5211, 22), (5745, 5742, 1, 5101, 5212, 45), (5746, 5743, 1, 5101, 5213, 66);
