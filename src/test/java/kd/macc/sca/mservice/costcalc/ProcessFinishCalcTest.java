/*
 * Runs a finish calculation for cost object 5101 through ProcessRows and checks the job output
 * first. It then reads back the written rows to check the process rules, the amounts of each
 * process, the cost confirmation and the finish difference bills. Each process passes its
 * completed amount plus its difference on to the next one, so the last process holds the whole
 * amount that the confirmation absorbs.
 */
package kd.macc.sca.mservice.costcalc;

import static kd.macc.sca.mservice.costcalc.ProcessRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Finish calculation of process cost object 5101 in period 201 (example/process.sql). */
class ProcessFinishCalcTest {

    @Test
    void finishCalcCarriesEveryProcessIntoTheStockOfTheLast() throws Exception {
        String out = ProcessRows.run("finishCalc", ProcessRows.ARGS);
        // status 4: success and no finding of the checks after the calculation
        assertTrue(out.contains("\"allSuccess\":true") && out.contains("\"status\":\"4\""), out);
        // Looks up the current result of period 201, which this run has just written, and every
        // later query keys on that id.
        long id = ProcessRows.result(201);
        ProcessRows.assertProcessRules(id);
        // per process: current, completed or to stock at standard, difference, WIP (none after a finish calculation)
        assertEquals(List.of("5211 1248 1080 168 0", "5212 176 1120 304 0", "5213 147 1120 451 0"),
                rows("select fpcprocessentryid, fpccurramt, fpccomamt + fpcstockamt, fpcdiffamt + fpcstockdiffamt, fpcendstdamt + fpcendamt"
                        + " from t_sca_calcrtpcentry where fid = ? and fpcdatatype = '5' order by 1", id));
        // Traced from the rows above. 5211 passes on 1080 + 168 = 1248. 5212 adds 176 to reach
        // 1424 = 1120 + 304. 5213 adds 147 to reach 1571 = 1120 + 451, and those are the absorbed,
        // standard and difference amounts of the confirmation. The 451 then splits as 451 × 50 /
        // 70 = 322.14 and 451 × 20 / 70 = 128.86.
        assertEquals(List.of("1571 1120 451 B"), rows("select fabsorbamount, fstdamount, fdiff, fbizstatus from t_sca_costconfirm where fsrcbill = ?", id));
        // confirming the bill wrote the finish differences of the stock, 50 : 20 over the two fact outputs
        assertEquals(List.of("5411 322.14", "5412 128.86"),
                rows("select ffactentryid, fdiffamount from t_sca_finishdiffbill where fperiodid = 201 order by 1"));
    }
}
