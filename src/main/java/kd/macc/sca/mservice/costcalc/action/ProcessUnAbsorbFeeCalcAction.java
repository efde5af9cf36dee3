/*
 * Computes unabsorbed process fees per cost object for one period. Allocated fees, absorbed and
 * adjusted amounts and previous-period balances flow through an AlgoX session and are split into
 * carried, completed, stock and ending amounts; results, work-in-process closing rows and stock
 * differences are then saved. doExecute runs the batch's own cost objects first. On batch sequence
 * 1 it also gathers other cost objects, generates result bills for some and computes them in
 * partitions, inline or as polled scheduler jobs. calcStartInit must run before unAbsorbCalc,
 * since it fills inputArgs and processCalcParam.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ProcessStructInfo;
import kd.macc.sca.common.costcalc.TaskRecordEntryRow;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffGenFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffMapFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcHelper;
import kd.macc.sca.mservice.costcalc.function.ProcessMfgCurrAmtDealFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessMfgDealPcidFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessMfgInCalcFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessMfgPbResultSaveFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessMfgSaveFunction;
import kd.macc.sca.mservice.costcalc.function.ScaCalcDataSetLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Single-batch action whose progress is reported against the task entry returned by
 * getDetailTaskConfigId; the object list, mode flags and calc parameters below are instance state
 * shared by every method, so one instance should not run two calculations at once.
 */
public class ProcessUnAbsorbFeeCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(ProcessUnAbsorbFeeCalcAction.class);

    /**
     * 汇总字段
     */
    private static final String[] GROUP_FIELD =
            {"maincostobject", "costobject", "costcenter", "processentryid", "element", "subelement"};

    /**
     * 累加字段
     */
    private static final String[] AMT_FIELD = {"startamt", "curramt", "sumamt", "carryamt", "comamt", "stockamt", "endamt"};

    /** 在产汇总字段 */
    private static final String[] PBGROUP_FIELD = {"maincostobject", "costobject", "element", "subelement"};

    /**
     * Used only by expireCalcResult: rewrites forgid on calc result rows, one batch parameter pair
     * (org value, id) per row, inside a period sharding hint.
     */
    private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

    /**
     * Filled with a comma-separated id list from getUpdateInSql; run before recomputing other cost
     * objects so their old unabsorbed entries are removed rather than duplicated.
     */
    private static final String SQL_DELETE_CALC_UNSOURBRESULT = "delete from t_sca_unabsorbentry where fid in (%s)";

    /**
     * Companion to the delete above for the process-level unabsorbed entry table; both run with
     * the same id list under the same sharding hint.
     */
    private static final String SQL_DELETE_CALC_PCUNSOURBRESULT = "delete from t_sca_pcmunabsorbentry where fid in (%s)";

    /**
     * Long-typed metadata for the same six keys as GROUP_FIELD; joined with currFields it declares
     * the row shape emitted by ProcessMfgCurrAmtDealFunction, so order and names must match what
     * that function writes.
     */
    private static final Field[] groupFields = {new Field("maincostobject", DataType.LongType), new Field("costobject", DataType.LongType), new Field("costcenter", DataType.LongType),
            new Field("processentryid", DataType.LongType), new Field("element", DataType.LongType), new Field("subelement", DataType.LongType)};

    /**
     * The three amount columns produced by ProcessMfgCurrAmtDealFunction and then summed per
     * GROUP_FIELD key before the in-process calculation.
     */
    private static final Field[] currFields = {new Field("startamt", DataType.BigDecimalType), new Field("curramt", DataType.BigDecimalType),
            new Field("sumamt", DataType.BigDecimalType)};

    /**
     * Added as zero columns before the in-process reduce step so every AMT_FIELD column exists on
     * each row that ProcessMfgInCalcFunction receives.
     */
    private static final Field[] calcFields = {new Field("carryamt", DataType.BigDecimalType), new Field("comamt", DataType.BigDecimalType),
            new Field("stockamt", DataType.BigDecimalType), new Field("endamt", DataType.BigDecimalType)};

    /**
     * Added as a zero column to the current work-in-process rows so they line up with
     * previous-period rows, which carry only totalamt as an amount.
     */
    private static final Field[] totalFields = {new Field("totalamt", DataType.BigDecimalType)};

    /**
     * Cost objects handled by the next unAbsorbCalc call; every fee query filters on it. doExecute
     * appends the batch ids, while the partition loop clears and refills it per partition.
     */
    private List<Long> currCostObjectIds = new ArrayList<>(10);

    /**
     * Selects the data source in unAbsorbCalc: true loads object links, result ids and process
     * structure by query; false reads them from the single-batch context.
     */
    private boolean isOtherCostObjectIds = false;

    /**
     * Rebuilt on each calcStartInit; unAbsorbCalc overwrites its finish flag according to
     * isOtherCostObjectIds before the AlgoX functions receive it.
     */
    private ProcessInCalcParam processCalcParam = null;

    private CostCalcArgs inputArgs;

    /**
     * Set only by the two-argument constructor, so that unAbsorbCalc initialises itself when
     * called directly instead of through doExecute.
     */
    boolean isNeedInit = false;

    /**
     * Copied into processCalcParam by calcStartInit; unAbsorbCalc later resets the finish flag, so
     * this value holds only until the first unAbsorbCalc call.
     */
    private boolean isFinishCalc = false;

    public ProcessUnAbsorbFeeCalcAction() {
    }

    /**
     * Each id must be a Long or the cast throws ClassCastException; the list is cleared first, so
     * repeated construction never mixes ids.
     */
    public ProcessUnAbsorbFeeCalcAction(Set<Object> currCostObjectIds,boolean isOtherCostObjectIds) {
        this.currCostObjectIds.clear();
        for (Object id : currCostObjectIds) {
            this.currCostObjectIds.add((Long) id);
        }
        this.isFinishCalc = true;
        this.isOtherCostObjectIds = isOtherCostObjectIds;
        this.isNeedInit = true;
    }

    /**
     * Task entry id that calcStartInit and calcEndDeal use for status updates, so progress rows
     * for this action share one entry.
     */
    @Override
    public Long getDetailTaskConfigId() {
        return TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
    }

    /**
     * Order matters: initialise, compute the batch's own objects, then on the first batch only
     * compute the other cost objects, and finally mark the task entry finished.
     */
    @Override
    protected void doExecute() {
        calcStartInit();
        // Appends rather than replaces, so ids given through the two-argument constructor stay in
        // the list alongside the batch ids.
        for (Object id : getSingleBatchContext().getCostObjectIds()) {
            currCostObjectIds.add((Long) id);
        }
        if (!currCostObjectIds.isEmpty()) {
            unAbsorbCalc();
        }
        // Restricting the extra pass to sequence 1 makes the other-object calculation happen once
        // per run instead of once per batch.
        if (getSingleBatchContext().getCurrBatchSeq() == 1) {
            isOtherCostObjectIds = true;
            Set<Long> needGenCalcResultObjectIds = new HashSet<>();
            // Also fills needGenCalcResultObjectIds as a side effect with objects found only
            // through allocations or opening balances.
            Set<Long> otherCostobjectIds = loadOtherCostObjectIds(needGenCalcResultObjectIds);
            int size = otherCostobjectIds.size();
            // The size is taken before filtering so a shrink can be detected; e.g. 10 ids filtered
            // to 7 means 3 objects go to the manufacturing action below.
            otherCostobjectIds = ProcessCalcDataInputFactory.getPcCostobjectIds(otherCostobjectIds);
            if (otherCostobjectIds.size() < size && getSingleBatchContext().isNeedDealNpGen()) {
                // 过滤掉的成本对象交由 MfgUnAbsorbFeeCalcAction 处理
                MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
                // The delegate shares this context and result manager, so its results land in the
                // same batch output.
                action.setSingleBatchContext(getSingleBatchContext());
                action.setSingleBatchResultManager(getSingleBatchResultManager());
                List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
                // The cost object list is emptied for the delegate so it does not recompute this
                // batch's objects, and restored afterwards; the npGen flag is left false, so a
                // later check on this context will not delegate again.
                getSingleBatchContext().setCostObjectIds(new ArrayList<>(1));
                getSingleBatchContext().setNeedDealNpGen(false);
                action.execute();
                getSingleBatchContext().setCostObjectIds(costObjectIds);
            }
            // Nothing left for this action after filtering, so the task entry is closed and the
            // partitioned pass is skipped.
            if (otherCostobjectIds.isEmpty()) {
                calcEndDeal();
                return;
            }
            // Only objects that both lacked a result bill and survived the filter get a generated
            // bill.
            needGenCalcResultObjectIds.retainAll(otherCostobjectIds);
            //生成其它计算对象的单据
            genCalcResultObject(needGenCalcResultObjectIds);

            // Both values come from background parameters, with defaults of 0 (sequential) and 500
            // per partition; e.g. 1,200 ids with the default gives partitions of 500, 500 and 200.
            boolean isMfgUnAbsorbConcurrency = CadBgParamUtils.getCadParamForInt("isMfgUnAbsorbConcurrency", 0) == 1;
            int otherMfgUnAbsorbBatch = CadBgParamUtils.getCadParamForInt("otherMfgUnAbsorbBatch", 500);
            if (isMfgUnAbsorbConcurrency) {
                List<List<Object>> splitLists = Lists.partition(new ArrayList<>(otherCostobjectIds), otherMfgUnAbsorbBatch);
                // Blocks until every dispatched job reports a completed status, so calcEndDeal
                // below runs only after all partitions finish.
                executeByTask(splitLists);
            } else {
                List<List<Long>> splitLists = Lists.partition(new ArrayList<>(otherCostobjectIds), otherMfgUnAbsorbBatch);
                for (List<Long> curCostObjects : splitLists) {
                    // The shared list is swapped per partition, so each unAbsorbCalc call filters
                    // its queries on just that partition.
                    currCostObjectIds.clear();
                    currCostObjectIds.addAll(curCostObjects);
                    logger.info("other unAbCostObjectIds, size = {}", curCostObjects.size());
                    unAbsorbCalc();
                }
            }
        }
        calcEndDeal();
    }

    /**
     * Status "4" is written only when the run is not concurrent, matching calcStartInit, which
     * writes "2" under the same condition.
     */
    private void calcEndDeal() {
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, "4");
        }
    }

    /**
     * Builds a lazy AlgoX pipeline over currCostObjectIds, commits it once and then saves stock
     * differences. Requires inputArgs and processCalcParam from calcStartInit; each call opens its
     * own session.
     */
    public void unAbsorbCalc() {
        if (isNeedInit) {
            calcStartInit();
        }
        Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
        // Unabsorbed allocation standards for the org and cost account, handed to the in-process
        // reduce function.
        Map<String, String> unAbsorbAllocStdMap =
                ProAllocStdHelper.getUnAbsorbAllocStdMap(getContext().getInputArgs().getOrgId(), getContext().getInputArgs().getCostAccountId());
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = null;
        Map<Long, Long> cbCalcresultIdMap = null;
        Set<Long> gradeGroupIds = null;
        // For other cost objects nothing is cached in the batch context, so links, result ids and
        // process structure are queried here.
        if (isOtherCostObjectIds) {
            objectInfosMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(), inputArgs.getCostAccountId(),
                    inputArgs.getPeriodId(), inputArgs.getPrePeriodId(), new HashSet<>(currCostObjectIds), inputArgs.getStartDate(),
                    inputArgs.getEndDate(), inputArgs.isExtMarkup(), inputArgs.getGroupAccountType());

            // Maps each current cost object to its result bill id in this period; the same map
            // later tells the save functions which bill to write into.
            cbCalcresultIdMap = getCbCalcResultId();
            Collection<Long> resultIds = cbCalcresultIdMap.values();
            // Old unabsorbed entries of these bills are deleted before recomputing; with no ids
            // the deletes are skipped entirely.
            if (!CadEmptyUtils.isEmpty(resultIds)) {
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                        new HintCondition[] {new HintCondition("fperiodid", "=",
                                getContext().getInputArgs().getPeriodId())})) {
                    executeBatch(String.format(SQL_DELETE_CALC_UNSOURBRESULT, getUpdateInSql(resultIds)), null);
                    executeBatch(String.format(SQL_DELETE_CALC_PCUNSOURBRESULT, getUpdateInSql(resultIds)), null);
                }
            }

            // gradeGroupIds is filled by processInfoPeriodDeal here, which is why the later null
            // check only queries grade groups in the batch-context branch.
            cbProcessinfo = ProcessCalcDataInputFactory.getProcessInfoMapAddQty(processCalcParam, currCostObjectIds);
            gradeGroupIds = new HashSet<>(10);
            ProcessCalcDataInputFactory.processInfoPeriodDeal(cbProcessinfo, objectInfosMap, processCalcParam, gradeGroupIds);

            processCalcParam.setFinishCalc(true);
        } else {
            // 从批次上下文读取计算对象关联信息
            objectInfosMap = this.getSingleBatchContext().getObjectInfosMap();
            cbCalcresultIdMap = this.getSingleBatchContext().getCbCalcresultIdMap();

            // 从批次上下文读取工序结构信息
            cbProcessinfo = this.getSingleBatchContext().getCbProcessinfo();
            processCalcParam.setFinishCalc(false);
        }
        printProcessInfo(cbProcessinfo);
        // Cost objects of the main-join groups; used to gate debug logging and to scope the fact
        // bill query and the difference save.
        List<Long> mainJoinCostobjectIds = getSingleBatchContext().getMainJoinCostObjectIds(objectInfosMap);
        // *********************计算********************** //
        JobSession session = AlgoX.createSession("ProcessCalcAction");

        // step1. 关联工序及分摊信息
        DataSetX totalFeeDs = session.fromInput(getTotalFee());
        // Absorbed fees and approved adjustment bills have the same column list, so they are
        // unioned directly into one absorbed stream.
        DataSetX absourbFeeDs = session.fromInput(getAbsourbFee());
        // 本期未吸收费用调整单
        DataSetX adjustFeeDs = session.fromInput(getAdjustFee());
        absourbFeeDs = absourbFeeDs.union(adjustFeeDs);
        // 工序补充
        totalFeeDs = totalFeeDs.map(new ProcessMfgDealPcidFunction(cbProcessinfo));
        absourbFeeDs = absourbFeeDs.map(new ProcessMfgDealPcidFunction(cbProcessinfo));

        // 1. 本期总未吸收金额
        DataSetX resultDataSetX = totalFeeDs.addFields(new Field[] {new Field("absourbamt", DataType.BigDecimalType)},
                new Object[] {BigDecimal.ZERO});
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, absourbFeeDs);
        // maincostobject is not a grouping key here; the mapped output schema declared below
        // (groupFields plus currFields) includes it again.
        resultDataSetX = resultDataSetX.groupBy(new String[] {"costobject", "costcenter", "processentryid", "element", "subelement"})
            .sum("totalamt").sum("absourbamt");
        resultDataSetX = logDataSetX(resultDataSetX,
            ResManager.loadKDString("费用成本归集", "ProcessUnAbsorbFeeCalcAction_0", "macc-sca-mservice", new Object[0]),
            mainJoinCostobjectIds);
        resultDataSetX = resultDataSetX.map(new ProcessMfgCurrAmtDealFunction(ProcessCalcHelper.unionFields(groupFields, currFields)));

        // 期初未吸收金额
        DataSetX preResultDs = session.fromInput(getPreUnsourbFee());
        preResultDs = preResultDs.map(new ProcessMfgDealPcidFunction(cbProcessinfo));
        preResultDs = logDataSetX(preResultDs,
            ResManager.loadKDString("期初未吸收金额", "ProcessUnAbsorbFeeCalcAction_5", "macc-sca-mservice", new Object[0]),
            mainJoinCostobjectIds);
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, preResultDs);

        // Regrouping on all six keys merges opening and current rows of the same object, centre,
        // process entry and element, e.g. startamt 30 plus curramt 70 into one row.
        resultDataSetX = resultDataSetX.groupBy(GROUP_FIELD).sum("startamt").sum("curramt").sum("sumamt");
        resultDataSetX = resultDataSetX.addFields(calcFields, new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        resultDataSetX = logDataSetX(resultDataSetX,
            ResManager.loadKDString("未吸收成本计算前", "ProcessUnAbsorbFeeCalcAction_1", "macc-sca-mservice", new Object[0]),
            mainJoinCostobjectIds);

        // step2. 计算在产
        resultDataSetX = resultDataSetX.groupBy(new String[] {"maincostobject"}).reduceGroup(
            new ProcessMfgInCalcFunction(cbProcessinfo, GROUP_FIELD, AMT_FIELD, ProcessCalcHelper.getMainJoinAllocWeight(objectInfosMap),
                unAbsorbAllocStdMap, getSingleBatchContext().getEquivalentMap(), processCalcParam));
        resultDataSetX = logDataSetX(resultDataSetX,
            ResManager.loadKDString("未吸收成本计算后", "ProcessUnAbsorbFeeCalcAction_2", "macc-sca-mservice", new Object[0]),
            mainJoinCostobjectIds);

        // step3. 计算库存差异
        DataSetX factDiffDataSetX = resultDataSetX.filter("stockamt<>0").groupBy(GROUP_FIELD).sum("stockamt");
        // Null means the batch-context branch ran, so grade groups are queried now for the
        // main-join objects.
        if (gradeGroupIds == null) {
            gradeGroupIds = ProcessCalcDataInputFactory.getFactGradeGroupIds(processCalcParam, mainJoinCostobjectIds);
        }
        Set<String> gradeFields = null;
        Map<Long, String> groupFieldMap = null;
        Map<String, BigDecimal> groupWeightMap = null;
        // Field and weight maps are built only when grade groups exist; otherwise null maps go to
        // the difference generator.
        if (gradeGroupIds != null && !gradeGroupIds.isEmpty()) {
            groupFieldMap = new HashMap<>(10);
            groupWeightMap = new HashMap<>(10);
            gradeFields = ProcessCalcDataInputFactory.getGradeGroupFields(gradeGroupIds, groupFieldMap, groupWeightMap);
        }
        DataSetX factDataSetX = session.fromInput(new DataSetInput(
            ProcessCalcDataInputFactory.getFactnedoutBillDs(processCalcParam, mainJoinCostobjectIds, gradeFields)));
        // Full join keeps stock amounts with no fact bill and fact bills with no stock amount;
        // keys are cost object and process entry.
        factDiffDataSetX = factDiffDataSetX.fullJoin(factDataSetX).on("costobject", "factcostobject").on("processentryid", "factpcentryid")
            .select(factDiffDataSetX.getRowMeta().getFieldNames(), factDataSetX.getRowMeta().getFieldNames());
        factDiffDataSetX = factDiffDataSetX.map(new ProcessCalcDiffMapFunction());
        // Differences are generated per cost object with stockamt as the amount column and the
        // grade maps as weights.
        factDiffDataSetX = factDiffDataSetX.groupBy(new String[] {"costobject"}).reduceGroup(
            new ProcessCalcDiffGenFunction(cbProcessinfo, processCalcParam, "stockamt", groupFieldMap, groupWeightMap));

        // step4. 处理在产
        DataSetX pbResultDataSetX =
            resultDataSetX.groupBy(PBGROUP_FIELD).sum("startamt").sum("curramt").sum("stockamt").sum("endamt");
        pbResultDataSetX = pbResultDataSetX.addFields(totalFields, new Object[] {BigDecimal.ZERO});
        // Previous-period closing rows for the same objects are merged in, so totalamt carries
        // forward into the summed row.
        DataSetX pbLastResutDsx = session.fromInput(getLastPbCalcresult(inputArgs, currCostObjectIds));
        pbResultDataSetX = DataSetXHelper.unionIfRowDiff(pbResultDataSetX, pbLastResutDsx);
        pbResultDataSetX =
            pbResultDataSetX.groupBy(PBGROUP_FIELD).sum("startamt").sum("curramt").sum("stockamt").sum("endamt").sum("totalamt");

        // step5. 计算后set，生成计算结果临时表
        resultDataSetX = resultDataSetX.groupBy(new String[] {"maincostobject"})
            .reduceGroup(new ProcessMfgSaveFunction(cbProcessinfo, cbCalcresultIdMap, processCalcParam));

        // step6. 在产结帐
        pbResultDataSetX = pbResultDataSetX.groupBy(new String[] {"maincostobject"})
            .reduceGroup(new ProcessMfgPbResultSaveFunction(objectInfosMap, cbCalcresultIdMap, processCalcParam));

        // AlgoX is lazy: each output must be registered before commit, or that branch of the
        // pipeline is not executed.
        DataSetOutput resultSet = new DataSetOutput(resultDataSetX.getRowMeta());
        resultDataSetX.output(resultSet);

        DataSetOutput pbResultSet = new DataSetOutput(pbResultDataSetX.getRowMeta());
        pbResultDataSetX.output(pbResultSet);

        DataSetOutput factdiffresultSet = new DataSetOutput(factDiffDataSetX.getRowMeta());
        factDiffDataSetX.output(factdiffresultSet);
        try {
            long start = System.currentTimeMillis();
            // Runs the whole pipeline with a 120-minute limit; failures are logged and rethrown so
            // the caller sees the error.
            session.commit(120, TimeUnit.MINUTES);
            logger.info("标准成本计算-工序未吸收计算耗时：{}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error("标准成本计算-工序未吸收计算出错：", e);
            throw e;
        }
        DataSet resultDataSet = session.readDataSet(resultSet.getId());
        resultDataSet.close();
        // 保存差异处理结果
        DataSet factDiffDataSet = session.readDataSet(factdiffresultSet.getId());
        // Every fact difference row is tagged with difftype '4' before saving.
        factDiffDataSet = factDiffDataSet.addField("'4'", "difftype");
        CalcDiffSaveHelper.saveUnAbsourbDiff(processCalcParam, mainJoinCostobjectIds, inputArgs.getCurrencyId(), factDiffDataSet);

    }

    /**
     * Later rows for the same cost object overwrite earlier ones in the map, so one bill id is
     * kept per object.
     */
    private Map<Long, Long> getCbCalcResultId() {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("costobject", "in", currCostObjectIds);
        Map<Long, Long> cbCalcresultIdMap = new HashMap<>(10);
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult",
            "sca_calcresult", "id,costobject", filter.toArray(), null);

        for (Row row : calcDataSet) {
            cbCalcresultIdMap.put(row.getLong("costobject"), row.getLong("id"));
        }
        calcDataSet.close();
        return cbCalcresultIdMap;
    }

    /**
     * Must run before unAbsorbCalc: copies period, org, account, dates and amount scale into a
     * fresh processCalcParam and links it to the task record.
     */
    private void calcStartInit() {
        inputArgs = getContext().getInputArgs();
        Long manuOrgId = getSingleBatchContext().getContext().getInputArgs().getManuOrgId();
        processCalcParam = new ProcessInCalcParam();
        processCalcParam.setAmtPricision(getContext().getCurrencyAmtScale());
        processCalcParam.setCostaccountId(inputArgs.getCostAccountId());
        processCalcParam.setFinishCalc(isFinishCalc);
        processCalcParam.setManuorgId(manuOrgId);
        processCalcParam.setPeriodId(inputArgs.getPeriodId());
        processCalcParam.setOrgId(inputArgs.getOrgId());
        processCalcParam.setPrePeriodId(inputArgs.getPrePeriodId());
        processCalcParam.setStartDate(inputArgs.getStartDate());
        processCalcParam.setEndDate(inputArgs.getEndDate());

        Long taskConfigId = TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
        // When the task record has no entry for this config, the task entry id falls back to 0.
        TaskRecordEntryRow entryRow = getResultManager().getTaskRecorder().getTaskRecord().getEntryRows().get(taskConfigId);
        processCalcParam.setTaskRecordId(getResultManager().getTaskRecorder().getTaskRecord().getId());
        processCalcParam.setTaskEntryId(entryRow != null ? entryRow.getEntryId() : 0L);
        // Status "2" is written only for non-concurrent runs; calcEndDeal writes "4" under the
        // same condition.
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(taskConfigId, "2");
        }
    }

    /**
     * Allocated fees: only allocation bills with allocstatus "2" for this period, and cost objects
     * whose isactfeenocal flag is "0".
     */
    private OrmInput getTotalFee() {
        QFilter filter = ScaCalcHelper.getGroupOrgCostaccountQFilter(inputArgs, "cad_mfgfeeallocco");
        filter.and("entryentity.costobject", "in", currCostObjectIds);
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobject.isactfeenocal", "=", "0");
        filter.and("period", "=", inputArgs.getPeriodId());
        return new OrmInput("pcunsbsoub-TotalFee", "cad_mfgfeeallocco",
            "billno,benefcostcenter costcenter,entryentity.costobject costobject,entryentity.costobject.mainproobj maincostobject,"
                + "entryentity.processentryid processentryid,element,subelement,entryentity.allocamt as totalamt",
            filter.toArray());
    }

    /**
     * Absorbed amounts per cost object and process entry for the period; unlike adjustments, no
     * bill status filter is applied.
     */
    private OrmInput getAbsourbFee() {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("costobject", "in", currCostObjectIds);
        String selectFields =
            "billno,costcenter,costobject,costobject.mainproobj maincostobject,processentryid,entryentity.element as element,entryentity.subelement as subelement,entryentity.amount as absourbamt";
        return new OrmInput("pcunsbsoub-AbsourbFee", "sca_resourceabsorb", selectFields, filter.toArray());
    }

    /**
     * Only adjustment bills with billstatus "C" are included; amounts come out as absourbamt to
     * match getAbsourbFee's columns.
     */
    private OrmInput getAdjustFee() {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("costobject", "in", currCostObjectIds);
        String selectFields =
            "billno,costcenter,costobject,costobject.mainproobj maincostobject,processentryid,entryentity.element as element,entryentity.subelement as subelement,entryentity.amount as absourbamt";
        return new OrmInput("pcunsbsoub-AdjustFee", "sca_absorbadjust", selectFields, filter.toArray());
    }

    /**
     * Reads last period's process rows of pcmtype "1"; the header cost object becomes
     * maincostobject and the entry's related object becomes costobject.
     */
    private OrmInput getPreUnsourbFee() {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPrePeriodId());
        filter.and("processmftentry.pcmtype", "=", "1");
        filter.and("costobject", "in", currCostObjectIds);
        String selectedFields =
                "costobject maincostobject,processmftentry.pcmrelacostobject as costobject,processmftentry.pcmcostcenter costcenter,"
                    + "processmftentry.pcmprocessentryid processentryid,processmftentry.pcmelement element,"
                    + "processmftentry.pcmsubelement subelement,processmftentry.pcmendamt startamt," + "processmftentry.pcmsumamt sumamt";

        return new OrmInput("pcunsbsoub-LastUnsourbFee", "sca_calcresult", selectedFields, filter.toArray());
    }

    // 上期在产结帐结果
    public OrmInput getLastPbCalcresult(CostCalcArgs inputArgs, List costobjectIds) {
        // Previous-period rows with mfgType "1"; their total difference amount becomes totalamt so
        // it can be summed with this period's work-in-process rows.
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPrePeriodId());
        filter.and("unabsorbentry.mfgType", "=", "1");
        filter.and("costobject", "in", costobjectIds);

        return new OrmInput("pcunsbsoub-LastPbCalcresult", "sca_calcresult",
                "costobject maincostobject,unabsorbentry.mfgobj costobject,unabsorbentry.mfgelement element,"
                        + "unabsorbentry.mfgsubelement subelement,unabsorbentry.mfgtotaldiffamt totalamt",
                filter.toArray());
    }

    /**
     * Dispatches one scheduler job per partition, then polls every 5 seconds until every job id
     * has a completed status, failing if any counted job ended FAILED.
     */
    private void executeByTask(List<List<Object>> splitLists) {
        String taskName = String.format(ResManager.loadKDString("未吸收费用计算分批生产组织:%s", "ProcessUnAbsorbFeeCalcAction_3",
                "macc-sca-mservice", new Object[0]), inputArgs.getManuOrgId());

        Set<String> taskIds = new HashSet<>(16);
        int batchIndex = 0;
        // Partition numbers sent as currBatchSeq start at 1, while the batch index used in the job
        // name starts at 0.
        for (int i = 0; i < splitLists.size(); i++) {
            List<Object> singleCostObjectList = splitLists.get(i);
            StringBuilder coIdstr = new StringBuilder();
            for (Object costObjectId : singleCostObjectList) {
                coIdstr.append(costObjectId).append(",");
            }
            logger.info("未吸收费用计算分批生产组织: "
                    + inputArgs.getManuOrgId() + " total task currBatchDm:" + coIdstr);
            CalcTaskActionParam params = new CalcTaskActionParam();
            params.setInputArgs(inputArgs);
            params.setCostObjectIdList(singleCostObjectList);
            params.setTaskType(getContext().getTaskType());
            params.setCurrBatchSeq(i + 1);
            params.setBatchCount(splitLists.size());
            taskIds.add(sendTask(taskName, params, splitLists.size(), batchIndex++));
        }
        Calendar calendar = Calendar.getInstance();
        // Failed jobs are counted only if their runtime is no earlier than one hour before this
        // point.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);

        while (true) {
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", CalcPartitionTaskAction.completedTaskStatus);
            DynamicObjectCollection completedTasks =
                QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            int executedNum = completedTasks.size();
            int totalNum = taskIds.size();
            // Loop ends only when the completed count equals the dispatched count; e.g. 3 jobs
            // with 2 completed means another 5-second wait.
            if (executedNum == totalNum) {
                QFilter failTaskFilter = new QFilter("id", "in", taskIds);
                failTaskFilter.and("status", "=", "FAILED");
                failTaskFilter.and("runtime", ">=", calendar.getTime());
                DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTaskFilter.toArray());
                if (!CadEmptyUtils.isEmpty(failTasks)) {
                    throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
                }
                return;
            } else {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Serialises the partition parameters and input args to JSON; an IOException is rethrown as
     * KDBizException, so no job is dispatched.
     */
    private String sendTask(String taskName, CalcTaskActionParam params, int totalBatch, int currbatch) {
        Map<String, Object> jobParams = new HashMap<>();
        // Zero-based index over the total, e.g. "0/3" for the first of three partitions.
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        try {
            jobParams.put("param", JSONUtils.toString(params));
            jobParams.put("args", JSONUtils.toString(inputArgs));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Jobs run as BIZ type unless the jobTypeRealTime background parameter is 1.
        boolean jobTypeRealTime = CadBgParamUtils.getCadParamForInt("jobTypeRealTime", 0) == 1;
        JobType jobType = JobType.BIZ;
        if (jobTypeRealTime) {
            jobType = JobType.REALTIME;
        }
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String OpName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "ProcessUnAbsorbFeeCalcAction_4", "macc-sca-mservice",
                new Object[0]);
        // Job name combines task name, trace id and timestamp, batch position and the current user
        // name.
        OpName = MessageFormat.format(OpName,
                taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp, currbatch + "/" + totalBatch,
                RequestContext.get().getUserName());

        job.setName(OpName);
        job.setJobType(jobType);
        job.setParams(jobParams);
        job.setAppId("sca");
        // The dispatched job executes this task class with the params map built above.
        job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.ProcessMfgFeeCalcTaskAction");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        return JobClient.dispatch(job);

    }

    //生成其它计算对象的单据
    private void genCalcResultObject(Set<Long> needGenCalcResultObjectIds) {
        // Existing results of these objects are expired first, then the latest bizstatus "B"
        // result per object is copied into a new bill for the current period.
        expireCalcResult(needGenCalcResultObjectIds);

        Long orgId = inputArgs.getOrgId();
        Long costAccountId = inputArgs.getCostAccountId();
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
        QFilter bizStatusQf = new QFilter("bizstatus", "=", "B");
        bizStatusQf.and("costobject", "in", needGenCalcResultObjectIds);

        Set<Long> resultIds = new HashSet<>(64);
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult",
                "sca_calcresult", "id,costobject,period",
                new QFilter[] {orgQf, costAccountQf, bizStatusQf}, null);
        // maxP keeps, per cost object, the id of the row with the highest period, so only the
        // latest bill is copied.
        calcDataSet = calcDataSet.groupBy(new String[] {"costobject"}).maxP("period", "id").finish();
        for (Row row : calcDataSet) {
            resultIds.add(row.getLong("id"));
        }
        if (CadEmptyUtils.isEmpty(resultIds)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(resultIds.toArray(new Object[0]), type);
        if (CadEmptyUtils.isEmpty(calcResults)) {
            return;
        }
        List<CalcResultHeader> saveCalcResultHeaders = new ArrayList<>(10);
        List<CalcResultEntryRow> saveCalcResultEntryRows = new ArrayList<>(10);

        // Each copy gets a new global id and is also registered with the batch result manager's
        // list of generated results.
        for (DynamicObject calcResult : calcResults) {
            CalcResultHeader calcResultHeader = new CalcResultHeader();
            saveCalcResultHeaders.add(calcResultHeader);
            this.getSingleBatchResultManager().getNeedGenCalcResult().add(calcResultHeader);
            calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
            // The "NO.WQ." prefix is what loadOtherCostObjectIds checks to exclude these generated
            // bills from later other-object searches.
            calcResultHeader.setBillNo("NO.WQ." + System.currentTimeMillis());
            calcResultHeader.setOrg(calcResult.getLong("org.id"));
            calcResultHeader.setCostAccount(calcResult.getLong("costaccount.id"));
            calcResultHeader.setCostCenter(calcResult.getLong("costcenter.id"));
            calcResultHeader.setCurrency(calcResult.getLong("currency.id"));
            calcResultHeader.setPeriod(inputArgs.getPeriodId());
            calcResultHeader.setCostObject(calcResult.getLong("costobject.id"));

            // compareToEndDate may return a Date or a Calendar; any other type or null leaves the
            // business date unset.
            Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
            if (bizDate != null) {
                if (bizDate instanceof Date) {
                    calcResultHeader.setBizDate((Date) bizDate);
                } else if (bizDate instanceof Calendar) {
                    calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
                }
            }

            calcResultHeader.setBillStatus(calcResult.getString("billstatus"));
            calcResultHeader.setBizStatus(calcResult.getString("bizstatus"));
            DynamicObjectCollection calcResultEntry = calcResult.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : calcResultEntry) {
                // Entry rows are created through addNew on the header, which ties each row to its
                // header.
                CalcResultEntryRow entryRow = calcResultHeader.addNew();
                saveCalcResultEntryRows.add(entryRow);
                entryRow.setResource(entry.getLong("resource.id"));
                entryRow.setCostLevel(entry.getString("costlevel"));
                entryRow.setCalcbasis(entry.getString("calcbasis"));
                entryRow.setElement(entry.getLong("element.id"));
                entryRow.setSubElement(entry.getLong("subelement.id"));
                entryRow.setMaterial(entry.getLong("material.id"));
                entryRow.setAuxpty(entry.getLong("auxpty.id"));
                entryRow.setMatVersion(entry.getLong("matversion.id"));
                entryRow.setCostObject(entry.getLong("obj.id"));
                entryRow.setProductType(entry.getString("producttype"));
                entryRow.setDataType(entry.getString("datatype"));
                entryRow.setCalType(entry.getString("caltype"));
                entryRow.setDiffType(entry.getString("difftype"));
                entryRow.setStdAmount(entry.getBigDecimal("stdamount"));
                entryRow.setStdQty(entry.getBigDecimal("stdqty"));
                entryRow.setTotalAmount(entry.getBigDecimal("totalamount"));
                entryRow.setTotalQty(entry.getBigDecimal("totalqty"));
                entryRow.setCostUpdateDiffAmount(entry.getBigDecimal("costupdatediffamt"));
                entryRow.setCostUpdateDiffQty(entry.getBigDecimal("costupdatediffqty"));
            }
        }
        if (!saveCalcResultHeaders.isEmpty()) {
            // Headers are saved through the service; entry rows are inserted by direct SQL below.
            SaveServiceHelper.save(CalcResultHeader.getDataEntityType(), saveCalcResultHeaders.toArray());
        }

        if (!saveCalcResultEntryRows.isEmpty()) {
            String entryInsertSql = "insert into t_sca_calcresultentry(fentryid,fid,fseq,fdatatype,fcaltype,fdifftype,"
                + "felementid,fsubelementid,fresourceid,fcalcbasis,fcostlevel,fcostobjectid,fproducttype,"
                + "fmaterialid,fauxpty,fmatversionid,fkeycol,fkeycolid,ftotalqty,ftotalamount,fstdqty,fstdamount,"
                + "fcostupdatediff,fcostupdatediffamt)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Rows are inserted in chunks of 1000, each chunk as one batch under the period
            // sharding hint.
            List<List<CalcResultEntryRow>> splitLists = Lists.partition(saveCalcResultEntryRows, 1000);
            List<Object[]> paramList = new ArrayList<>(10);
            for (List<CalcResultEntryRow> list : splitLists) {
                for (CalcResultEntryRow row : list) {
                    // Rows whose data type is null are skipped and never inserted.
                    if (row.getDataType() == null) {
                        continue;
                    }
                    Object[] paramArr = {row.getEntryId(), row.getId(), row.getSeq(), row.getDataType(), row.getCalType(),
                        getDbStr(row.getDiffType()), row.getElement(), row.getSubElement(), row.getResource(), getDbStr(row.getCalcbasis()),
                        getDbStr(row.getCostLevel()), row.getCostObject(), row.getProductType(), row.getMaterial(), row.getAuxpty(),
                        row.getMatVersion(), getDbStr(row.getKeycol()), row.getKeycolId(), row.getTotalQty(), row.getTotalAmount(),
                        row.getStdQty(), row.getStdAmount(), row.getCostUpdateDiffQty(), row.getCostUpdateDiffAmount()};
                    paramList.add(paramArr);
                }
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                    new HintCondition[] {new HintCondition("fperiodid", "=",
                        getContext().getInputArgs().getPeriodId())})) {
                    executeBatch(entryInsertSql, paramList);
                }
                // Cleared after each chunk so the next batch sends only its own rows.
                paramList.clear();
            }
        }
    }

    /**
     * Joins ids with commas for an IN clause, e.g. [5, 7] gives "5,7"; null or empty gives "0".
     */
    private String getUpdateInSql(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }

    /**
     * A null parameter list runs the statement once; otherwise it runs as a batch with one
     * parameter array per row. Both go to the "cal" route.
     */
    protected void executeBatch(String sql, List<Object[]> entrys) {
        if (entrys == null) {
            DB.execute(DBRoute.of("cal"), sql);
        } else {
            DB.executeBatch(DBRoute.of("cal"), sql, entrys);
        }
    }

    /**
     * Null strings are written as a single space.
     */
    private String getDbStr(String key) {
        if (key == null) {
            return " ";
        }
        return key;
    }

    /**
     * 成本计算失效
     */
    private void expireCalcResult(Set<Long> resultObjectIds) {
        List<Object> costobjectIds = new ArrayList<>();
        costobjectIds.addAll(resultObjectIds);
        // The shared filter builder selects the calc result bills of these cost objects for the
        // current args.
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(this.inputArgs, costobjectIds, true, true, true);
        Set<Long> calcResultIds = new HashSet<>();
        try (DataSet dataSet =
                     QueryServiceHelper.queryDataSet("calcResult", "sca_calcresult",
                             "id", new QFilter[] {filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                calcResultIds.add(row.getLong(0));
            }
        }
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());
        for (Long id : calcResultIds) {
            SqlParameter[] params = new SqlParameter[2];
            // The org parameter is bound to the fixed value shown, the id parameter to the bill
            // id, matching the two placeholders of SQL_UPDATE_CALC_RESULT.
            params[0] = new SqlParameter("org", java.sql.Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", java.sql.Types.BIGINT, id);
            paramsList.add(params);
        }
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                new HintCondition[] {new HintCondition("fperiodid", "=",
                        getContext().getInputArgs().getPeriodId())})) {
            DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
        }
    }

    //汇总需参与未吸收计算的其它成本对象：计算结果单据、已分摊的、期初未吸收的成本对象
    private Set<Long> loadOtherCostObjectIds(Set<Long> needGenCalcResultObjectIds) {

        // 其它相关计算对象
        Set<Long> otherCostObjectIds = new HashSet<>();

        // 要失效的单据
        Set<Long> expireObjectIds = new HashSet<>();

        // 其它相关计算对象
        QFilter orgFilter = new QFilter("org", "=", inputArgs.getOrgId());
        // Also reused for the previous-period opening balance query below, so both queries share
        // the same org, account, centre and organisation limits.
        orgFilter.and(new QFilter("costaccount", "=", inputArgs.getCostAccountId()));

        // 限定成本中心
        if (!CollectionUtils.isEmpty(inputArgs.getCostCenterIds())) {
            // Cost centre and manufacturing org limits are added only when the args supply them.
            orgFilter.and(new QFilter("costcenter", "in", inputArgs.getCostCenterIds()));
        }
        // 限定生产组织
        if (inputArgs.getManuOrgId() != null && inputArgs.getManuOrgId() > 0L) {
            orgFilter.and(new QFilter("costobject.manuorg", "=", inputArgs.getManuOrgId()));
        }
        //查询计算结果表中记录
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadOtherCostObjectIds"),
                "sca_calcresult", "billno, costobject,bizstatus",
                new QFilter[] {orgFilter, new QFilter("period", "=", inputArgs.getPeriodId())},
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costObjectId = row.getLong("costobject");
                String billNo = row.getString("billno");
                // Objects already in this run and bills generated by genCalcResultObject (prefix
                // "NO.WQ") are excluded.
                if (!inputArgs.getCostObjectIds().contains(costObjectId) && !billNo.startsWith("NO.WQ")) {
                    otherCostObjectIds.add(costObjectId);
                    // Objects with bizstatus "A" are collected as expiry candidates.
                    if ("A".equals(row.getString("bizstatus"))) {
                        expireObjectIds.add(costObjectId);
                    }
                }
            }
        }
        // Allocation bills of the current period, limited the same way but on the entry cost
        // object's centre and manufacturing org.
        QFilter allocFilter = new QFilter("org", "=", inputArgs.getOrgId());
        allocFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        allocFilter.and("period", "=", inputArgs.getPeriodId());

        // 限定成本中心
        if (!CollectionUtils.isEmpty(inputArgs.getCostCenterIds())) {
            allocFilter.and(
                    new QFilter("entryentity.costobject.costcenter.id", "in",
                            inputArgs.getCostCenterIds()));
        }
        // 限定生产组织
        if (inputArgs.getManuOrgId() != null && inputArgs.getManuOrgId() > 0L) {
            allocFilter.and(new QFilter("entryentity.costobject.manuorg", "=", inputArgs.getManuOrgId()));
        }

        // 已分摊的引用的成本对象
        DataSet allocCostObjectDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadOtherCostObjectIds"), "cad_mfgfeeallocco",
                "entryentity.costobject.id costobject", new QFilter[] {allocFilter}, null).groupBy(new String[] {"costobject"}).finish();
        //查询费用分摊指令单中的费用分摊来源成本对象
        while (allocCostObjectDs.hasNext()) {
            Row row = allocCostObjectDs.next();
            Long costObjectId = row.getLong("costobject");
            // add returns false for objects already found in result bills, so only objects seen
            // first through allocations are marked for bill generation.
            if (!inputArgs.getCostObjectIds().contains(costObjectId) && otherCostObjectIds.add(costObjectId)) {
                needGenCalcResultObjectIds.add(costObjectId);
            }
        }
        allocCostObjectDs.close();

        //期初未吸收不为0的进入未吸收需吸收
        QFilter otherFilter = new QFilter("unabsorbentry.mfgpdendamt", "!=", BigDecimal.ZERO);
        // Previous-period results whose mfgtype "5" entries have a nonzero ending amount carry an
        // opening balance into this period.
        otherFilter.and("unabsorbentry.mfgtype", "=", "5");
        Long prePeriodId = inputArgs.getPrePeriodId();
        DataSet startMfgDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult",
                "billno, costobject,bizstatus",
                new QFilter[] {orgFilter, otherFilter, new QFilter("period", "=", prePeriodId)}, null)
                .groupBy(new String[] {"costobject"}).finish();

        if (!startMfgDs.isEmpty()) {
            for (Row row : startMfgDs) {
                Long costObjectId = row.getLong("costobject");
                // Same rule as for allocations: only objects not already known are marked for bill
                // generation.
                if (!inputArgs.getCostObjectIds().contains(costObjectId) && otherCostObjectIds.add(costObjectId)) {
                    needGenCalcResultObjectIds.add(costObjectId);
                }
            }
        }

        // Objects whose cost object account has bizstatus "B" are removed from the returned set.
        if (!expireObjectIds.isEmpty()) {
            QFilter costAccountFilter = new QFilter("costaccount", "=", this.inputArgs.getCostAccountId());
            costAccountFilter.and("costobject", "in", expireObjectIds);
            costAccountFilter.and("bizstatus", "=", "B");
            DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount",
                    "cad_costobjectaccount", "costobject",
                    costAccountFilter.toArray(), null);
            Set<Long> settleCostobjectIds =
                ScaCalcHelper.getLongIdSetFromDs(closeCostObjectDs, "costobject", false);
            if (!settleCostobjectIds.isEmpty()) {
                expireObjectIds.removeAll(settleCostobjectIds);
                otherCostObjectIds.removeAll(settleCostobjectIds);
            }
        }
        return otherCostObjectIds;
    }

    /**
     * Logs only when both debug column name and value are set; for costobject or maincostobject
     * the value must parse as a Long and belong to the main-join objects, otherwise the dataset is
     * returned unchanged.
     */
    private DataSetX logDataSetX(DataSetX dsx, String message, List<Long> mainJoinCostobjectIds) {
        if (StringUtils.isEmpty(inputArgs.getDebugColName()) || StringUtils.isEmpty(inputArgs.getDebugColVal())) {
            return dsx;
        }
        if ("costobject".equals(inputArgs.getDebugColName()) || "maincostobject".equals(inputArgs.getDebugColName())) {
            Long val = Long.parseLong(inputArgs.getDebugColVal());
            if (!mainJoinCostobjectIds.contains(val)) {
                return dsx;
            }
        }
        return ScaCalcDataSetLogUtils.logDataSetX(dsx, inputArgs.getDebugColName(), inputArgs.getDebugColVal(),
            processCalcParam.getTaskRecordId(), processCalcParam.getTaskEntryId(), message);
    }

    /**
     * Writes the process structure of the debugged cost object to the task log; only applies when
     * the debug column is costobject or maincostobject and the map holds that id.
     */
    private void printProcessInfo(Map<Long, List<ProcessStructInfo>> cbProcessinfo) {
        if (StringUtils.isEmpty(inputArgs.getDebugColName()) || StringUtils.isEmpty(inputArgs.getDebugColVal())) {
            return;
        }
        if ("costobject".equals(inputArgs.getDebugColName()) || "maincostobject".equals(inputArgs.getDebugColName())) {
            Long val = Long.parseLong(inputArgs.getDebugColVal());
            if (cbProcessinfo.containsKey(val)) {
                StringBuilder sb = new StringBuilder();
                sb.append("processInfo\n");
                sb.append(cbProcessinfo.get(val));
                sb.append("\n");
                ScaCalcDataSetLogUtils.dealInfoMsg(processCalcParam.getTaskRecordId(), processCalcParam.getTaskEntryId(), sb.toString());
            }
        }
    }
}
