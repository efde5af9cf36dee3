/*
 * Shows what stops finishCalc and what only warns. The data is loaded once for the class, so all
 * tests share one database and the first test deletes the scheme entries and group setting it
 * adds. A stop is read as status 3 together with a RESULTS list equal to the one taken before the
 * run, so no result was replaced.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.sca.example.HostExample;

/** What stops finishCalc on the finish example: checks that must pass, an interrupted task, arguments that do not fit the account. */
class FinishCalcStopTest {
    /**
     * Result ids per cost object for org 1, period 202; replaced results would show new ids here.
     */
    private static final String RESULTS = "select fid, fcostobjectid from t_sca_calcresult where forgid = 1 and fperiodid = 202 order by fcostobjectid";
    // check report status and counts, calc report status, status of the run's check step
    private static final String REPORTS = "select c.fstatus, c.fnopasscount, c.fremindcount, r.fstatus, e.fsubstatus from t_sca_calcreport r"
            + " join t_sca_checkreport c on c.fid = r.fcheckreportid join t_sca_taskrecordentry e on e.fid = r.ftaskrecordid"
            + " and e.fsubname = '数据检查' where r.fid = (select max(fid) from t_sca_calcreport)";

    /** Check item plug-in that never passes. */
    public static class FailingCheck extends AbstractSingleCalcCheckAction {
        @Override
        protected String check() {
            // Any returned message counts as not passed, so items 91 and 92 fail on every run that
            // includes them.
            return "not passed";
        }
    }

