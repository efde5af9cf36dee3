/*
 * Calculates the period-end example once in @BeforeAll and keeps that result, then reruns period
 * 202 and checks both outcomes through assertCalculated. The other tests read the stored rows of
 * 202. One of them calculates period 203, which starts from 202's ends.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * periodEndCalc on example/base.sql and periodend.sql: account 6001, period 202, cost objects 6301-6303 of plant 2
 * (6301 with 4 in process from 201), 6304 of plant 6004, which has none in the run.
 */
class PeriodEndCalcTest {
    /**
     * Shared with the other test classes that load the period-end data.
     */
    static final String SQL = "example/periodend.sql";
    /**
     * The period is its one bind parameter.
     */
    private static final String ROWS = " from t_sca_calcresultentry e join t_sca_calcresult r on r.fid = e.fid"
            + " where r.forgid = 1 and r.fperiodid = ?";
    /**
     * Binds the period and an unabsorbed row type; rows come ordered by fmfgobjid.
     */
    private static final String UNABSORBED = "select u.fmfgobjid, u.fpdstartamt, u.fpdcurramt, u.fpddiffamt, u.fpdendamt"
            + " from t_sca_unabsorbentry u join t_sca_calcresult r on r.fid = u.fid where r.forgid = 1 and r.fperiodid = ?"
            + " and u.ftype = ? order by 1";
    private static JSONObject first;

    /**
     * Reads the argument JSON from the example directory, trimmed of surrounding whitespace.
     */
    static String args() throws Exception {
        return Files.readString(Path.of("example/periodend-args.json")).trim();
    }

    @BeforeAll
    static void calc() throws Exception {
        first = Rows.run("--sql", Rows.BASE, "--sql", SQL, "periodEndCalc", args());
    }

    @Test
    void calculatesThePeriodAndARerunReplacesResultsAndBills() throws Exception {
        assertCalculated(first);
        assertCalculated(Rows.run("periodEndCalc", args()));
        // After the rerun, four results of period 202 are found under org 999999, while org 1
        // holds the new ones.
        assertEquals(List.of("4"), Rows.of("select count(*) from t_sca_calcresult where forgid = 999999 and fperiodid = 202"));
    }

    private static void assertCalculated(JSONObject result) {
        assertEquals("4", result.getString("status"));
        assertTrue(result.getBooleanValue("allSuccess"));
        // 6304 is excluded: it has a result under org 1 but is not among the returned ids.
        assertEquals(result.getJSONArray("calcResultIds").stream().map(String::valueOf).sorted().collect(Collectors.toList()),
                Rows.of("select fid from t_sca_calcresult where forgid = 1 and fperiodid = 202 and fcostobjectid < 6304 order by 1"));
        // every row balances: start + current - completion - difference = end
        assertEquals(List.of(), Rows.of("select e.fentryid" + ROWS
                + " and e.fpdstartamount + e.fpdcurramount - e.fpdcompanount - e.fdiff <> e.fpdendamount", 202));
        // totals: start, current, completion, end, difference; start, put-in, completed and end quantity
        assertEquals(List.of("6301 62 96 120 30 8 4 6 8 2", "6302 0 300 112 168 20 0 10 4 6", "6303 0 81 75 0 6 0 5 5 0"),
                Rows.of("select r.fcostobjectid, e.fpdstartamount, e.fpdcurramount, e.fpdcompanount, e.fpdendamount, e.fdiff,"
                        + " e.fpdstartqty, e.fpdcurrtqty, e.fpdcompqty, e.fpdendqty" + ROWS + " and e.fdatatype = '99' order by 1", 202));
        // Finish difference bills match the per-sub-element differences, for example 6301's -2 on
        // 621.
        assertEquals(List.of("6301 611 10", "6301 621 -2", "6302 611 10", "6302 621 10", "6303 611 5", "6303 621 1"),
                Rows.of("select b.fcostobjectid, e.fsubelementid, sum(e.famount) from t_sca_finishdiffbill b"
                        + " join t_sca_finishdiffbillentry e on e.fid = b.fid where b.fperiodid = 202"
                        + " group by b.fcostobjectid, e.fsubelementid order by 1, 2"));
        // unabsorbed-fee rows (per sub-element and total) of 6301-6304, their end amounts
        assertEquals(List.of("8 39.2"), Rows.of("select count(*), sum(u.fpdendamt) from t_sca_unabsorbentry u join t_sca_calcresult r"
                + " on r.fid = u.fid where r.forgid = 1 and r.fperiodid = 202"));
        // unabsorbed-fee difference bills (difftype 4): the part carried out, and 20 - 15 of profit center 6005 by 6301
        assertEquals(List.of("6301 4 false 0 621 6.4", "6301 4 true 6005 621 5", "6302 4 false 0 621 4", "6303 4 false 0 621 4"),
                Rows.of("select b.fcostobjectid, b.fdifftype, b.fisotherprofitcenter = '1', b.fprofitcenterid, e.fsubelementid, e.famount"
                        + " from t_sca_unabsorbdiff b join t_sca_unabsorbdiffentry e on e.fid = b.fid where b.fperiodid = 202 order by 1, 3"));
        // the checks after calculating found nothing; report and task record closed
        assertEquals(List.of("0"), Rows.of("select count(*) from t_sca_checkdetail"));
        // Reads the newest calc report with its task record and the post-calc check step.
        assertEquals(List.of("1 4 4 100 4"), Rows.of("select r.freporttype, r.fstatus, t.fstatus, t.fprogress, e.fsubstatus"
                + " from t_sca_calcreport r join t_sca_taskrecord t on t.fid = r.ftaskrecordid join t_sca_taskrecordentry e on e.fid = t.fid"
                + " and e.fsubname = '计算后数据检查' where r.fid = (select max(fid) from t_sca_calcreport)"));
    }

