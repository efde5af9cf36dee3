/*
 * Computes the start, completion, end and difference amounts of a batch's cost-object results.
 * doExecute first loads the previous period's end amounts (loadPrevEnds) and the period's
 * completed standard cost (loadCompletions) for all cost objects of the batch in one query each.
 * It then calls calc once per object that has a current result, a previous end or a completion.
 * calc fills in missing rows, sets each sub-element's end from the object's quantities, and hands
 * completion and end to spread for every view. Task progress is recorded before and after only
 * when the run is not concurrent; a finish calculation records an extra start-fee step between the
 * two loads.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 物料核算: start, completion, end and difference of every result row of the batch.
 * <ul>
 * <li>start = the previous period's end amount of the same row (view, difftype, element, sub-element,
 * resource, material, version, aux property) of the current results;</li>
 * <li>completion per sub-element = the standard cost of the audited completed-output bills booked in the
 * period (cad_factnedoutputbill entrycost amount), i.e. standard unit cost x completed quantity;</li>
 * <li>end per sub-element: 0 for a finish calculation or when the object completed its whole quantity
 * (finish qty &gt;= start qty + plan qty); start + current - completion when nothing was completed;
 * otherwise standard unit cost x end quantity;</li>
 * <li>difference = start + current - completion - end.</li>
 * </ul>
 * Completion and end of a sub-element are spread over its rows of each view (composite "1", itemised
 * "2", collection object "3" for fees) by their start + current, so every view sums to the same.
 */
class MatFinalCalcAction extends AbstractSingleBatchAction {

    private static final String[] VIEWS = {"1", "2", "3"};

