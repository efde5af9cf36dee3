/*
 * Runs finishCalcCheck on the finish example and expects success with no result ids. It expects a
 * check report tied to a completed task record, and no results, calc report, confirmation bills or
 * difference bills.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** finishCalcCheck on the finish example: checks and records the run, calculates nothing. */
class FinishCalcCheckTest {

    @Test
    void checksOnly() throws Exception {
        JSONObject result = Rows.run("--sql", Rows.BASE, "--sql", Rows.FINISH, "finishCalcCheck", Rows.args());
        assertEquals("4", result.getString("status"));
        assertTrue(result.getBooleanValue("allSuccess"));
        assertTrue(result.getJSONArray("calcResultIds").isEmpty());
        // check report of org 1, account 31, period 202, linked to its closed task record
        assertEquals(List.of("1 31 202 4 100 4"), Rows.of("select c.forgid, c.fcostaccountid, c.fperiodid, c.fstatus, t.fprogress,"
                + " t.fstatus from t_sca_checkreport c join t_sca_taskrecord t on t.fid = c.ftaskrecordid"));
        // One row of four counts; all zero means the check run wrote nothing of a calculation.
        assertEquals(List.of("0 0 0 0"), Rows.of("select (select count(*) from t_sca_calcresult where fperiodid = 202),"
                + " (select count(*) from t_sca_calcreport), (select count(*) from t_sca_costconfirm),"
                + " (select count(*) from t_sca_finishdiffbill)"));
    }
}
