/*
 * Runs finishCalc twice on the finish example and expects the same outcome each time.
 * assertCalculated checks result ids, balances, put-in, completion, differences, confirmation
 * bills and finish difference bills. A second test shows that cost account 0 fails and that the
 * error is written to the task record.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Orm;

/** finishCalc on example/base.sql and finish.sql: 301 costs 110 against standard 100, 302 costs 120 against 100. */
class FinishCalcTest {
    /**
     * Shared from/where suffix for the calc result entries of org 1, period 202; callers append
     * further "and" conditions.
     */
    private static final String ROWS = " from t_sca_calcresultentry e join t_sca_calcresult r on r.fid = e.fid"
            + " where r.forgid = 1 and r.fperiodid = 202";

    @Test
    void calculatesEachCostObjectOnceAndARerunReplacesTheResults() throws Exception {
        // The first run loads the base and finish SQL; the rerun below works on the same data
        // without reloading.
        assertCalculated(Rows.run("--sql", Rows.BASE, "--sql", Rows.FINISH, "finishCalc", Rows.args()));
        // the run's report: done, one exception row (302 outside the band -0.1..0.1; 301 at 0.1 is inside)
        assertEquals(List.of("4 100 4 302 0.2"), Rows.of("select r.fstatus, t.fprogress, t.fstatus, x.fcostobjectid, x.fdifferentratio"
                + " from t_sca_calcreport r join t_sca_taskrecord t on t.fid = r.ftaskrecordid join t_sca_calcreportexp x on x.fid = r.fid"));
        // Eight task entries for the run, all with substatus 4.
        assertEquals(List.of("8 4 4"), Rows.of("select count(*), min(e.fsubstatus), max(e.fsubstatus) from t_sca_taskrecordentry e"
                + " join t_sca_calcreport r on r.ftaskrecordid = e.fid"));
        // The rerun must give the same results, so the period's old results are replaced and not
        // added to.
        assertCalculated(Rows.run("finishCalc", Rows.args()));
    }

    /**
     * Asserts one successful finishCalc run against the stored tables; used for both the first run
     * and the rerun.
     */
    private static void assertCalculated(JSONObject result) {
        assertEquals("4", result.getString("status"));
        assertTrue(result.getBooleanValue("allSuccess"));
        // The returned ids, as sorted strings, must equal exactly the stored results, so a
        // leftover result from an earlier run fails here.
        assertEquals(result.getJSONArray("calcResultIds").stream().map(String::valueOf).sorted().collect(Collectors.toList()),
                Rows.of("select fid from t_sca_calcresult where forgid = 1 and fperiodid = 202 order by 1"));
        assertEquals(List.of("301", "302"), Rows.of("select fcostobjectid from t_sca_calcresult where forgid = 1 and fperiodid = 202 order by 1"));
        // every row balances: start + current = completion + end + difference
        assertEquals(List.of(), Rows.of("select e.fentryid" + ROWS
                + " and e.fpdstartamount + e.fpdcurramount - e.fpdcompanount - e.fpdendamount - e.fdiff <> 0"));
        // material (difftype 1) and fees (2) put in, as allocated and absorbed (with 301's adjustment of 5)
        assertEquals(List.of("301 1 45", "301 2 45", "302 1 70", "302 2 50"), Rows.of("select r.fcostobjectid, e.fdifftype,"
                + " sum(e.fpdcurramount)" + ROWS + " and e.fdatatype = '1' group by r.fcostobjectid, e.fdifftype order by 1, 2"));
        // itemised completion at standard (completion bills) and difference per sub-element
        assertEquals(List.of("301 611 60 5", "301 621 40 5", "302 611 60 10", "302 621 40 10"), Rows.of("select r.fcostobjectid,"
                + " e.fsubelementid, sum(e.fpdcompanount), sum(e.fdiff)" + ROWS + " and e.fdatatype = '2'"
                + " group by r.fcostobjectid, e.fsubelementid order by 1, 2"));
        // totals: start, current, completion, end, difference, actual, standard, completed quantity
        assertEquals(List.of("301 20 90 100 0 10 110 100 10", "302 0 120 100 0 20 120 100 5"), Rows.of("select r.fcostobjectid,"
                + " e.fpdstartamount, e.fpdcurramount, e.fpdcompanount, e.fpdendamount, e.fdiff, e.ftotalamount, e.fstdamount,"
                + " e.fpdcompqty" + ROWS + " and e.fcaltype = '5' order by 1"));
        // 301 absorbed 110 against a standard of 100: difference 10 and rate 10 / 100 = 0.1; 302
        // gives 20 and 0.2.
        assertEquals(List.of("301 110 100 10 0.1 B", "302 120 100 20 0.2 B"), Rows.of("select c.fcostobjectid, c.fabsorbamount,"
                + " c.fstdamount, c.fdiff, c.fdiffrate, c.fbizstatus from t_sca_costconfirm c join t_sca_calcresult r on r.fid = c.fsrcbill"
                + " and r.fcostobjectid = c.fcostobjectid and r.forgid = 1 order by 1"));
        // confirming wrote the finish difference bills, so the checks after calculating found nothing
        assertEquals(List.of("301 611 5", "301 621 5", "302 611 10", "302 621 10"), Rows.of("select b.fcostobjectid, e.fsubelementid,"
                + " sum(e.famount) from t_sca_finishdiffbill b join t_sca_finishdiffbillentry e on e.fid = b.fid"
                + " group by b.fcostobjectid, e.fsubelementid order by 1, 2"));
        assertEquals(List.of("0"), Rows.of("select count(*) from t_sca_checkdetail"));
    }

    @Test
    void costAccountZeroFailsAndWritesTheErrorToTheTaskRecord() throws Exception {
        Orm.exec("insert into t_sca_taskrecord (fid, fstatus, fprogress) values (9, '2', 0)", List.of());
        // Cost account 0 with a valid task record and cost object, so the run can fail on the
        // account alone.
        JSONObject result = Rows.run("finishCalc", "{\"costAccountId\":0,\"taskRecordId\":9,\"costObjectIds\":[301]}");
        assertEquals("3", result.getString("status"));
        assertFalse(result.getBooleanValue("allSuccess"));
        // The task record is closed at progress 100 even though the run failed, with status 3.
        assertEquals(List.of("100 3"), Rows.of("select fprogress, fstatus from t_sca_taskrecord where fid = 9"));
        assertEquals(List.of("3 true"), Rows.of("select fsubstatus, fdetail like '执行成本计算时，请传入成本账簿参数值。%'"
                + " from t_sca_taskrecordentry where fid = 9"));
    }
}
