/*
 * Runs costConfirmGenFinishDiff twice on the same bill. The first run must split the stock
 * differences over the fact entries. The second run must give identical amounts, but under new
 * bill ids.
 */
package kd.macc.sca.mservice.costcalc;

import static kd.macc.sca.mservice.costcalc.ProcessRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** costConfirmGenFinishDiff on bill 5901 of finish result 5801 (stock differences material 350, labour 101). */
class CostConfirmGenFinishDiffTest {
    /**
     * Sorted by fact entry and then by sub-element, so the expected list has a fixed order.
     */
    private static final String BILLS = "select b.fprocessentryid, b.ffactentryid, b.ffactbillno, b.fproallocgen, e.fsubelementid, e.famount"
            + " from t_sca_finishdiffbill b join t_sca_finishdiffbillentry e on e.fid = b.fid order by 2, 5";

    @Test
    void splitsTheStockDifferencesByFactQuantityAndARerunReplacesThem() throws Exception {
        ProcessRows.run("costConfirmGenFinishDiff", "5901");
        // The material amounts 250 and 100 add up to 350, a 5:2 split. The labour difference of
        // 101 splits the same way: 101 × 5/7 = 72.142 rounds to 72.14, and the rest, 28.86, goes
        // to the second entry.
        List<String> expected = List.of("5213 5411 FO-5401 0 611 250", "5213 5411 FO-5401 0 621 72.14",
                "5213 5412 FO-5402 0 611 100", "5213 5412 FO-5402 0 621 28.86");
        assertEquals(expected, rows(BILLS));
        List<String> ids = rows("select fid from t_sca_finishdiffbill order by 1");
        ProcessRows.run("costConfirmGenFinishDiff", "5901");
        assertEquals(expected, rows(BILLS));
        // The bill ids differ after the rerun, so the bills are deleted and created again rather
        // than updated.
        assertNotEquals(ids, rows("select fid from t_sca_finishdiffbill order by 1"));
    }
}
