/*
 * Runs the cost calculation for the input cost objects in one of two ways. If the task type's
 * parallel parameter is 1, all of them go to a partitioned task runner. Otherwise they run
 * synchronously, batch by batch. In the synchronous path, cost objects are grouped by production
 * organization, optionally split into process and product cost objects, and cut into batches of a
 * clamped size. Those batches go to CalcExcuteAction, product batches of every organization first
 * and process batches after, sharing one progress array that spreads 89 points over all batches.
 * Success counts per cost center are then re-read from saved calculation results and added into
 * the result manager.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadListUtils;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;

class CalcAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(CalcAction.class);

    /**
     * Batch size bounds: the per-task-type parameter defaults to 200 and getCostObjectBatchSize
     * clamps it into the range 20 to 1000.
     */
    private static final int DEFAULT_BATCH_SIZE = 200, BATCH_MAX_SIZE = 1000,
            BATCH_MIN_SIZE = 20;

    @Override
    protected void doExecute() {
        // When the input args turn calculation off, nothing is calculated and no success counts
        // are updated.
        if (false == getContext().getInputArgs().isCalc()) {
            logger.info("分批计算：退出，isCalc = false");
            return;
        }

        // Only FinishCalc and PeriodEndCalc can turn on parallel mode, each through its own
        // background parameter, which must equal 1; any other task type stays synchronous.
        boolean isConcurrency = false;
        // 计算并发
        if (CalcTaskType.FinishCalc == getContext().getTaskType()) {
            isConcurrency = CadBgParamUtils.getCadParamForInt("scaFinishParallel", 0) == 1;
        } else if (CalcTaskType.PeriodEndCalc == getContext().getTaskType()) {
            isConcurrency = CadBgParamUtils.getCadParamForInt("scaPeriodEndParallel", 0) == 1;
        }

        // The flag is stored before any batch runs, so it is already set on the context that every
        // batch is given.
        getContext().setIsConcurrency(isConcurrency);
        int costObjectBatchSize = getCostObjectBatchSize();
        Set<Long> manuOrgs = getContext().getInputArgs().getManuOrgIds();
        Set<Long> costObjects = getContext().getInputArgs().getCostObjectIds();

        CalcExcuteAction calcExcuteAction = new CalcExcuteAction();
        long startTime = System.currentTimeMillis();

        // 并行模式
        if (isConcurrency) {
            startTime = System.currentTimeMillis();
            // Parallel mode hands the whole context to the partition runner; cost objects are not
            // grouped by production organization here, and no progress array is built.
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(
                            ResManager.loadKDString("分批计算：并行模式，开始，共%1$s张成本核算对象，每批%2$s张",
                                    "CalcAction_8", "macc-sca-mservice", new Object[0]),
                            costObjects.size(), costObjectBatchSize));
            // 创建不分核算对象组织的，按批并行action
            executeBatchByTask(getContext(), costObjectBatchSize, getResultManager());
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(
                            ResManager.loadKDString("分批计算：并行模式，结束，耗时%s",
                                    "CalcAction_1", "macc-sca-mservice", new Object[0]),
                            System.currentTimeMillis() - startTime));
            // 更新成功对象数
            startTime = System.currentTimeMillis();
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(
                            ResManager.loadKDString("并行模式：取计算成功的对象数量%s",
                                    "CalcAction_2", "macc-sca-mservice", new Object[0]),
                            costObjects.size()));
            // Adds, per cost center, the number of saved result rows for the input cost objects to
            // the result manager's success counts.
            reCalSuccessCostObjectForConcurrency();
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(
                            ResManager.loadKDString("并行模式：取计算成功的对象数量，结束，耗时%s",
                                    "CalcAction_3", "macc-sca-mservice", new Object[0]),
                            System.currentTimeMillis() - startTime));
        } else {
            // 非并行模式、同步执行，按生产组织分组，执行计算
            float totalbatch = 0.0F;
            // Organization id to all of its cost objects, organization id to its product batches,
            // and organization id to its process batches; the last two only get entries for
            // organizations with at least one batch of that kind.
            Map<Long, List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
            Map<Long, List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
            Map<Long, List<List<Object>>> manuOrgPCBatchMap = new HashMap<>(16);

            // Without production organizations every cost object goes under key 0L, which
            // executeBatch then writes as the manuOrgId of the input args because it is not null.
            if (CadEmptyUtils.isEmpty(manuOrgs)) {
                manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjects));
            } else {
                // 生产组织，按组织维度分批操作，查询组织下的核算对象
                QFilter filter = new QFilter("id", "in", costObjects);
                // Grouping uses each cost object's own manuorg, so the keys come from the cost
                // object data and can include organizations that are not in manuOrgs.
                DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject",
                        "cad_costobject", "id,manuorg", filter.toArray(), null);
                for (Row row : ds) {
                    manuOrgCostObjectsMap
                            .computeIfAbsent(row.getLong("manuorg"), t -> new ArrayList<>())
                            .add(row.getLong("id"));
                }
                ds.close();
                // 获取没有核算对象的生产组织
                Set<Long> unAbsorbmManuOrgs = new HashSet<>(manuOrgs);
                unAbsorbmManuOrgs.removeAll(manuOrgCostObjectsMap.keySet());
                if (false == unAbsorbmManuOrgs.isEmpty()) {
                    getContext().setUnAbsorbManuorgs(unAbsorbmManuOrgs);
                }
            }
            // Process cost is checked once for the cost account, so every organization is split
            // the same way.
            boolean enableProcessCost = ProcessCostHelper
                    .isEnableProcessCost(getContext().getInputArgs().getCostAccountId());

            for (Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
                // 先分开组织，再分割为分批
                List<Long> pbCbIds = entry.getValue();
                List<Long> processCbIds = null;
                // Cost objects whose production bill has a process structure become process cost
                // objects and the rest stay product cost objects; e.g. objects {10, 11, 12} where
                // only 11 has a structure give processCbIds [11] and pbCbIds [10, 12] in HashSet
                // order.
                if (enableProcessCost) {
                    // 存在工序，需分割后计算,工序核算对象list,单独计算
                    Set<Long> cbIds = getPcCostobjectIds(pbCbIds);
                    processCbIds = new ArrayList<>(cbIds);
                    // 产品核算对象list
                    Set<Long> cbSet = new HashSet<>(entry.getValue());
                    cbSet.removeAll(cbIds);
                    pbCbIds = new ArrayList<>(cbSet);
                }
                if (false == pbCbIds.isEmpty()) {
                    List<List<Object>> splitLists =
                            CadListUtils.splitLists(new ArrayList<>(pbCbIds), costObjectBatchSize);
                    // totalbatch sums the batches of both kinds across all organizations and
                    // drives the progress unit below.
                    totalbatch += splitLists.size();
                    manuOrgBatchMap.put(entry.getKey(), splitLists);
                }
                if (false == CadEmptyUtils.isEmpty(processCbIds)) {
                    List<List<Object>> splitLists = CadListUtils.splitLists(
                            new ArrayList<>(processCbIds), costObjectBatchSize);
                    totalbatch += splitLists.size();
                    manuOrgPCBatchMap.put(entry.getKey(), splitLists);
                }

            }

            // With no batches at all, 1 is used so the division below cannot divide by zero.
            if (totalbatch == 0.0F) {
                totalbatch = 1.0F;
            }

            // Each batch earns 89/totalbatch progress points. batchParamArr holds the carried
            // fraction and that unit, and every executeBatch call below shares it, so fractions
            // carry across organizations and across both loops. With 4 batches the unit is 22.25
            // and the batches report 22, 22, 22 and 23, which total 89.
            float batchunit = 89.0F / totalbatch;
            Float[] batchParamArr = new Float[] {0.0F, batchunit};
            // 计算总批次，用于分批计算的进度计算
            getContext().setTotalBatch((int) totalbatch);
            // 分组计算
            for (Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {
                // The logged total is every cost object of the organization, process ones
                // included, while the batch count is only this organization's product batches.
                logger.info(String.format("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张",
                        entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(),
                        entry.getValue().size(), costObjectBatchSize));
                LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(
                        ResManager.loadKDString("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张",
                                "CalcAction_10", "macc-sca-mservice", new Object[0]),
                        entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(),
                        entry.getValue().size(), costObjectBatchSize));
                startTime = System.currentTimeMillis();
                // 重置 allResMap
                if (getContext().getAllResMap() != null) {
                    // allResMap and the material standard costs are reset before each organization
                    // so data loaded for the previous organization's batches is not reused.
                    getContext().setAllResMap(null);
                }
                // 清空物资的标准成本
                if (getContext().getMatStdCosts() != null) {
                    getContext().getMatStdCosts().clear();
                }
                // hasOpCb is true when this organization also has process batches; executeBatch
                // combines it with isProcessCost false to decide NpGen handling for these product
                // batches.
                calcExcuteAction.executeBatch(entry.getValue(), entry.getKey(),
                        entry.getValue().size(), costObjectBatchSize, getContext(),
                        getResultManager(), batchParamArr, false,
                        manuOrgPCBatchMap.containsKey(entry.getKey()));
                LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(
                        ResManager.loadKDString("分批计算：结束，生产组织-%1$s，耗时%2$s", "CalcAction_11",
                                "macc-sca-mservice", new Object[0]),
                        entry.getKey(), System.currentTimeMillis() - startTime));
            }

            // Process batches run only after the product batches of every org, with isProcessCost
            // true, so NpGen handling is on here even when the same org also has product batches.
            for (Entry<Long, List<List<Object>>> entry : manuOrgPCBatchMap.entrySet()) {
                // Same per-organization logging and resetting as the product loop; the logged
                // count again covers all cost objects of the organization.
                logger.info(String.format("分批工序计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张",
                        entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(),
                        entry.getValue().size(), costObjectBatchSize));
                LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(
                        ResManager.loadKDString("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张",
                                "CalcAction_10", "macc-sca-mservice", new Object[0]),
                        entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(),
                        entry.getValue().size(), costObjectBatchSize));
                startTime = System.currentTimeMillis();
                if (getContext().getAllResMap() != null) {
                    getContext().setAllResMap(null);
                }
                // 清空物资的标准成本
                if (getContext().getMatStdCosts() != null) {
                    getContext().getMatStdCosts().clear();
                }
                // 工序计算，isProcessCost 传true
                calcExcuteAction.executeBatch(entry.getValue(), entry.getKey(),
                        entry.getValue().size(), costObjectBatchSize, getContext(),
                        getResultManager(), batchParamArr, true,
                        manuOrgBatchMap.containsKey(entry.getKey()));
                LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(
                        ResManager.loadKDString("分批计算：结束，生产组织-%1$s，耗时%2$s", "CalcAction_11",
                                "macc-sca-mservice", new Object[0]),
                        entry.getKey(), System.currentTimeMillis() - startTime));
            }
            // With process cost enabled, success counts are recomputed from saved results after
            // the synchronous run, the same way as in parallel mode.
            if (enableProcessCost) {
                // 需要统计工序计算的成功对象
                reCalSuccessCostObjectForConcurrency();
            }

        }
    }

    /**
     * Reads each cost object's probill, finds process structure rows whose mftorderentryid is one
     * of those bills, and joins the two on that id to keep only the cost objects that match a
     * structure.
     */
    private Set<Long> getPcCostobjectIds(Collection<Long> cbIds) {
        QFilter filter = new QFilter("id", "in", cbIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap",
                "cad_costobject", "id costobject,probill", filter.toArray(), null);
        List<Long> probillIds = ScaCalcHelper.getLongIdListFromDs(cbDs, "probill", true);

        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct",
                "cad_processstructure", "mftorderentryid", stfilter.toArray(), null);
        // distinct keeps one row per production bill entry, so the join does not repeat a cost
        // object for each duplicate structure row.
        structureDs = structureDs.distinct();
        structureDs =
                cbDs.join(structureDs).on("probill", "mftorderentryid")
                        .select(new String[] {"costobject"}, structureDs.getRowMeta().getFieldNames())
                        .finish();

        return ScaCalcHelper.getLongIdSetFromDs(structureDs, "costobject", false);
    }

    /**
     * The size passed on is the clamped batch size from getCostObjectBatchSize.
     */
    private void executeBatchByTask(CostCalcContext costCalcContext, int costObjectSize,
            CostCalcResultManager costCalcResultManager) {
        // 按任务分批计算器
        CalcPartitionTaskAction batchAction = new CalcPartitionTaskAction();
        batchAction.partitionTask(costCalcContext, costObjectSize, costCalcResultManager);
    }

    /**
     * Counts sca_calcresult rows for the input org, cost account, period and cost objects, grouped
     * by cost center. Each count is added to what the result manager already holds for that cost
     * center, with a missing one starting at 0. Example: rows for cost centers A, A, B with A
     * already at 2 leave A at 4 and B at 1.
     */
    private void reCalSuccessCostObjectForConcurrency() {
        // 统计成功的对象
        Map<Long, Integer> successCoCounts = new HashMap<>();
        CostCalcArgs args = getContext().getInputArgs();
        QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
        orgFilter.and(new QFilter("costobject", "in", args.getCostObjectIds()));
        // 统计计算成功的对象
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSuccessCostObjectForConcurrency"),
                "sca_calcresult", "costcenter, costobject", new QFilter[] {orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costCenterId = row.getLong("costcenter");
                if (!successCoCounts.containsKey(costCenterId)) {
                    successCoCounts.put(costCenterId, 1);
                } else {
                    Integer currSuccess = successCoCounts.get(costCenterId);
                    currSuccess++;
                    successCoCounts.put(costCenterId, currSuccess);
                }
            }
        }

        // 更新到结果管理器的统计
        for (Entry<Long, Integer> entry : successCoCounts.entrySet()) {
            Long costCenterId = entry.getKey();
            Integer count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId,
                    s -> 0);
            count += entry.getValue();
            getResultManager().getSuccessCoCounts().put(costCenterId, count);
        }
    }

    /**
     * Reads the batch size from the FinishCalc or PeriodEndCalc parameter, default 200; any other
     * task type starts at 0 and therefore ends at the minimum. Example: a parameter of 5000 gives
     * 1000 and a parameter of 5 gives 20.
     */
    private int getCostObjectBatchSize() {
        int batchSize = 0;
        if (CalcTaskType.FinishCalc == getContext().getTaskType()) {
            batchSize =
                    CadBgParamUtils.getCadParamForInt("costobjsizeFinish", DEFAULT_BATCH_SIZE);
        } else if (CalcTaskType.PeriodEndCalc == getContext().getTaskType()) {
            batchSize =
                    CadBgParamUtils.getCadParamForInt("costobjsizePeriodEnd", DEFAULT_BATCH_SIZE);
        }

        // 批次限制最大1000，最小20
        if (batchSize > BATCH_MAX_SIZE) {
            batchSize = BATCH_MAX_SIZE;
        } else if (batchSize < BATCH_MIN_SIZE) {
            batchSize = BATCH_MIN_SIZE;
        }
        return batchSize;
    }

}
