/*
 * Runs one period-end calculation for cost object 5101 in period 201 before all tests and shares
 * its result id through a static field. The tests check three things against that one result: how
 * each process keeps its WIP and passes the rest on, how unabsorbed labour moves from process to
 * process, and how the stock differences split over the two fact outputs. The last test then runs
 * period 202 and compares each process's start amount with the WIP left in 201.
 */
package kd.macc.sca.mservice.costcalc;

import static kd.macc.sca.mservice.costcalc.ProcessRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Period-end calculation of process cost object 5101 in period 201 (example/process.sql). */
class ProcessPeriodEndCalcTest {
    /**
     * Result id of period 201, set once in calc and only read by the tests.
     */
    private static long id;

    @BeforeAll
    static void calc() throws Exception {
        String out = ProcessRows.run("periodEndCalc", ProcessRows.ARGS);
        assertTrue(out.contains("\"allSuccess\":true") && out.contains("\"status\":\"4\""), out);
        id = ProcessRows.result(201);
    }

    @Test
    void processesKeepTheirWipAndPassTheRestOn() {
        // Traced: 5211 holds 1248 with nothing carried in, completes 1080 with a difference of
        // 43.2 and keeps 120 + 4.8 as WIP. 5212 receives 1080 + 43.2 = 1123.2 and adds 176, and
        // 1299.2 = 1120 + 34.84 + 140 + 4.36. 5213 receives 1120 + 34.84 = 1154.84.
        ProcessRows.assertProcessRules(id);
        // per process: carried in, completed or to stock at standard, difference, WIP at standard, WIP rest
        assertEquals(List.of("5211 0 1080 43.2 120 4.8", "5212 1123.2 1120 34.84 140 4.36", "5213 1154.84 1120 19.11 160 2.73"),
                rows("select fpcprocessentryid, fpccarryamt, fpccomamt + fpcstockamt, fpcdiffamt + fpcstockdiffamt, fpcendstdamt, fpcendamt"
                        + " from t_sca_calcrtpcentry where fid = ? and fpcdatatype = '5' order by 1", id));
        // unabsorbed labour 2, 4, 3: each process passes its completed share on, the last one's goes to stock
        assertEquals(List.of("5211 0 2 1.8 0 0.2", "5212 1.8 4 5.16 0 0.64", "5213 5.16 3 0 7.14 1.02"),
                rows("select fpcmprocessentryid, fpcmcarryamt, fpcmcurramt, fpcmcomamt, fpcmstockamt, fpcmendamt"
                        + " from t_sca_pcmunabsorbentry where fid = ? and fpcmtype = '5' order by 1", id));
        // The product row sums the processes. The current amount is 2 + 4 + 3 = 9, the difference
        // 7.14 is what 5213 sent to stock, and 0.2 + 0.64 + 1.02 = 1.86 stays unabsorbed. For
        // example, 5212 splits 1.8 + 4 = 5.8 into 5.16 and 0.64.
        assertEquals(List.of("9 7.14 1.86"), rows("select fpdcurramt, fpddiffamt, fpdendamt from t_sca_unabsorbentry where fid = ? and ftype = '5'", id));
    }

    /**
     * Each output's share is the amount times its quantity over 70. Material 35 gives 25 and 10,
     * and labour -15.89 gives -11.35 and -4.54, so both pairs add back to the whole.
     */
    @Test
    void stockDifferencesAreSplitOverTheFactOutputsByQuantity() {
        // material 35 and labour -15.89 of the stock; fact outputs 5411 (50) and 5412 (20)
        assertEquals(List.of("5411 611 25", "5411 621 -11.35", "5412 611 10", "5412 621 -4.54"),
                rows("select b.ffactentryid, e.fsubelementid, e.famount from t_sca_finishdiffbill b join t_sca_finishdiffbillentry e"
                        + " on e.fid = b.fid where b.fperiodid = 201 order by 1, 2"));
        // The unabsorbed 7.14 sent to stock splits the same way: 7.14 × 50 / 70 = 5.1 and 7.14 ×
        // 20 / 70 = 2.04.
        assertEquals(List.of("5411 4 5.1", "5412 4 2.04"),
                rows("select ffactentryid, fdifftype, fdifftotal from t_sca_unabsorbdiff where fperiodid = 201 order by 1"));
    }

    @Test
    void nextPeriodStartsEachProcessWithItsOwnWip() throws Exception {
        // Period 202 gets its own arguments instead of ARGS, and only status 4 is checked here,
        // not allSuccess.
        String out = ProcessRows.run("periodEndCalc", "{\"costAccountId\":5001,\"costObjectIds\":[5101],\"periodId\":202}");
        assertTrue(out.contains("\"status\":\"4\""), out);
        long next = ProcessRows.result(202);
        ProcessRows.assertProcessRules(next);
        // Rows are matched by process entry and data type across the two results. The start amount
        // must equal the 201 WIP at standard plus the WIP rest: 120 + 4.8 = 124.8, 140 + 4.36 =
        // 144.36 and 160 + 2.73 = 162.73. The third column is that difference, so it is 0.
        assertEquals(List.of("5211 124.8 0", "5212 144.36 0", "5213 162.73 0"),
                rows("select b.fpcprocessentryid, b.fpcstartamt, b.fpcstartamt - a.fpcendstdamt - a.fpcendamt from t_sca_calcrtpcentry a"
                        + " join t_sca_calcrtpcentry b on b.fpcprocessentryid = a.fpcprocessentryid and b.fpcdatatype = a.fpcdatatype"
                        + " where a.fid = ? and b.fid = ? and a.fpcdatatype = '5' order by 1", id, next));
    }
}
