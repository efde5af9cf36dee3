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
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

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
 * The amounts the result row has no field for are kept in the batch's main/side completion map (see val).
 */
class MatFinalCalcAction extends AbstractSingleBatchAction {

    private static final String[] VIEWS = {"1", "2", "3"};

    @Override
    public Long getDetailTaskConfigId() {
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKTOTALFINISHFEE : TaskHelper.PDENDENTRY_MFGALLOC_TASKID;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency();
        boolean finish = getContext().isFinishCalc();
        Long startStep = finish ? FinshCalcCheck.CALCTASKGETBEGINFEE : getDetailTaskConfigId();
        if (record) {
            upateTaskRecordDetail(startStep, "2");
        }
        List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
        Map<Long, Map<List<Object>, BigDecimal>> prevEnds = loadPrevEnds(costObjectIds);
        if (record && finish) {
            upateTaskRecordDetail(startStep, "4");
            upateTaskRecordProcess(startStep, "2");
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        Map<Long, Map<Long, BigDecimal>> completions = loadCompletions(costObjectIds);
        Map<Long, CalcResultObjectInfo> infos = getObjectInfos(getSingleBatchContext());
        for (Object id : costObjectIds) {
            Long costObjectId = Long.valueOf(String.valueOf(id));
            Map<List<Object>, BigDecimal> prev = prevEnds.getOrDefault(costObjectId, Collections.emptyMap());
            Map<Long, BigDecimal> comp = completions.getOrDefault(costObjectId, Collections.emptyMap());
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
        // rows by key: the first row of a key carries the key's start, completion, end and difference
        Map<List<Object>, CalcResultEntryRow> keyRows = new LinkedHashMap<>();
        Map<List<Object>, BigDecimal> currs = new HashMap<>();
        Map<Long, String> subDiffTypes = new HashMap<>();
        for (CalcResultEntryRow row : header.getEntryRows()) {
            if (!"5".equals(row.getCalType())) {
                List<Object> key = key(row.getDataType(), row.getDiffType(), row.getElement(), row.getSubElement(),
                        row.getResource(), row.getMaterial(), row.getMatVersion(), row.getAuxpty());
                keyRows.putIfAbsent(key, row);
                currs.merge(key, row.getPdCurrAmount(), BigDecimal::add);
                subDiffTypes.putIfAbsent(id(row.getSubElement()), row.getDiffType());
            }
        }
        for (List<Object> p : prev.keySet()) {
            if (!keyRows.containsKey(p)) {
                keyRows.put(p, addRow(header, (String) p.get(0), (String) p.get(1), (Long) p.get(2), (Long) p.get(3), (Long) p.get(4),
                        (Long) p.get(5), (Long) p.get(6), (Long) p.get(7)));
                subDiffTypes.putIfAbsent((Long) p.get(3), (String) p.get(1));
            }
        }
        // sub-elements completed without any row get rows in views 1 and 2 (and 3 for fees)
        Map<Long, Long> elements = null;
        for (Long subElement : comp.keySet()) {
            String diffType = subDiffTypes.computeIfAbsent(subElement,
                    s -> getContext().getMatSubElement().contains(s) ? "1" : "2");
            for (String view : VIEWS) {
                if (("3".equals(view) && "1".equals(diffType)) || hasSubElement(keyRows, view, subElement)) {
                    continue;
                }
                if (elements == null) {
                    elements = MfgUnAbsorbFeeCalcAction.loadElementDetails();
                }
                Long element = elements.getOrDefault(subElement, 0L);
                keyRows.put(key(view, diffType, element, subElement, 0L, 0L, 0L, 0L),
                        addRow(header, view, diffType, element, subElement, 0L, 0L, 0L, 0L));
            }
        }

        // per sub-element totals of the itemised view
        Map<Long, BigDecimal[]> subTotals = new LinkedHashMap<>();
        for (Map.Entry<List<Object>, CalcResultEntryRow> entry : keyRows.entrySet()) {
            if ("2".equals(entry.getKey().get(0))) {
                BigDecimal[] t = subTotals.computeIfAbsent((Long) entry.getKey().get(3), s -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                t[0] = t[0].add(prev.getOrDefault(entry.getKey(), BigDecimal.ZERO));
                t[1] = t[1].add(currs.getOrDefault(entry.getKey(), BigDecimal.ZERO));
            }
        }
        BigDecimal startQty = info == null ? BigDecimal.ZERO : info.getStartQty();
        BigDecimal planQty = info == null ? BigDecimal.ZERO : info.getPlanQty();
        BigDecimal finishQty = info == null ? BigDecimal.ZERO : info.getFinishQty();
        int scale = getContext().getCurrencyAmtScale();
        for (Map.Entry<Long, BigDecimal[]> sub : subTotals.entrySet()) {
            BigDecimal compAmt = comp.getOrDefault(sub.getKey(), BigDecimal.ZERO);
            BigDecimal endAmt;
            if (finish || finishQty.compareTo(startQty.add(planQty)) >= 0 && finishQty.signum() > 0) {
                endAmt = BigDecimal.ZERO;
            } else if (finishQty.signum() <= 0) {
                endAmt = sub.getValue()[0].add(sub.getValue()[1]).subtract(compAmt);
            } else {
                endAmt = compAmt.multiply(startQty.add(planQty).subtract(finishQty)).divide(finishQty, scale, RoundingMode.HALF_UP);
            }
            for (String view : VIEWS) {
                spread(keyRows, prev, currs, view, sub.getKey(), compAmt, endAmt, scale);
            }
        }
    }

    /** Spreads completion and end of a sub-element over its rows of the view by start + current. */
    private void spread(Map<List<Object>, CalcResultEntryRow> keyRows, Map<List<Object>, BigDecimal> prev,
            Map<List<Object>, BigDecimal> currs, String view, Long subElement, BigDecimal compAmt, BigDecimal endAmt, int scale) {
        List<List<Object>> keys = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (List<Object> key : keyRows.keySet()) {
            if (view.equals(key.get(0)) && subElement.equals(key.get(3))) {
                keys.add(key);
                total = total.add(prev.getOrDefault(key, BigDecimal.ZERO)).add(currs.getOrDefault(key, BigDecimal.ZERO));
            }
        }
        BigDecimal compLeft = compAmt;
        BigDecimal endLeft = endAmt;
        for (int i = 0; i < keys.size(); i++) {
            List<Object> key = keys.get(i);
            BigDecimal start = prev.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal base = start.add(currs.getOrDefault(key, BigDecimal.ZERO));
            BigDecimal c = compLeft;
            BigDecimal e = endLeft;
            if (i < keys.size() - 1) {
                c = share(compAmt, base, total, i, scale);
                e = share(endAmt, base, total, i, scale);
            }
            compLeft = compLeft.subtract(c);
            endLeft = endLeft.subtract(e);
            CalcResultEntryRow row = keyRows.get(key);
            val(getSingleBatchContext(), row, "start").setPdCurrAmount(start);
            val(getSingleBatchContext(), row, "comp").setPdCurrAmount(c);
            val(getSingleBatchContext(), row, "end").setPdCurrAmount(e);
            val(getSingleBatchContext(), row, "diff").setPdCurrAmount(base.subtract(c).subtract(e));
        }
    }

    private static BigDecimal share(BigDecimal amount, BigDecimal base, BigDecimal total, int index, int scale) {
        if (total.signum() == 0) {
            return index == 0 ? amount : BigDecimal.ZERO;
        }
        return amount.multiply(base).divide(total, scale, RoundingMode.HALF_UP);
    }

    private static boolean hasSubElement(Map<List<Object>, CalcResultEntryRow> keyRows, String view, Long subElement) {
        for (List<Object> key : keyRows.keySet()) {
            if (view.equals(key.get(0)) && subElement.equals(key.get(3))) {
                return true;
            }
        }
        return false;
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
        if (args.getPrePeriodId() == null || args.getPrePeriodId() == 0L) {
            return ends;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", costObjectIds);
        filter.and("entryentity.datatype", "in", VIEWS);
        filter.and("entryentity.pdendamount", "!=", BigDecimal.ZERO);
        String select = "costobject,entryentity.datatype datatype,entryentity.difftype difftype,entryentity.element element,"
                + "entryentity.subelement subelement,entryentity.resource resource,entryentity.material material,"
                + "entryentity.matversion matversion,entryentity.auxpty auxpty,entryentity.pdendamount amount";
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("loadPrevEnds"), "sca_calcresult", select,
                filter.toArray(), null)) {
            for (Row row : ds) {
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
                if (row.getBigDecimal("amount") != null) {
                    completions.computeIfAbsent(row.getLong("costobject"), t -> new LinkedHashMap<>())
                            .merge(id(row.getLong("subelement")), row.getBigDecimal("amount"), BigDecimal::add);
                }
            }
        }
        return completions;
    }

    static Long id(Long id) {
        return id == null ? 0L : id;
    }

    /** Row key: view, difftype, then element, sub-element, resource, material, version, aux property (null as 0). */
    static List<Object> key(String dataType, String diffType, Long... ids) {
        List<Object> parts = new ArrayList<>(ids.length + 2);
        parts.add(dataType);
        parts.add(diffType);
        for (Long id : ids) {
            parts.add(id(id));
        }
        return parts;
    }

    /**
     * Holder of a value of the row the row has no field for, kept in the batch's main/side completion
     * map under (entry id, kind): kind "start", "comp", "end", "diff" (amount in pdCurrAmount) and
     * "curr" (quantity put in, in totalQty); on the total row also "startqty", "compqty", "endqty".
     */
    static CalcResultEntryRow val(SingleBatchContext ctx, CalcResultEntryRow row, String kind) {
        return ctx.getMainSideCompletionMap().computeIfAbsent(new MatFinalGroupKey(row.getEntryId(), kind),
                k -> new CalcResultEntryRow());
    }

    /** The amount of the kind, 0 when not set. */
    static BigDecimal amount(SingleBatchContext ctx, CalcResultEntryRow row, String kind) {
        CalcResultEntryRow holder = ctx.getMainSideCompletionMap().get(new MatFinalGroupKey(row.getEntryId(), kind));
        return holder == null ? BigDecimal.ZERO : holder.getPdCurrAmount();
    }

    /** The quantity of the kind, 0 when not set. */
    static BigDecimal qty(SingleBatchContext ctx, CalcResultEntryRow row, String kind) {
        CalcResultEntryRow holder = ctx.getMainSideCompletionMap().get(new MatFinalGroupKey(row.getEntryId(), kind));
        return holder == null || holder.getTotalQty() == null ? BigDecimal.ZERO : holder.getTotalQty();
    }

    static void addQty(SingleBatchContext ctx, CalcResultEntryRow row, String kind, BigDecimal qty) {
        if (qty != null) {
            val(ctx, row, kind).setTotalQty(qty(ctx, row, kind).add(qty));
        }
    }

    /** The batch's cost object infos by cost object (main, joint and by-products alike). */
    static Map<Long, CalcResultObjectInfo> getObjectInfos(SingleBatchContext ctx) {
        return getObjectInfos(ctx.getObjectInfosMap());
    }

    static Map<Long, CalcResultObjectInfo> getObjectInfos(Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
        Map<Long, CalcResultObjectInfo> infos = new HashMap<>();
        if (objectInfosMap != null) {
            for (Map<Long, CalcResultObjectInfo> group : objectInfosMap.values()) {
                infos.putAll(group);
            }
        }
        return infos;
    }
}
