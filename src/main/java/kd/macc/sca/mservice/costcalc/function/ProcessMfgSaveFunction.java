/*
 * Writes cost-calculation detail and summary rows for each group of input rows into
 * t_sca_pcmunabsorbentry; no rows are passed on to the collector. reduce takes the group's main
 * cost object from the first row and looks up its calc result id, which becomes fid for every
 * inserted row. Each row with a nonzero amount becomes a type "1" detail row, and its amounts are
 * added to running totals per cost object and process entry. After all rows are read, the process
 * structure of the main cost object yields type "5" rows for joint products and the main product,
 * which carry those totals. All rows of the group then go to the database in one batch.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

public class ProcessMfgSaveFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    /**
     * There are twenty-two placeholders, one per column. Every parameter array built in reduce
     * must keep this order, where quantity and amount columns alternate from fpcmstartqty onward.
     */
    private static final String INSERT_SQL1 = "insert into t_sca_pcmunabsorbentry(fid,fentryid,fpcmtype,fpcmrelacostobjectid,"
            + "fpcmcostcenterid,fpcmprocessentryid,fpcmelementid,fpcmsubelementid,fpcmstartqty,fpcmstartamt,"
            + "fpcmcurrqty,fpcmcurramt,fpcmcarryqty,fpcmcarryamt,fpcmcomqty,fpcmcomamt,fpcmstockqty,fpcmstockamt,"
            + "fpcmendqty,fpcmendamt,fpcmsumqty,fpcmsumamt) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * These are the seven amount columns of a source row. isAllZero tests exactly these, and the
     * seven running-total slots follow the same order.
     */
    private static final String[] amtFields = {"startamt", "curramt", "carryamt", "comamt", "stockamt",
            "endamt", "sumamt"};

    /**
     * Process structure for each main cost object, read only after every row of a group has been
     * totalled.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    /**
     * Maps a main cost object to the calc result id used as fid. A group whose main cost object is
     * absent inserts nothing.
     */
    private Map<Long, Long> cbCalcresultIdMap = null;
    private ProcessInCalcParam processCalcParam = null;

    public ProcessMfgSaveFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, Map<Long, Long> cbCalcresultIdMap, ProcessInCalcParam processCalcParam) {
        this.cbProcessinfo = cbProcessinfo;
        this.cbCalcresultIdMap = cbCalcresultIdMap;
        this.processCalcParam = processCalcParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output meta simply echoes the input, because reduce writes to the database and
        // collects no rows.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<Object[]> paramList = new ArrayList<>(10);
        Long resultId = 0L;
        Long maincostobject = 0L;
        Map<String, BigDecimal[]> cbTotalAmtMap = new HashMap<>(10);
        for (RowX row : iterable) {
            // resultId starts at 0L, so the lookup runs on the first row. Later rows reuse that
            // main cost object and result id, which assumes the whole group shares one
            // maincostobject.
            if (CadEmptyUtils.isEmpty(resultId)) {
                maincostobject = row.getLong(sourceRowMeta.getFieldIndex("maincostobject"));
                resultId = cbCalcresultIdMap.get(maincostobject);
                if (CadEmptyUtils.isEmpty(resultId)) {
                    // Without a calc result nothing is written for the whole group, not even the
                    // summary rows.
                    return;
                }
            }
            if (isAllZero(row)) {
                continue;
            }
            // 成品明细
            Long costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
            Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
            // Detail row of type "1". Its quantity columns are zero, and its sum amount is curramt
            // plus sumamt; for example, 30 and 70 store 100.
            paramList
                .add(new Object[] {resultId, ID.genLongId(), "1",
                    row.getLong(sourceRowMeta.getFieldIndex("costobject")),
                    row.getLong(sourceRowMeta.getFieldIndex("costcenter")),
                    row.getLong(sourceRowMeta.getFieldIndex("processentryid")),
                    row.getLong(sourceRowMeta.getFieldIndex("element")),
                    row.getLong(sourceRowMeta.getFieldIndex("subelement")), BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("startamt")),
                    BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("curramt")),
                    BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("carryamt")),
                    BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("comamt")),
                    BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("stockamt")),
                    BigDecimal.ZERO,
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("endamt")),
                    BigDecimal.ZERO, ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "curramt")
                        .add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "sumamt")) });
            // Totals are keyed "costobject@processentryid", for example "101@202", with one slot
            // per amount column.
            BigDecimal[] cbAmountArr = cbTotalAmtMap.computeIfAbsent(String.format("%s@%s", costobjectId, processentryid), t -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            // The totals are fed from the array just built rather than from the row, so the sum
            // slot holds curramt plus sumamt and not the raw sumamt.
            this.addTotalAmt(cbAmountArr, paramList.get(paramList.size() - 1));
        }
        // Summary rows come after the loop so they see complete totals for every detail row of the
        // group.
        List<ProcessStructInfo> prossInfos = cbProcessinfo.get(maincostobject);
        if (!prossInfos.isEmpty()) {
            for (ProcessStructInfo info : prossInfos) {
                // 联产品
                if (!info.getCostobjectQty().isEmpty()) {
                    for (Map.Entry<Long, BigDecimal[]> entry : info.getCostobjectQty().entrySet()) {
                        // The main cost object is skipped here because it gets its own row below,
                        // with quantities taken from info.
                        if (!entry.getKey().equals(maincostobject)) {
                            String key = String.format("%s@%s", entry.getKey(), info.getProcessentryid());
                            BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
                            // Joint-product summary row with element and subelement 0L. Its
                            // completed and stocked quantities come from the entry's value array
                            // slots 0 and 1, and the other quantities are zero.
                            paramList.add(new Object[] {resultId, ID.genLongId(), "5",
                                entry.getKey(), info.getCostcenterId(), info.getProcessentryid(), 0L, 0L, BigDecimal.ZERO,
                                getCbAmountArr(cbAmountArr, 0), BigDecimal.ZERO,
                                getCbAmountArr(cbAmountArr, 1), BigDecimal.ZERO,
                                getCbAmountArr(cbAmountArr, 2), entry.getValue()[0],
                                getCbAmountArr(cbAmountArr, 3), entry.getValue()[1],
                                getCbAmountArr(cbAmountArr, 4), BigDecimal.ZERO,
                                getCbAmountArr(cbAmountArr, 5), BigDecimal.ZERO,
                                getCbAmountArr(cbAmountArr, 6)});
                        }
                    }
                }
                // 成品
                String key = String.format("%s@%s", maincostobject, info.getProcessentryid());
                BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
                // Main-product summary row. The end quantity depends on the finishCalc flag, and
                // the sum quantity is sumqty plus currQty, matching how the sum amount was built.
                paramList.add(new Object[] {resultId, ID.genLongId(), "5", maincostobject,
                    info.getCostcenterId(), info.getProcessentryid(), 0L, 0L, info.getStartqty(),
                    getCbAmountArr(cbAmountArr, 0), info.getCurrQty(),
                    getCbAmountArr(cbAmountArr, 1), BigDecimal.ZERO,
                    getCbAmountArr(cbAmountArr, 2), info.getQualifyqty(),
                    getCbAmountArr(cbAmountArr, 3), info.getFactQty(),
                    getCbAmountArr(cbAmountArr, 4), info.getEndqty(processCalcParam.isFinishCalc()),
                    getCbAmountArr(cbAmountArr, 5), info.getSumqty().add(info.getCurrQty()),
                    getCbAmountArr(cbAmountArr, 6)});
            }
        }
        // Every row of the group is inserted in one batch, scoped by the org and period of the
        // calc parameter.
        ProcessCalcHelper.executeBatch(INSERT_SQL1, paramList, processCalcParam.getOrgId(), processCalcParam.getPeriodId());
    }

    private BigDecimal getCbAmountArr(BigDecimal[] cbAmountArr, int index) {

        // A missing array means no nonzero detail row matched that cost object and process entry,
        // so the summary amount is zero.
        if (cbAmountArr == null) {
            return BigDecimal.ZERO;
        }
        return cbAmountArr[index];
    }

    private void addTotalAmt(BigDecimal[] cbAmountArr, Object[] paramArr) {
        int j = 0;
        // With the 22-element array this steps i through 9, 11, 13 … 21, the seven amount
        // positions, while j runs 0 to 6 over the total slots.
        for (int i = paramArr.length - 13; i < paramArr.length; i += 2) {
            // A null amount adds nothing instead of failing.
            cbAmountArr[j] = cbAmountArr[j].add(BigDecimalUtils.getBigDecimalOrZero((BigDecimal) paramArr[i]));
            j++;
        }
    }

    private boolean isAllZero(RowX row) {
        for (String field : amtFields) {
            BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
            // A null counts as zero. compareTo is used so that a value such as 0.00 also counts as
            // zero.
            if (val != null && val.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }
}
