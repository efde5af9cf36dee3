/*
 * For each group, any row whose factamt is present and differs from stockamt has stockamt replaced
 * by factamt. If at least one row changed, ProcessCalcHelper.tailDiff is run over the whole group
 * on stockamt, at the amount precision from the calculation parameter. All rows are then emitted
 * in input order with the input layout.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.dto.ProcessInCalcParam;

/**
 * @desc:事实表工序尾差调整
 */
public class ProcessCalcFactTailDiffFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies only the amount precision passed to tail-difference adjustment.
     */
    private ProcessInCalcParam processCalcParam = null;

    public ProcessCalcFactTailDiffFunction(ProcessInCalcParam processCalcParam) {
        this.processCalcParam = processCalcParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Rows are buffered because the tail-difference step needs the full group before any row
        // is emitted.
        List<RowX> rows = new ArrayList<>();
        boolean tailDiff = false;
        for (RowX row : iterable) {
            BigDecimal stockamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockamt");
            BigDecimal factamt = row.getBigDecimal(sourceRowMeta.getFieldIndex("factamt"));
            // A null factamt leaves stockamt as it is; compareTo treats 1.0 and 1.00 as equal, so
            // scale alone does not trigger adjustment.
            if (factamt != null && stockamt.compareTo(factamt) != 0) {
                tailDiff = true;
                row.set(sourceRowMeta.getFieldIndex("stockamt"), factamt);
            }
            rows.add(row);
        }
        // Groups with no replaced amount skip adjustment and pass through unchanged.
        if (tailDiff) {
            //自动尾差调整
            ProcessCalcHelper.tailDiff(rows, "stockamt", "stockamt", processCalcParam.getAmtPricision(), sourceRowMeta, false);
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }

}