    /**
     * Loads the base and finish data once; the tests then run finishCalc on it with no reload
     * between them.
     */
    @BeforeAll
    static void load() throws Exception {
        HostExample.run("--sql", Rows.BASE, "--sql", Rows.FINISH);
    }

    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.of("cal"), sql, params);
    }

    /**
     * Splices extra JSON members before the closing brace, for example {"a":1} with "b":2 becomes
     * {"a":1,"b":2}.
     */
    private static String args(String more) throws Exception {
        return Rows.args().replace("}", "," + more + "}");
    }

    @Test
    void aCheckThatMustPassStopsTheCalculationAReminderOnlyWarns() throws Exception {
        // the finish scheme's item 91 must pass (level 2), item 92 reminds (level 1); both fail
        String check = FailingCheck.class.getName();
        exec("insert into t_cad_checkitem (fid, fplugin) values (91, ?), (92, ?)", check, check);
        exec("insert into t_cad_checkscheme (fid, fcheckmode, fappnum) values (90, 'sca_finishcalwizards', 'sca')");
        exec("insert into t_cad_checkschemeentry (fentryid, fid, fseq, fcheckitemid, flevel) values (901, 90, 1, 91, '2'), (902, 90, 2, 92, '1')");
        List<String> before = Rows.of(RESULTS);
        // Status 3 and an unchanged RESULTS list: the failing must-pass item stops the run before
        // any result is written.
        assertEquals("3", Rows.run("finishCalc", Rows.args()).getString("status"));
        assertEquals(before, Rows.of(RESULTS));
        // One not-passed item (91) and one reminder (92) are counted; the calc report and the
        // check step both end with 3.
        assertEquals(List.of("3 1 1 3 3"), Rows.of(REPORTS));
        // the check job alone reports the same
        assertEquals("3", Rows.run("finishCalcCheck", Rows.args()).getString("status"));
        assertEquals(List.of("3 1 1"), Rows.of("select fstatus, fnopasscount, fremindcount from t_sca_checkreport"
                + " where fid = (select max(fid) from t_sca_checkreport)"));

        // item 92 alone: calculates with a warning, which goes to the automatic-calculation log of 301's order entry
        exec("insert into t_sca_autocalclog (fid, forgid, fcostaccountid, forderentryid, fstatus) values (95, 1, 31, 4011, '5')");
        // checkItemList limits the run to item 92, so only a reminder fails and the calculation
        // goes ahead.
        assertEquals("5", Rows.run("finishCalc", args("\"checkItemList\":[92]")).getString("status"));
        assertEquals(List.of("301", "302"), Rows.of(RESULTS.replace("fid, ", "")));
        before = Rows.of(RESULTS);
        // Now no failure and one reminder are counted; the reports end with 5 and the check step's
        // substatus is 7.
        assertEquals(List.of("5 0 1 5 7"), Rows.of(REPORTS));
        // Log row 95 of order entry 4011 changes from status 5 to 3 and points at the newest calc
        // report.
        assertEquals(List.of("3 true"), Rows.of("select fstatus, fcalcreportid = (select max(fid) from t_sca_calcreport)"
                + " from t_sca_autocalclog where fid = 95"));

        // the checks run in threads count the same
        exec("insert into t_cad_bgparam (fid, fparamkey, fparamvalue) values (93, 'checkActionSwitch', '1')");
        // With checkActionSwitch set, the run stops with the same counts as the serial checks.
        assertEquals("3", Rows.run("finishCalc", Rows.args()).getString("status"));
        assertEquals(before, Rows.of(RESULTS));
        assertEquals(List.of("3 1 1 3 3"), Rows.of(REPORTS));

        // a group account (corporate account 32 under it) takes the items of its own scheme (_gp), here none
        exec("insert into t_cal_bd_costaccount (fid, fcalorgid) values (32, 2)");
        exec("insert into t_cad_grpcostsetting (fid, fcostaccountid, fgrpcostmode, fisextmarkup, fgcorpcostaccountid) values (97, 31, 'group', '1', 32)");
        // Status 4 because the group account's scheme has no entries, so neither failing item
        // runs.
        assertEquals("4", Rows.run("finishCalc", Rows.args()).getString("status"));
        // This cleanup matters because the class shares one database and the order of the tests is
        // not fixed.
        exec("delete from t_cad_grpcostsetting");
        exec("delete from t_cad_checkschemeentry");
    }

    @Test
    void anInterruptedTaskStopsBeforeCalculating() throws Exception {
        exec("insert into t_sca_taskrecord (fid, fstatus, fprogress) values (8, '99', 0)");
        List<String> before = Rows.of(RESULTS);
        // Task record 8 starts with status 99; the run reports 3, writes no result, and the record
        // stays at 99.
        assertEquals("3", Rows.run("finishCalc", args("\"taskRecordId\":8")).getString("status"));
        assertEquals(before, Rows.of(RESULTS));
        assertEquals(List.of("3 99"), Rows.of("select r.fstatus, t.fstatus from t_sca_calcreport r join t_sca_taskrecord t"
                + " on t.fid = r.ftaskrecordid where t.fid = 8"));
    }

    @Test
    void anotherOrgThanTheAccountsOrAGroupAccountWithoutCorporateAccountsFails() throws Exception {
        // Two ready task records, one per failing run, so each run's error detail can be read
        // apart.
        exec("insert into t_sca_taskrecord (fid, fstatus, fprogress) values (11, '2', 0), (12, '2', 0)");
        // Org 2 does not match account 31's org 1.
        JSONObject result = Rows.run("finishCalc", args("\"orgId\":2,\"taskRecordId\":11"));
        assertEquals("3", result.getString("status"));
        assertFalse(result.getBooleanValue("allSuccess"));
        // A group setting without fgcorpcostaccountid, so no corporate account can be found.
        exec("insert into t_cad_grpcostsetting (fid, fcostaccountid, fgrpcostmode, fisextmarkup) values (96, 31, 'group', '1')");
        assertEquals("3", Rows.run("finishCalc", args("\"taskRecordId\":12")).getString("status"));
        exec("delete from t_cad_grpcostsetting");
        // Each message is matched by its prefix with like and a trailing %, and the expected text
        // is picked per task record with case.
        assertEquals(List.of("11 3 true", "12 3 true"), Rows.of("select t.fid, t.fstatus, e.fdetail like case t.fid when 11 then"
                + " '执行成本计算时，传入的核算组织参数值2，和账簿的核算组织1不一致。%' else '未找到集团成本下的法人账簿。%' end"
                + " from t_sca_taskrecord t join t_sca_taskrecordentry e on e.fid = t.fid where t.fid in (11, 12) order by 1"));
    }
}
