package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Puts a rounding difference onto one row of an in-memory row list.
 */
public class TailDiffHelper {

    /**
     * Adds the whole diffAmt to amtField of the first row with the largest absolute qtyField, at
     * scale amtScale. Rows are RowX; null values count as zero. flag is not used.
     */
    public static void tailDiff(List<Object> rows, String qtyField, String amtField, BigDecimal diffAmt,
            int amtScale, RowMeta rowMeta, boolean flag) {
        int qtyIndex = rowMeta.getFieldIndex(qtyField);
        int amtIndex = rowMeta.getFieldIndex(amtField);
        RowX target = null;
        BigDecimal max = null;
        // The strict > keeps the earliest row on ties. Example: qtys 5, -8, 8 give absolute values
        // 5, 8, 8, so the second row is chosen.
        for (Object obj : rows) {
            RowX row = (RowX) obj;
            BigDecimal qty = row.getBigDecimal(qtyIndex) == null ? BigDecimal.ZERO : row.getBigDecimal(qtyIndex).abs();
            if (max == null || qty.compareTo(max) > 0) {
                max = qty;
                target = row;
            }
        }
        // rows must hold at least one row, otherwise target is still null here. Example: amt
        // 10.004 plus diff 0.003 at scale 2 gives 10.01.
        BigDecimal amt = target.getBigDecimal(amtIndex) == null ? BigDecimal.ZERO : target.getBigDecimal(amtIndex);
        target.set(amtIndex, amt.add(diffAmt).setScale(amtScale, RoundingMode.HALF_UP));
    }
}
