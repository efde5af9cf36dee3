-- Task configurations: finish calculation (1001) and period-end calculation (1002) with their steps;
-- fdetailid = FinshCalcCheck / TaskHelper constants.
merge into t_sca_taskconfig (fid, fnumber, fname) key (fid) values (1001, 'finish', '完工计算');
merge into t_sca_taskconfig (fid, fnumber, fname) key (fid) values (1002, 'pdend', '期末计算');
merge into t_sca_taskconfigentry (fentryid, fid, fseq, fdetailid, fname) key (fentryid) values
(1, 1001, 1, 100101, '数据检查'),
(2, 1001, 2, 100102, '清除计算结果'),
(3, 1001, 3, 100103, '材料分配'),
(4, 1001, 4, 100104, '获取期初费用'),
(5, 1001, 5, 100105, '汇总完工费用'),
(6, 1001, 6, 100106, '汇总计算结果'),
(7, 1001, 7, 100107, '生成成本确认单'),
(11, 1002, 1, 100101, '数据检查'),
(12, 1002, 2, 100102, '清除计算结果'),
(13, 1002, 3, 100201, '材料分配'),
(14, 1002, 4, 100202, '材料计算'),
(15, 1002, 5, 100203, '人工制费计算'),
(16, 1002, 6, 100204, '人工制费分配'),
(17, 1002, 7, 100206, '成本差异结转'),
(18, 1002, 8, 100205, '成本中心结转');
