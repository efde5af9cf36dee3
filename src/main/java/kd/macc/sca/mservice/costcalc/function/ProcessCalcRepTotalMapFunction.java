/*
 * Rolls each result row up to its main cost object: costobject is overwritten with maincostobject,
 * completed and stock figures move into totalcomqty and totalcomamt, and six detailed quantity and
 * amount columns are zeroed. The row is changed in place and returned.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class ProcessCalcRepTotalMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Output keeps the input schema, so totalcomqty and totalcomamt must already exist in the
     * source rows.
     */
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    public RowX map(RowX row) {

        row.set(sourceRowMeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("maincostobject")));

        BigDecimal comqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comqty");
        BigDecimal stockqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockqty");
        BigDecimal comamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comamt");
        BigDecimal stockamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockamt");

        // E.g. comqty 3 and stockqty 4.5 give totalcomqty 7.5; endstd values go into no total.
        row.set(sourceRowMeta.getFieldIndex("totalcomqty"), comqty.add(stockqty));
        row.set(sourceRowMeta.getFieldIndex("totalcomamt"), comamt.add(stockamt));

        row.set(sourceRowMeta.getFieldIndex("comqty"), BigDecimal.ZERO);
        row.set(sourceRowMeta.getFieldIndex("comamt"), BigDecimal.ZERO);
        row.set(sourceRowMeta.getFieldIndex("stockqty"), BigDecimal.ZERO);
        row.set(sourceRowMeta.getFieldIndex("stockamt"), BigDecimal.ZERO);
        row.set(sourceRowMeta.getFieldIndex("endstdqty"), BigDecimal.ZERO);
        row.set(sourceRowMeta.getFieldIndex("endstdamt"), BigDecimal.ZERO);
        return row;
    }
}
