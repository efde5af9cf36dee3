/*
 * Computes unabsorbed manufacturing fees and writes them straight to the unabsorbed entry table
 * and to difference bills. doExecute picks one of two paths: for a batch with cost objects it
 * takes result ids and statuses from the in-memory results. Without cost objects it finds the
 * org's other cost objects and ensures each has a current result (getFinishCalcResult) before
 * calculating. That second path runs slice by slice, inline or as scheduled jobs. unAbsorbCalc
 * depends on resultIds, bizStatuses, currCostObjectIds and elementDetails being filled first, so
 * the calls must stay in that order.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;

/**
 * 未吸收制造费用计算 of product cost objects. Per cost object and sub-element: current = fees allocated
 * to the object (cad_mfgfeeallocco) - absorbed (sca_resourceabsorb) - absorption adjustments
 * (sca_absorbadjust); start = the previous period's unabsorbed end; the part carried out as difference
 * follows the completion (all when the object completed its whole quantity or its result is closed,
 * none without completion, else by completed / (start + plan) quantity); end = start + current -
 * difference. Written as unabsorbed rows of the result (mfgtype "1" per sub-element, "5" total) and
 * unabsorbed difference bills (sca_unabsorbdiff, difftype "4").
 * <p>
 * With the batch's cost objects it works on the batch's results; with none (once per production org)
 * on the "other" cost objects of the org (results of the period outside the run, allocated fees,
 * unabsorbed end of the previous period), in slices, as MfgUnAbsorbFeeCalcTaskAction jobs when cad
 * param isMfgUnAbsorbConcurrency = 1.
 */
public class MfgUnAbsorbFeeCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcAction.class);

    /**
     * Clears every unabsorbed entry of a result id, so a recalculation replaces rather than
     * appends.
     */
    private static final String SQL_DELETE = "delete from t_sca_unabsorbentry where fid = ?";

    /**
     * The 17 placeholders must match, in order, the Object[] rows built in unAbsorbCalc.
     */
    private static final String SQL_INSERT = "insert into t_sca_unabsorbentry(fid,fentryid,ftype,fmfgobjid,fmfgprotype,felementid,"
            + "fsubelementid,fpdstartqty,fpdstartamt,fpdcurrqty,fpdcurramt,fpddiffqty,fpddiffamt,fpdendqty,fpdendamt,ftotaldiffqty,"
            + "ftotaldiffamt) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private CostCalcArgs args;

    /**
     * Cost objects of the batch or slice that unAbsorbCalc works on next; it is replaced for each
     * slice.
     */
    private Set<Object> currCostObjectIds = new HashSet<>();

    /** Other cost objects whose current results are expired and replaced by a new result. */
    private Set<Long> expireObjectIds = new HashSet<>();

    /**
     * Chooses where unAbsorbCalc reads quantity infos: the manufacturing infos of the slice when
     * true, the batch's infos when false.
     */
    private boolean isOtherCostObjectIds;

    /** Element of each sub-element. */
    private Map<Long, Long> elementDetails;

    /** Result id and business status of each cost object worked on. */
    private final Map<Long, Long> resultIds = new HashMap<>();

    private final Map<Long, String> bizStatuses = new HashMap<>();

    public MfgUnAbsorbFeeCalcAction() {
    }

    public MfgUnAbsorbFeeCalcAction(CostCalcArgs args, Set<Object> currCostObjectIds, Set<Long> expireObjectIds,
            boolean isOtherCostObjectIds, Map<Long, Long> elementDetails) {
        this.args = args;
        this.currCostObjectIds = currCostObjectIds;
        // A null set becomes empty, so contains checks never meet null.
        this.expireObjectIds = expireObjectIds == null ? new HashSet<>() : expireObjectIds;
        this.isOtherCostObjectIds = isOtherCostObjectIds;
        this.elementDetails = elementDetails;
    }

    @Override
    public Long getDetailTaskConfigId() {
        return TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
    }

    @Override
    protected void doExecute() {
        args = getContext().getInputArgs();
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        // Only a batch with cost objects uses its in-memory headers, and only for ids and
        // statuses.
        if (!getSingleBatchContext().getCostObjectIds().isEmpty()) {
            isOtherCostObjectIds = false;
            currCostObjectIds = new HashSet<>(getSingleBatchContext().getCostObjectIds());
            for (CalcResultHeader header : getSingleBatchResultManager().getCalcResults().values()) {
                resultIds.put(header.getCostObject(), header.getId());
                bizStatuses.put(header.getCostObject(), header.getBizStatus());
            }
            unAbsorbCalc();
        } else {
            isOtherCostObjectIds = true;
            Set<Long> withResult = new HashSet<>();
            Set<Long> others = loadOtherCostObjectIds(withResult);
            logger.info("other unabsorbed cost objects of production org {}: {}", args.getManuOrgId(), others.size());
            if (!others.isEmpty()) {
                elementDetails = loadElementDetails();
                // Others without a real result of the period: the current results of these objects
                // are expired and rebuilt in getFinishCalcResult.
                expireObjectIds = new HashSet<>(others);
                expireObjectIds.removeAll(withResult);
                // Slice size comes from the cad param otherMfgUnAbsorbBatch, default 500.
                List<List<Long>> slices = Lists.partition(new ArrayList<>(others),
                        CadBgParamUtils.getCadParamForInt("otherMfgUnAbsorbBatch", 500));
                if (CadBgParamUtils.getCadParamForInt("isMfgUnAbsorbConcurrency", 0) == 1) {
                    executeByTask(slices);
                } else {
                    for (List<Long> slice : slices) {
                        // Each slice first gets its result headers, which refills resultIds and
                        // bizStatuses, then is calculated.
                        currCostObjectIds = new HashSet<>(slice);
                        getFinishCalcResult(new ArrayList<>(slice));
                        unAbsorbCalc();
                    }
                }
            }
        }
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
    }

    /**
     * The current result of each cost object; one is created (bill no "NO.WQ.", status A) for an
     * object without one or in expireObjectIds, whose current results are expired first.
     */
    public Map<Long, Long> getFinishCalcResult(List<Object> costObjectIds) {
        CostCalcArgs inputArgs = getArgs();
        Set<Long> ids = toLongs(costObjectIds);
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("costobject", "in", ids);
        Map<Long, List<Long>> found = new HashMap<>();
        // The maps are cleared so they hold only this slice. When an object has several results,
        // the last row read wins.
        resultIds.clear();
        bizStatuses.clear();
        for (Row row : QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult", "sca_calcresult",
                "id,costobject,bizstatus", filter.toArray(), null)) {
            found.computeIfAbsent(row.getLong("costobject"), t -> new ArrayList<>()).add(row.getLong("id"));
            resultIds.put(row.getLong("costobject"), row.getLong("id"));
            bizStatuses.put(row.getLong("costobject"), row.getString("bizstatus"));
        }
        Set<Long> newIds = new HashSet<>();
        List<Long> expired = new ArrayList<>();
        for (Long id : ids) {
            // A header is created for each object in expireObjectIds or without any result. All
            // its existing results are expired first.
            if (expireObjectIds.contains(id) || !found.containsKey(id)) {
                newIds.add(id);
                expired.addAll(found.getOrDefault(id, new ArrayList<>()));
            }
        }
        MarkExpiredCalcResultAction.expire(expired);
        List<CalcResultHeader> headers = new ArrayList<>();
        // Cost centers are read from the cost object records. An id missing there gets no header,
        // so unAbsorbCalc later skips it.
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id,costcenter", new QFilter("id", "in", newIds).toArray())) {
            CalcResultHeader header = new CalcResultHeader();
            header.setId(DBServiceHelper.genGlobalLongId());
            header.setBillNo("NO.WQ." + header.getId());
            header.setOrg(inputArgs.getOrgId());
            header.setCostAccount(inputArgs.getCostAccountId());
            header.setCostCenter(co.getLong("costcenter"));
            header.setCurrency(inputArgs.getCurrencyId());
            header.setPeriod(inputArgs.getPeriodId());
            header.setCostObject(co.getLong("id"));
            header.setBizDate((Date) TimeUtils.compareToEndDate(inputArgs.getEndDate()));
            header.setBillStatus("A");
            header.setBizStatus("A");
            headers.add(header);
            resultIds.put(header.getCostObject(), header.getId());
            bizStatuses.put(header.getCostObject(), "A");
        }
        saveHeader(headers);
        // Returns the shared resultIds field itself, not a copy.
        return resultIds;
    }

    public void unAbsorbCalc() {
        CostCalcArgs inputArgs = getArgs();
        Set<Long> ids = toLongs(currCostObjectIds);
        // An empty set writes nothing and deletes nothing.
        if (ids.isEmpty()) {
            return;
        }
        if (elementDetails == null) {
            elementDetails = loadElementDetails();
        }
        Map<Long, CalcResultObjectInfo> infos = MatFinalCalcAction.getObjectInfos(isOtherCostObjectIds
                ? getSingleBatchContext().getMfgObjectInfosMap(new HashSet<>(currCostObjectIds)) : getSingleBatchContext().getObjectInfosMap());
        // cost object -> sub-element -> {start, current, previous total difference}
        Map<Long, Map<Long, BigDecimal[]>> amounts = new LinkedHashMap<>();
        QFilter alloc = ScaCalcHelper.getGroupOrgCostaccountQFilter(inputArgs, "cad_mfgfeeallocco");
        alloc.and("period", "=", inputArgs.getPeriodId());
        alloc.and("allocstatus", "=", "2");
        alloc.and("isotherprofitcenter", "=", "0");
        alloc.and("entryentity.costobject.isactfeenocal", "=", "0");
        alloc.and("entryentity.costobject", "in", ids);
        // Allocated fee goes into current (index 1). Absorption and adjustments are subtracted
        // from it below. Example: allocated 100, absorbed 70, adjusted 10 gives current 20.
        addAmounts(amounts, "cad_mfgfeeallocco", "entryentity.costobject costobject,subelement,entryentity.allocamt amount", alloc, 1, false);
        QFilter absorb = periodFilter(inputArgs, inputArgs.getPeriodId(), ids);
        absorb.and("isotherprofitcenter", "=", "0");
        addAmounts(amounts, "sca_resourceabsorb", "costobject,entryentity.subelement subelement,entryentity.amount amount", absorb, 1, true);
        QFilter adjust = periodFilter(inputArgs, inputArgs.getPeriodId(), ids);
        adjust.and("billstatus", "=", "C");
        addAmounts(amounts, "sca_absorbadjust", "costobject,entryentity.subelement subelement,entryentity.amount amount", adjust, 1, true);
        if (inputArgs.getPrePeriodId() != null && inputArgs.getPrePeriodId() != 0L) {
            QFilter pre = periodFilter(inputArgs, inputArgs.getPrePeriodId(), ids);
            pre.and("unabsorbentry.mfgtype", "=", "1");
            String select = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement subelement,unabsorbentry.";
            // The previous unabsorbed end becomes start (index 0), and the previous total
            // difference goes to index 2 to be carried forward.
            addAmounts(amounts, "sca_calcresult", select + "mfgpdendamt amount", pre, 0, false);
            addAmounts(amounts, "sca_calcresult", select + "mfgtotaldiffamt amount", pre, 2, false);
        }

        int scale = getContext().getCurrencyAmtScale();
        List<Object[]> deletes = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> diffs = new ArrayList<>();
        for (Long costObjectId : ids) {
            Long resultId = resultIds.get(costObjectId);
            // Objects without a result id are skipped entirely, with no delete or insert.
            if (resultId == null) {
                continue;
            }
            // The delete is queued even when the object has no amounts, so old entries are
            // cleared.
            deletes.add(new Object[] {resultId});
            Map<Long, BigDecimal[]> subs = amounts.get(costObjectId);
            if (subs == null) {
                continue;
            }
            CalcResultObjectInfo info = infos.get(costObjectId);
            if (info == null) {
                info = new CalcResultObjectInfo();
            }
            BigDecimal inQty = info.getStartQty().add(info.getPlanQty());
            // && binds tighter than ||. All goes out when the result's business status is "B" or a
            // positive finish quantity covers start + plan.
            boolean allOut = "B".equals(bizStatuses.get(costObjectId)) || info.getFinishQty().signum() > 0
                    && info.getFinishQty().compareTo(inQty) >= 0;
            String productType = info.getProductType() == null ? "C" : info.getProductType();
            // Running totals in the order start, current, difference, end, total difference,
            // matching the "5" row below.
            BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            int count = 0;
            for (Map.Entry<Long, BigDecimal[]> sub : subs.entrySet()) {
                BigDecimal start = sub.getValue()[0];
                BigDecimal curr = sub.getValue()[1];
                // A sub-element with zero start and zero current gets no row, even if it has a
                // previous total difference.
                if (start.signum() == 0 && curr.signum() == 0) {
                    continue;
                }
                BigDecimal base = start.add(curr);
                // Example: start 100, current 50, finish 30, start + plan 100 gives a difference
                // of 45 and an end of 105. If finish is positive and inQty is not larger, allOut
                // already holds, so the divisor here is always above zero.
                BigDecimal diff = allOut ? base : info.getFinishQty().signum() <= 0 ? BigDecimal.ZERO
                        : base.multiply(info.getFinishQty()).divide(inQty, scale, RoundingMode.HALF_UP);
                BigDecimal totalDiff = diff.add(sub.getValue()[2]);
                Long element = elementDetails.getOrDefault(sub.getKey(), 0L);
                // Sub-element rows have type "1" and zero quantities. The end is start + current −
                // difference.
                rows.add(new Object[] {resultId, ID.genLongId(), "1", costObjectId, productType, element, sub.getKey(),
                    BigDecimal.ZERO, start, BigDecimal.ZERO, curr, BigDecimal.ZERO, diff, BigDecimal.ZERO, base.subtract(diff),
                    BigDecimal.ZERO, totalDiff});
                if (diff.signum() != 0) {
                    // Only a non-zero difference becomes a difference bill row, in the column
                    // order of SaveFinishDiffAction.DIFF_META.
                    diffs.add(new Object[] {costObjectId, 0L, 0L, "4", element, sub.getKey(), diff, null, null});
                }
                BigDecimal[] values = {start, curr, diff, base.subtract(diff), totalDiff};
                for (int i = 0; i < total.length; i++) {
                    total[i] = total[i].add(values[i]);
                }
                count++;
            }
            // A total row of type "5" is written only when at least one sub-element row was. It
            // carries the object's quantities, and the end quantity is zero when all goes out.
            if (count > 0) {
                BigDecimal endQty = allOut ? BigDecimal.ZERO : info.getEndQty(false);
                rows.add(new Object[] {resultId, ID.genLongId(), "5", costObjectId, productType, 0L, 0L, info.getStartQty(), total[0],
                    info.getPlanQty(), total[1], info.getFinishQty(), total[2], endQty, total[3], info.getTotalQty(), total[4]});
            }
        }
        // The delete and the insert run in one new transaction, apart from any surrounding one.
        try (TXHandle ts = TX.requiresNew()) {
            DB.executeBatch(DBRoute.of("cal"), SQL_DELETE, deletes);
            DB.executeBatch(DBRoute.of("cal"), SQL_INSERT, rows);
        }
        DataSet diffDs = Algo.create(getAlgoKey("unAbsorbCalc")).createDataSet(diffs.iterator(), SaveFinishDiffAction.DIFF_META);
        // Every id of the slice is passed, including those without difference rows.
        CalcDiffSaveHelper.saveUnAbsourbDiff(SaveFinishDiffAction.calcParam(this, false), new ArrayList<>(ids),
                inputArgs.getCurrencyId(), diffDs);
    }

    private CostCalcArgs getArgs() {
        // Takes the context's args when the constructor gave none.
        if (args == null) {
            args = getContext().getInputArgs();
        }
        return args;
    }

    private static QFilter periodFilter(CostCalcArgs inputArgs, Long periodId, Set<Long> costObjectIds) {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", periodId);
        filter.and("costobject", "in", costObjectIds);
        return filter;
    }

    /** Adds the amount of the rows (negated when asked) at the index of their cost object's sub-element. */
    private void addAmounts(Map<Long, Map<Long, BigDecimal[]>> amounts, String entity, String select, QFilter filter,
            int index, boolean negate) {
        for (Row row : QueryServiceHelper.queryDataSet(getAlgoKey("addAmounts"), entity, select, filter.toArray(), null)) {
            BigDecimal amount = row.getBigDecimal("amount");
            if (amount != null) {
                BigDecimal[] values = amounts.computeIfAbsent(row.getLong("costobject"), t -> new LinkedHashMap<>())
                        .computeIfAbsent(MatFinalCalcAction.id(row.getLong("subelement")),
                                t -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                // Index 0 is start, 1 is current and 2 is the previous total difference. Null
                // amounts are skipped, and a null sub-element is grouped under 0.
                values[index] = negate ? values[index].subtract(amount) : values[index].add(amount);
            }
        }
    }

    /**
     * The org's other cost objects: results of the period not made by this action, allocated fees of
     * the period, unabsorbed end of the previous period; without the run's and process cost objects.
     * withResult gets those that have a result of the period.
     */
    private Set<Long> loadOtherCostObjectIds(Set<Long> withResult) {
        // Manufacturing org and cost centers narrow the search only when they are given.
        boolean byManuOrg = args.getManuOrgId() != null && args.getManuOrgId() > 0L;
        boolean byCostCenter = args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty();
        QFilter result = new QFilter("org", "=", args.getOrgId());
        result.and("costaccount", "=", args.getCostAccountId());
        if (byManuOrg) {
            result.and("costobject.manuorg", "=", args.getManuOrgId());
        }
        if (byCostCenter) {
            result.and("costcenter", "in", args.getCostCenterIds());
        }
        for (Row row : QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult", "costobject,billno",
                new QFilter[] {result, new QFilter("period", "=", args.getPeriodId())}, null)) {
            // Results whose bill number starts with NO.WQ were created by getFinishCalcResult, so
            // they do not count as a real result.
            if (!row.getString("billno").startsWith("NO.WQ")) {
                withResult.add(row.getLong("costobject"));
            }
        }
        Set<Long> others = new HashSet<>(withResult);
        QFilter alloc = ScaCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_mfgfeeallocco");
        alloc.and("period", "=", args.getPeriodId());
        alloc.and("allocstatus", "=", "2");
        alloc.and("isotherprofitcenter", "=", "0");
        if (byManuOrg) {
            alloc.and("entryentity.costobject.manuorg", "=", args.getManuOrgId());
        }
        if (byCostCenter) {
            alloc.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
        }
        addIds(others, "cad_mfgfeeallocco", "entryentity.costobject costobject", alloc);
        if (args.getPrePeriodId() != null && args.getPrePeriodId() != 0L) {
            // Also takes objects whose previous-period unabsorbed total row has a non-zero end, so
            // balances carried forward are not dropped.
            QFilter pre = new QFilter("period", "=", args.getPrePeriodId());
            pre.and("unabsorbentry.mfgtype", "=", "5");
            pre.and("unabsorbentry.mfgpdendamt", "!=", BigDecimal.ZERO);
            for (Row row : QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult", "costobject",
                    new QFilter[] {result, pre}, null)) {
                others.add(row.getLong("costobject"));
            }
        }
        // Cost objects of the run itself are removed, as is id 0.
        others.removeAll(args.getCostObjectIds());
        others.remove(0L);
        if (!others.isEmpty() && ProcessCostHelper.isEnableProcessCost(args.getCostAccountId())) {
            // When process costing is enabled, its cost objects are removed as well.
            others.removeAll(ProcessCalcDataInputFactory.getPcCostobjectIds(others));
        }
        return others;
    }

    private void addIds(Set<Long> ids, String entity, String select, QFilter filter) {
        for (Row row : QueryServiceHelper.queryDataSet(getAlgoKey("addIds"), entity, select, filter.toArray(), null)) {
            ids.add(row.getLong("costobject"));
        }
    }

    /** Element of every sub-element. */
    static Map<Long, Long> loadElementDetails() {
        Map<Long, Long> elements = new HashMap<>();
        // Reads every sub-element with no filter.
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id,element", null)) {
            elements.put(row.getLong("id"), row.getLong("element"));
        }
        return elements;
    }

    private static Set<Long> toLongs(Collection<Object> ids) {
        Set<Long> longs = new HashSet<>();
        for (Object id : ids) {
            // Converts through the string form, so Long and String ids give equal values.
            longs.add(Long.valueOf(String.valueOf(id)));
        }
        return longs;
    }

    /** Runs every slice as an MfgUnAbsorbFeeCalcTaskAction job and waits for all of them. */
    private void executeByTask(List<List<Long>> slices) {
        Set<String> taskIds = new HashSet<>();
        boolean realTime = CadBgParamUtils.getCadParamForInt("jobTypeRealTime", 0) == 1;
        for (int i = 0; i < slices.size(); i++) {
            CalcTaskActionParam params = new CalcTaskActionParam();
            params.setInputArgs(args);
            params.setCostObjectIdList(new ArrayList<>(slices.get(i)));
            params.setTaskType(getContext().getTaskType());
            params.setCurrBatchSeq(i + 1);
            params.setBatchCount(slices.size());
            // Each job receives only the part of expireObjectIds inside its own slice, plus the
            // whole element map.
            Set<Long> expire = new HashSet<>(slices.get(i));
            expire.retainAll(expireObjectIds);
            Map<String, Object> jobParams = new HashMap<>();
            // batchInfo counts slices from 0, while the job name counts from 1.
            jobParams.put("batchInfo", i + "/" + slices.size());
            try {
                jobParams.put("param", JSONUtils.toString(params));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            jobParams.put("expireObjectIds", JSON.toJSONString(expire));
            jobParams.put("elementDetails", JSON.toJSONString(elementDetails));
            JobInfo job = new JobInfo();
            job.setName("MfgUnAbsorbFeeCalc " + args.getManuOrgId() + " " + (i + 1) + "/" + slices.size() + " TraceId:"
                    + RequestContext.get().getTraceId());
            job.setJobType(realTime ? JobType.REALTIME : JobType.BIZ);
            job.setParams(jobParams);
            job.setAppId("sca");
            job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.MfgUnAbsorbFeeCalcTaskAction");
            job.setRunByUserId(RequestContext.get().getCurrUserId());
            job.setRunByLang(Lang.get());
            taskIds.add(JobClient.dispatch(job));
        }
        // Polls the task table every 5 seconds with no time limit, until every dispatched task is
        // in a completed status. It then throws if any of them failed.
        while (true) {
            QFilter done = new QFilter("id", "in", taskIds);
            done.and("status", "in", CalcPartitionTaskAction.completedTaskStatus);
            if (QueryServiceHelper.query("sch_task", "id", done.toArray()).size() == taskIds.size()) {
                QFilter failed = new QFilter("id", "in", taskIds);
                failed.and("status", "=", "FAILED");
                if (!QueryServiceHelper.query("sch_task", "id", failed.toArray()).isEmpty()) {
                    throw new KDBizException("MfgUnAbsorbFeeCalcTaskAction failed, production org " + args.getManuOrgId());
                }
                return;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
    }
}