    @Test
    void wipStaysAtStandardAndUnabsorbedFeesGoOutWithTheCompletedShare() {
        // end of 6301: 2 of 10 at standard (material 10, labour 5); 6302: 6 of 10 (20, 8); 6303 completed all
        assertEquals(List.of("6301 611 20 10", "6301 621 10 -2", "6302 611 120 10", "6302 621 48 10", "6303 611 0 5", "6303 621 0 1"),
                Rows.of("select r.fcostobjectid, e.fsubelementid, sum(e.fpdendamount), sum(e.fdiff)" + ROWS + " and e.fdatatype = '2'"
                        + " group by r.fcostobjectid, e.fsubelementid order by 1, 2", 202));
        // unabsorbed per sub-element: 6301 (3 + 5) x 8 / (4 + 6) out, 6302 10 x 4 / 10, 6303 all, 6304 nothing completed
        assertEquals(List.of("6301 3 5 6.4 1.6", "6302 0 10 4 6", "6303 0 4 4 0", "6304 0 12 0 12"), Rows.of(UNABSORBED, 202, "1"));
    }

    @Test
    void theNextPeriodStartsFromTheEndAndCarriesTheRestOut() throws Exception {
        // Period 203 for 6301 to 6303 only.
        JSONObject result = Rows.run("periodEndCalc",
                "{\"costAccountId\":6001,\"costObjectIds\":[6301,6302,6303],\"manuOrgIds\":[2,6004],\"periodId\":203,\"appNum\":\"sca\"}");
        assertEquals("4", result.getString("status"));
        // 6301 completes its last 2 at standard, 6302 keeps its WIP, 6303 has nothing left (no result)
        assertEquals(List.of("6301 30 0 30 0 0 2 0", "6302 168 0 0 168 0 6 6"), Rows.of("select r.fcostobjectid, e.fpdstartamount,"
                + " e.fpdcurramount, e.fpdcompanount, e.fpdendamount, e.fdiff, e.fpdstartqty, e.fpdendqty" + ROWS
                + " and e.fdatatype = '99' order by 1", 203));
        // Type 5 rows of 203 start from 202's ends: 6301's 1.6 goes out, while 6302 and 6304 keep
        // 6 and 12.
        assertEquals(List.of("6301 1.6 0 1.6 0", "6302 6 0 0 6", "6304 12 0 0 12"), Rows.of(UNABSORBED, 203, "5"));
        // Only 6301 gets an unabsorbed difference bill, for the 1.6 carried out.
        assertEquals(List.of("6301 1.6"), Rows.of("select fcostobjectid, fdifftotal from t_sca_unabsorbdiff where fperiodid = 203"));
        // No differences arise in 203, so no finish difference bill, and the checks find nothing.
        assertEquals(List.of("0 0"), Rows.of("select (select count(*) from t_sca_finishdiffbill where fperiodid = 203),"
                + " (select count(*) from t_sca_checkdetail)"));
    }
}
