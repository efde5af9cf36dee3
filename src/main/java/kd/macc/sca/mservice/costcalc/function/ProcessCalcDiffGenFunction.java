/*
 * Spreads the fee difference amounts of one main cost object group across the fact rows of the
 * same process, as an algox group-reduce step that emits rows with the input structure. reduce
 * splits incoming rows into fee rows, keyed by process entry, and fact rows, keyed by source bill
 * entry. It assigns fact rows that lack a process entry to a process through ProcessCalcHelper and
 * the main cost object's process structure, then hands both sets to factFeeAlloc. factFeeAlloc
 * weights each process's fact rows through getFactRowsWeight, which uses grade weights from
 * gradeWeightCalc when it can resolve them. Every fee row is then copied once per fact row with
 * its share of the amount, and the rounding remainder goes onto the largest share. Fee rows that
 * find no fact rows are emitted with their fact fields cleared.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

public class ProcessCalcDiffGenFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Process structure per main cost object id; its list order decides the fallback process in
     * factFeeAlloc, which searches it from the last entry backwards.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    private ProcessInCalcParam processCalcParam = null;
    /**
     * Name of the amount column that is split; it is read from and written to every fee row and
     * its copies.
     */
    private String amtField = "";
    /**
     * Maps a grade group id to a field name that, with a "fact" prefix, names the column whose
     * value selects a grade weight.
     */
    private Map<Long,String> groupFieldMap = null;
    /**
     * Grade weights keyed as "group@value"; grade weighting needs both this and groupFieldMap, so
     * the three-argument constructor always uses plain quantity weights.
     */
    private Map<String,BigDecimal> groupWeightMap = null;
    
    public ProcessCalcDiffGenFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, ProcessInCalcParam processCalcParam,String field) {
        super();
        this.cbProcessinfo = cbProcessinfo;
        this.processCalcParam = processCalcParam;
        this.amtField = field;
    }
    public ProcessCalcDiffGenFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, ProcessInCalcParam processCalcParam,String field,
            Map<Long,String> groupFieldMap,Map<String,BigDecimal> groupWeightMap) {
        super();
        this.cbProcessinfo = cbProcessinfo;
        this.processCalcParam = processCalcParam;
        this.amtField = field;
        this.groupFieldMap = groupFieldMap;
        this.groupWeightMap = groupWeightMap;
    }

    @Override
    public RowMeta getResultRowMeta() {//输出行结构与输入一致
        return sourceRowMeta;
    }

    @Override
    public void reduce(final Iterable<RowX> iterable, final Collector collector) {
        Map<Long, Map<String, RowX>> feeRowMap = new HashMap<>(10);//费用分配
        Map<Long, RowX> factRowMap = new HashMap<>(10);//收入
        Long mainCostobjectId = 0L;
        // The difftype column is optional in the input; when it is absent, every fee row uses an
        // empty difftype in its key.
        int difftypeIndex = this.sourceRowMeta.getFieldIndex("difftype", false);
        for (RowX row : iterable) {
            // The main cost object is read from the rows only while it is still empty, so the
            // first non-empty value is used for the whole group.
            if (CadEmptyUtils.isEmpty(mainCostobjectId)) {
                mainCostobjectId = row.getLong(this.sourceRowMeta.getFieldIndex("maincostobject"));
            }
            Long processentryid = row.getLong(this.sourceRowMeta.getFieldIndex("processentryid"));
            String difftype = "";
            if (difftypeIndex >= 0) {
                difftype = row.getString(this.sourceRowMeta.getFieldIndex("difftype"));
            }
            Long subelement = row.getLong(this.sourceRowMeta.getFieldIndex("subelement"));
            if (!CadEmptyUtils.isEmpty(subelement)) {
                // A row with a subelement is a fee row; for a repeated process/difftype/subelement
                // combination only the first row seen is kept.
                feeRowMap.computeIfAbsent(processentryid, t -> new HashMap<>(10))
                    .putIfAbsent(String.format("%s@%s@%s", processentryid, difftype, subelement), row);
            }
            Long sourcebillentry = row.getLong(this.sourceRowMeta.getFieldIndex("sourcebillentry"));
            // A row with a source bill entry is a fact row, deduplicated on that entry, and the
            // same row can also be a fee row.
            if (!CadEmptyUtils.isEmpty(sourcebillentry)) {
                factRowMap.putIfAbsent(sourcebillentry, row);
            }
        }
        // Without fee rows, or without a process structure for the main cost object, the group
        // emits nothing.
        if (feeRowMap.isEmpty()) {
            return;
        }
        List<ProcessStructInfo> pcInfos = this.cbProcessinfo.get(mainCostobjectId);
        if (pcInfos == null) {
            return;
        }
        Map<Long, List<RowX>> pcFactRowsMap = new HashMap<>(10);
        for (RowX row : factRowMap.values()) {
            Long factpcentryid = row.getLong(this.sourceRowMeta.getFieldIndex("factpcentryid"));
            Long factcostcenter = row.getLong(this.sourceRowMeta.getFieldIndex("factcostcenter"));
            Long processentryid = row.getLong(this.sourceRowMeta.getFieldIndex("processentryid"));
            // A fact row with no process entry is placed by matching its cost center and process
            // entry against the structure. Rows with no match are dropped; matched rows get the
            // process entry and cost center written back.
            if (CadEmptyUtils.isEmpty(processentryid)) {
                ProcessStructInfo info = ProcessCalcHelper.matchProcessInfo(factcostcenter, factpcentryid, pcInfos, false);
                if (info == null) {
                    continue;
                }
                row.set(this.sourceRowMeta.getFieldIndex("processentryid"), info.getProcessentryid());
                row.set(this.sourceRowMeta.getFieldIndex("costcenter"), info.getCostcenterId());
                processentryid = info.getProcessentryid();
            }
            pcFactRowsMap.computeIfAbsent(processentryid, (t) -> new ArrayList<>(10)).add(row);
        }
        List<RowX> colRows = factFeeAlloc(feeRowMap, pcFactRowsMap, pcInfos);
        for (RowX row : colRows) {
            collector.collect(row);
        }

    }

    private List<RowX> factFeeAlloc(Map<Long, Map<String, RowX>> feeRowMap,
                                    Map<Long, List<RowX>> pcFactRowsMap,
                                    List<ProcessStructInfo> pcInfos) {
        // Each process's fact rows get their own weight map, and the weights of one process add up
        // to about 1.
        Map<Long, Map<RowX, BigDecimal>> factRowWeightMap = new HashMap<>(10);
        for (Map.Entry<Long, List<RowX>> entry : pcFactRowsMap.entrySet()) {
            factRowWeightMap.put(entry.getKey(), this.getFactRowsWeight(entry.getValue()));
        }
        List<RowX> colRows = new ArrayList<>(10);
        // With no fact rows at all, every fee row is emitted unallocated.
        if (factRowWeightMap.isEmpty()) {
            for (Map.Entry<Long, Map<String, RowX>> entry : feeRowMap.entrySet()) {
                this.addNotAllocDiff(colRows, entry.getValue().values());
            }
            return colRows;
        }
        for (Map.Entry<Long, Map<String, RowX>> entry : feeRowMap.entrySet()) {
            Map<RowX, BigDecimal> rowWeightMap = factRowWeightMap.get(entry.getKey());
            // A process that has fee rows but no fact rows borrows the weights of the last process
            // in the structure that does have fact rows; if none has any, its fee rows are emitted
            // unallocated.
            if (rowWeightMap == null) {
                for (int i = pcInfos.size() - 1; i >= 0; i--) {
                    ProcessStructInfo info = pcInfos.get(i);
                    rowWeightMap = factRowWeightMap.get(info.getProcessentryid());
                    if (rowWeightMap != null) {
                        break;
                    }
                }
            }
            if (rowWeightMap == null) {
                this.addNotAllocDiff(colRows, entry.getValue().values());
                continue;
            }

            for (RowX row : entry.getValue().values()) {
                BigDecimal stockdiffamt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex(this.amtField));
                BigDecimal diff = stockdiffamt;
                RowX maxRow = null;
                for (Map.Entry<RowX, BigDecimal> factEntry : rowWeightMap.entrySet()) {
                    // Each share is weight times amount, rounded half-up to the amount precision;
                    // 100.00 across three weights of 0.3333333333 at precision 2 gives 33.33 each,
                    // leaving 0.01.
                    BigDecimal allocAmt = factEntry.getValue().multiply(stockdiffamt).setScale(this.processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
                    diff = diff.subtract(allocAmt);

                    // Each copy takes the fact row's bill number, entry number, source bill entry
                    // and quantity, so one fee row becomes as many rows as the process has fact
                    // rows.
                    RowX newRow = row.copy();
                    newRow.set(this.sourceRowMeta.getFieldIndex("factbillno"), factEntry.getKey().get(this.sourceRowMeta.getFieldIndex("factbillno")));
                    newRow.set(this.sourceRowMeta.getFieldIndex("factentryno"), factEntry.getKey().get(this.sourceRowMeta.getFieldIndex("factentryno")));
                    newRow.set(this.sourceRowMeta.getFieldIndex("sourcebillentry"), factEntry.getKey().getLong(this.sourceRowMeta.getFieldIndex("sourcebillentry")));
                    newRow.set(this.sourceRowMeta.getFieldIndex("factqty"), factEntry.getKey().getBigDecimal(this.sourceRowMeta.getFieldIndex("factqty")));
                    newRow.set(this.sourceRowMeta.getFieldIndex(this.amtField), allocAmt);
                    // Only a strictly larger share replaces maxRow, so among equal shares the
                    // first one visited receives the remainder.
                    if (maxRow == null || maxRow.getBigDecimal(this.sourceRowMeta.getFieldIndex(this.amtField)).compareTo(allocAmt) < 0) {
                        maxRow = newRow;
                    }
                    colRows.add(newRow);
                }
                // Adding the remainder to the largest share keeps the copies summing to the
                // original amount; in the example above, one row becomes 33.34.
                if (maxRow != null && diff.compareTo(BigDecimal.ZERO) != 0) {
                    maxRow.set(this.sourceRowMeta.getFieldIndex(this.amtField), maxRow.getBigDecimal(this.sourceRowMeta.getFieldIndex(this.amtField)).add(diff));
                }
            }
        }
        return colRows;
    }

    /**
     * Emits the original rows themselves, not copies, with source bill entry set to 0 and fact
     * quantity set to zero, so they carry no link to a fact row.
     */
    private void addNotAllocDiff(List<RowX> colRows, Collection<RowX> rows) {
        for (RowX row : rows) {
            row.set(this.sourceRowMeta.getFieldIndex("sourcebillentry"), 0L);
            row.set(this.sourceRowMeta.getFieldIndex("factqty"), BigDecimal.ZERO);
            colRows.add(row);
        }
    }

    private Map<RowX, BigDecimal> getFactRowsWeight(List<RowX> rows) {
        Map<RowX, BigDecimal> rowWeightMap = new HashMap<>(10);
        // A single fact row takes the whole amount with weight 1, and no grade or quantity
        // calculation is done.
        if (rows.size() == 1) {
            rowWeightMap.put(rows.get(0), BigDecimal.ONE);
            return rowWeightMap;
        }
        // Grade weights are used when gradeWeightCalc resolves one for every row; otherwise plain
        // quantities decide the weights.
        boolean gradeWeightCalc = this.gradeWeightCalc(rowWeightMap, rows);
        if (gradeWeightCalc)
            return rowWeightMap;
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxQty = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal factqty = ProcessCalcHelper.getBigDecimalVal(row, this.sourceRowMeta, "factqty");
            totalQty = totalQty.add(factqty);
            if (factqty.abs().compareTo(maxQty) < 0) {
                maxQty = factqty.abs();
            }
        }
        // When the quantities sum to zero, every row gets an equal weight of 1/n at 10 decimals,
        // for example 0.3333333333 each for three rows.
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            totalQty = maxQty;
        }
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            for (RowX row : rows) {
                rowWeightMap.put(row, radio);
            }
            return rowWeightMap;
        }
        // Otherwise each weight is the row's quantity over the total at 10 decimals, half-up;
        // quantities 2 and 6 give 0.25 and 0.75.
        for (RowX row : rows) {
            BigDecimal factqty = ProcessCalcHelper.getBigDecimalVal(row, this.sourceRowMeta, "factqty");
            rowWeightMap.put(row, factqty.divide(totalQty, 10, RoundingMode.HALF_UP));
        }
        return rowWeightMap;
    }
    
    private boolean gradeWeightCalc(Map<RowX, BigDecimal> rowWeightMap, List<RowX> rows) {
        // Returns false without touching the map whenever a prerequisite is missing, which makes
        // the caller fall back to quantity weights.
        if (this.groupFieldMap == null || this.groupWeightMap==null)
            return false;
        int factgradeprodgroupIndex = this.sourceRowMeta.getFieldIndex("factgradeprodgroup", false);
        if (factgradeprodgroupIndex < 0) {
            return false;
        }
        // The grade group is read from the first row only and applied to all rows of this process.
        Long factgradeprodgroup = rows.get(0).getLong(this.sourceRowMeta.getFieldIndex("factgradeprodgroup"));
        if(CadEmptyUtils.isEmpty(factgradeprodgroup))
            return false;
        String srcField = this.groupFieldMap.get(factgradeprodgroup);
        // The value column is the mapped field name with a "fact" prefix; if no such column
        // exists, grade weighting is skipped.
        int srcFieldIndex = this.sourceRowMeta.getFieldIndex("fact"+srcField, false);
        if (srcFieldIndex < 0) {
            return false;
        }
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxQty = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal factqty = ProcessCalcHelper.getBigDecimalVal(row, this.sourceRowMeta, "factqty");
            String srcVal = row.getString(srcFieldIndex);
            BigDecimal weight = this.groupWeightMap.get(String.format("%s@%s",factgradeprodgroup,srcVal));
            // A single missing "group@value" weight abandons grade weighting for the whole
            // process, and nothing has been written to the map at this point.
            if(weight == null) 
                return false;
            // Weighted quantities are summed at 10 decimals; quantities 10 and 10 with weights 1
            // and 0.5 give 10 and 5, a total of 15.
            totalQty = totalQty.add(factqty.multiply(weight).setScale(10, RoundingMode.HALF_UP));
            if (factqty.abs().compareTo(maxQty) < 0) {
                maxQty = factqty.abs();
            }
        }
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            totalQty = maxQty;
        }
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            for (RowX row : rows) {
                rowWeightMap.put(row, radio);
            }
            return true;
        }
        // Each row's weight is its weighted quantity over that total, so the example yields
        // 0.6666666667 and 0.3333333333.
        for (RowX row : rows) {
            BigDecimal factqty = ProcessCalcHelper.getBigDecimalVal(row, this.sourceRowMeta, "factqty");
            String srcVal = row.getString(srcFieldIndex);
            BigDecimal weight = this.groupWeightMap.get(String.format("%s@%s",factgradeprodgroup,srcVal));
            factqty = factqty.multiply(weight).setScale(10, RoundingMode.HALF_UP);
            rowWeightMap.put(row, factqty.divide(totalQty, 10, RoundingMode.HALF_UP));
        }
        return true;
    }
}