    @Override
    public Long getDetailTaskConfigId() {
        // A finish calculation reports under the finish-check total-fee task id; a normal
        // calculation reports under the period-end allocation task id.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKTOTALFINISHFEE : TaskHelper.PDENDENTRY_MFGALLOC_TASKID;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency();
        boolean finish = getContext().isFinishCalc();
        // A finish calculation reports the first phase, loading previous ends, under a separate
        // begin-fee step. A normal calculation runs both phases under one step.
        Long startStep = finish ? FinshCalcCheck.CALCTASKGETBEGINFEE : getDetailTaskConfigId();
        if (record) {
            upateTaskRecordDetail(startStep, "2");
        }
        List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
        Map<Long, Map<List<Object>, BigDecimal>> prevEnds = loadPrevEnds(costObjectIds);
        // Only a finish calculation closes the begin-fee step here and opens the main step. In a
        // normal run, startStep already equals the main step, which was opened above.
        if (record && finish) {
            upateTaskRecordDetail(startStep, "4");
            upateTaskRecordProcess(startStep, "2");
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        Map<Long, Map<Long, BigDecimal>> completions = loadCompletions(costObjectIds);
        Map<Long, CalcResultObjectInfo> infos = getObjectInfos(getSingleBatchContext());
        for (Object id : costObjectIds) {
            // Ids arrive as plain objects and are converted through their string form, so either
            // Long or String ids give the same map keys.
            Long costObjectId = Long.valueOf(String.valueOf(id));
            Map<List<Object>, BigDecimal> prev = prevEnds.getOrDefault(costObjectId, Collections.emptyMap());
            Map<Long, BigDecimal> comp = completions.getOrDefault(costObjectId, Collections.emptyMap());
            // Objects with no current result but with a previous end or a completion are still
            // calculated, so their carried-over start or completion is not lost.
            if (getSingleBatchResultManager().getCalcResults().containsKey(costObjectId) || !prev.isEmpty() || !comp.isEmpty()) {
                calc(MatCalcAction.getHeader(this, costObjectId), prev, comp, infos.get(costObjectId), finish);
            }
        }
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }

    private void calc(CalcResultHeader header, Map<List<Object>, BigDecimal> prev, Map<Long, BigDecimal> comp,
            CalcResultObjectInfo info, boolean finish) {
        // rows by key: the first row of a key carries the key's start
        Map<List<Object>, CalcResultEntryRow> keyRows = new LinkedHashMap<>();
        // Sub-element to the difftype of its first non-total row. New rows for the same
        // sub-element reuse this difftype.
        Map<Long, String> subDiffTypes = new HashMap<>();
        for (CalcResultEntryRow row : header.getEntryRows()) {
            // Total rows (calType "5") are kept out of the key map and of every sum in this class.
            if (!"5".equals(row.getCalType())) {
                keyRows.putIfAbsent(key(row.getDataType(), row.getDiffType(), row.getElement(), row.getSubElement(),
                        row.getResource(), row.getMaterial(), row.getMatVersion(), row.getAuxpty()), row);
                subDiffTypes.putIfAbsent(id(row.getSubElement()), row.getDiffType());
            }
        }
        for (Map.Entry<List<Object>, BigDecimal> p : prev.entrySet()) {
            List<Object> k = p.getKey();
            // Key positions 2 to 7 hold element, sub-element, resource, material, version and aux
            // property, as built by key. A previous key with no current row gets a new row. The
            // start is set rather than added, so each key's start equals the summed previous end
            // from loadPrevEnds.
            keyRows.computeIfAbsent(k, t -> addRow(header, (String) k.get(0), (String) k.get(1), (Long) k.get(2), (Long) k.get(3),
                    (Long) k.get(4), (Long) k.get(5), (Long) k.get(6), (Long) k.get(7))).setPdStartAmount(p.getValue());
            subDiffTypes.putIfAbsent((Long) k.get(3), (String) k.get(1));
        }
        // sub-elements completed without any row get rows in views 1 and 2 (and 3 for fees)
        Map<Long, Long> elements = null;
        for (Long subElement : comp.keySet()) {
            // A sub-element not seen in any row gets difftype "1" when the context lists it as a
            // material sub-element, otherwise "2".
            String diffType = subDiffTypes.computeIfAbsent(subElement,
                    s -> getContext().getMatSubElement().contains(s) ? "1" : "2");
            for (String view : VIEWS) {
                // View "3" never gets a new row for difftype "1". A view that already has a row of
                // the sub-element is left alone, so completion lands on existing rows.
                if (("3".equals(view) && "1".equals(diffType)) || !rows(header, view, subElement).isEmpty()) {
                    continue;
                }
                // The sub-element to element map is queried at most once per calc call, and only
                // when a row actually has to be added.
                if (elements == null) {
                    elements = MfgUnAbsorbFeeCalcAction.loadElementDetails();
                }
                // The element comes from the sub-element, or is 0 when unknown. Resource,
                // material, version and aux property are 0.
                addRow(header, view, diffType, elements.getOrDefault(subElement, 0L), subElement, 0L, 0L, 0L, 0L);
            }
        }

        // per sub-element start + current of the itemised view
        Map<Long, BigDecimal> subTotals = new LinkedHashMap<>();
        // Runs after the rows are added, so new rows count with zero amounts. Only sub-elements
        // with an itemised (view "2") row get an entry; a sub-element without one is not spread in
        // any view.
        for (CalcResultEntryRow row : header.getEntryRows()) {
            if ("2".equals(row.getDataType()) && !"5".equals(row.getCalType())) {
                subTotals.merge(id(row.getSubElement()), row.getPdStartAmount().add(row.getPdCurrAmount()), BigDecimal::add);
            }
        }
        // With no object info all quantities are zero. The object then takes the "nothing
        // completed" branch below.
        BigDecimal startQty = info == null ? BigDecimal.ZERO : info.getStartQty();
        BigDecimal planQty = info == null ? BigDecimal.ZERO : info.getPlanQty();
        BigDecimal finishQty = info == null ? BigDecimal.ZERO : info.getFinishQty();
        int scale = getContext().getCurrencyAmtScale();
        for (Map.Entry<Long, BigDecimal> sub : subTotals.entrySet()) {
            BigDecimal compAmt = comp.getOrDefault(sub.getKey(), BigDecimal.ZERO);
            BigDecimal endAmt;
            // && binds tighter than ||. The end is zero for any finish calculation, or when a
            // positive finish quantity covers start + plan. Example: start 10, plan 90, finish 100
            // gives 0.
            if (finish || finishQty.compareTo(startQty.add(planQty)) >= 0 && finishQty.signum() > 0) {
                endAmt = BigDecimal.ZERO;
            } else if (finishQty.signum() <= 0) {
                // Nothing completed, so the end takes whatever start + current of the itemised
                // view is not completed.
                endAmt = sub.getValue().subtract(compAmt);
            } else {
                // Completion divided by the finished quantity is the unit cost, times the
                // remaining quantity. Example: completion 400, start 10, plan 90, finish 40 gives
                // 400 × 60 / 40 = 600. finishQty is positive here, so the division is defined.
                endAmt = compAmt.multiply(startQty.add(planQty).subtract(finishQty)).divide(finishQty, scale, RoundingMode.HALF_UP);
            }
            // Every view gets the same completion and end, so the views sum to equal totals.
            for (String view : VIEWS) {
                spread(rows(header, view, sub.getKey()), compAmt, endAmt, scale);
            }
        }
    }

    /** The rows of the view and sub-element, total rows left out. */
    private static List<CalcResultEntryRow> rows(CalcResultHeader header, String view, Long subElement) {
        // Scans all entry rows on every call, so the cost grows with rows × sub-elements × views.
        List<CalcResultEntryRow> rows = new ArrayList<>();
        for (CalcResultEntryRow row : header.getEntryRows()) {
            if (view.equals(row.getDataType()) && subElement.equals(id(row.getSubElement())) && !"5".equals(row.getCalType())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Spreads completion and end of a sub-element over its rows of a view by start + current; the rest is the difference. */
    private static void spread(List<CalcResultEntryRow> rows, BigDecimal compAmt, BigDecimal endAmt, int scale) {
        // Each row's weight is its start + current, summed over the rows passed in.
        BigDecimal total = BigDecimal.ZERO;
        for (CalcResultEntryRow row : rows) {
            total = total.add(row.getPdStartAmount()).add(row.getPdCurrAmount());
        }
        BigDecimal compLeft = compAmt;
        BigDecimal endLeft = endAmt;
        for (int i = 0; i < rows.size(); i++) {
            CalcResultEntryRow row = rows.get(i);
            BigDecimal base = row.getPdStartAmount().add(row.getPdCurrAmount());
            BigDecimal c = compLeft;
            BigDecimal e = endLeft;
            // All rows but the last get a rounded proportional share. The last takes what is left,
            // so the shares always add up exactly to the amounts. Example: bases 30 and 70,
            // completion 50 gives 15 and 35.
            if (i < rows.size() - 1) {
                c = share(compAmt, base, total, i, scale);
                e = share(endAmt, base, total, i, scale);
            }
            compLeft = compLeft.subtract(c);
            endLeft = endLeft.subtract(e);
            row.setPdCompAmount(c);
            row.setPdEndAmount(e);
            // Difference = start + current − completion − end, per row.
            row.setDiff(base.subtract(c).subtract(e));
        }
    }

    private static BigDecimal share(BigDecimal amount, BigDecimal base, BigDecimal total, int index, int scale) {
        // When all bases are zero, the first row takes the whole amount and later shares are zero.
        // The last row then receives the remainder, which is zero when there are two or more rows.
        if (total.signum() == 0) {
            return index == 0 ? amount : BigDecimal.ZERO;
        }
        return amount.multiply(base).divide(total, scale, RoundingMode.HALF_UP);
    }

    private CalcResultEntryRow addRow(CalcResultHeader header, String dataType, String diffType, Long element, Long subElement,
            Long resource, Long material, Long matVersion, Long auxpty) {
        CalcResultEntryRow row = header.addNew();
        row.setDataType(dataType);
        row.setElement(element);
        row.setSubElement(subElement);
        row.setResource(resource);
        row.setMaterial(material);
        row.setMatVersion(matVersion);
        row.setAuxpty(auxpty);
        MatCalcAction.setKind(this, row, header.getCostObject(), diffType);
        return row;
    }

    /** End amounts of the previous period's current results by cost object and row key. */
    private Map<Long, Map<List<Object>, BigDecimal>> loadPrevEnds(List<Object> costObjectIds) {
        Map<Long, Map<List<Object>, BigDecimal>> ends = new HashMap<>();
        CostCalcArgs args = getContext().getInputArgs();
        // With no previous period (null or 0) every start stays zero.
        if (args.getPrePeriodId() == null || args.getPrePeriodId() == 0L) {
            return ends;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", costObjectIds);
        filter.and("entryentity.datatype", "in", VIEWS);
        // Rows whose previous end is zero are excluded, since they would add nothing.
        filter.and("entryentity.pdendamount", "!=", BigDecimal.ZERO);
        String select = "costobject,entryentity.datatype datatype,entryentity.difftype difftype,entryentity.element element,"
                + "entryentity.subelement subelement,entryentity.resource resource,entryentity.material material,"
                + "entryentity.matversion matversion,entryentity.auxpty auxpty,entryentity.pdendamount amount";
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("loadPrevEnds"), "sca_calcresult", select,
                filter.toArray(), null)) {
            for (Row row : ds) {
                // Rows with the same cost object and key are summed. The inner LinkedHashMap keeps
                // query order, which decides the order of rows added in calc.
                ends.computeIfAbsent(row.getLong("costobject"), t -> new LinkedHashMap<>()).merge(
                        key(row.getString("datatype"), row.getString("difftype"), row.getLong("element"), row.getLong("subelement"),
                                row.getLong("resource"), row.getLong("material"), row.getLong("matversion"), row.getLong("auxpty")),
                        row.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        return ends;
    }

    /** Standard cost of the completed output of the period by cost object and sub-element. */
    private Map<Long, Map<Long, BigDecimal>> loadCompletions(List<Object> costObjectIds) {
        CostCalcArgs args = getContext().getInputArgs();
        // The org and cost account part of the filter comes from ScaCalcHelper for the output bill
        // entity. Only audited bills (status C) booked between the period's start and end dates,
        // both inclusive, count.
        QFilter filter = ScaCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("entrycost.costaccount", "=", args.getCostAccountId());
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.costobject", "in", costObjectIds);
        Map<Long, Map<Long, BigDecimal>> completions = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("loadCompletions"), "cad_factnedoutputbill",
                "entryentity.costobject costobject,entrycost.subelement subelement,entrycost.amount amount", filter.toArray(), null)) {
            for (Row row : ds) {
                // Null amounts are skipped. A null sub-element is grouped under 0.
                if (row.getBigDecimal("amount") != null) {
                    completions.computeIfAbsent(row.getLong("costobject"), t -> new LinkedHashMap<>())
                            .merge(id(row.getLong("subelement")), row.getBigDecimal("amount"), BigDecimal::add);
                }
            }
        }
        return completions;
    }

    static Long id(Long id) {
        // Maps null to 0 so that keys from queries and from result rows compare equal.
        return id == null ? 0L : id;
    }

    /** Row key: view, difftype, then element, sub-element, resource, material, version, aux property (null as 0). */
    static List<Object> key(String dataType, String diffType, Long... ids) {
        // Builds a List so keys compare by value (List.equals) and can serve as map keys. The
        // order of ids must match everywhere keys are built.
        List<Object> parts = new ArrayList<>(ids.length + 2);
        parts.add(dataType);
        parts.add(diffType);
        for (Long id : ids) {
            parts.add(id(id));
        }
        return parts;
    }

    /** The batch's cost object infos by cost object (main, joint and by-products alike). */
    static Map<Long, CalcResultObjectInfo> getObjectInfos(SingleBatchContext ctx) {
        return getObjectInfos(ctx.getObjectInfosMap());
    }

    static Map<Long, CalcResultObjectInfo> getObjectInfos(Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
        // Flattens the grouped infos into one map. When a cost object appears in several groups,
        // the last group wins, and a null map gives an empty result.
        Map<Long, CalcResultObjectInfo> infos = new HashMap<>();
        if (objectInfosMap != null) {
            for (Map<Long, CalcResultObjectInfo> group : objectInfosMap.values()) {
                infos.putAll(group);
            }
        }
        return infos;
    }
}
