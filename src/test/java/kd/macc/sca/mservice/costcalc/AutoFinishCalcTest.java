/*
 * End-to-end test of autoFinishCalc through HostExample on the example SQL data. It first checks a
 * normal run, then a run while the finish lock is held, then a run for a corporate account with
 * elimination prices. Each phase changes rows directly, and the later phases build on the state
 * the earlier ones left behind.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.Orm;
import kd.macc.sca.example.HostExample;

/** autoFinishCalc on example/base.sql and auto.sql: entries 7011, 7012 closed in period 202, 7013 open. */
class AutoFinishCalcTest {
    /**
     * The ? is the lowest log id to show. Each row is read as fid, status, try count, report id
     * and exec log.
     */
    private static final String LOGS = "select fid, fstatus, ftrytimes, fcalcreportid, fexeclog from t_sca_autocalclog"
            + " where fid >= ? order by 1";

    @Test
    void calculatesClosedEntriesAndFailsTheOthersLogs() throws Exception {
        // The returned JSON maps cost account 31 to 2.
        assertEquals("{\"calcExec\":{31:2}}", HostExample.run("--sql", Rows.BASE, "--sql", "example/auto.sql",
                "autoFinishCalc", "1", "31", "AUTOCALC"));
        // logs end SUCCESS with the report (7024, an earlier failure past its retry wait, goes with 7022);
        // the open order's entry is a business failure
        String ok = Rows.of("select fid from t_sca_calcreport where freporttype = '3' and fstatus = '4'").get(0) + " 计算报告状态为：成功。";
        // 7023 keeps report id 0 and status 5, with the business-status message. 7024 shows a try
        // count of 2.
        assertEquals(List.of("7021 2 1 " + ok, "7022 2 1 " + ok, "7023 5 1 0 识别到工单业务状态不为“关闭”。", "7024 2 2 " + ok),
                Rows.of(LOGS, 0));
        assertEquals(List.of("7101 40 40 B", "7102 46 40 B"), Rows.of("select fcostobjectid, fabsorbamount, fstdamount,"
                + " fbizstatus from t_sca_costconfirm order by 1"));

        // finish lock held: the page run takes the never-executed 7025 only (not 7026, failed and past its wait)
        Orm.exec("insert into t_sca_calcmutex (fid, ftype, fcostaccountid, fmanuorgid) values (7900, 'finish', 31, 0)", List.of());
        Orm.exec("insert into t_sca_autocalclog (fid, forgid, fcostaccountid, forderentryid, fstatus, ftrytimes, fsyncdate,"
                + " flastexecdate) values (7025, 1, 31, 7011, '0', 0, current_timestamp, null),"
                + " (7026, 1, 31, 7012, '4', 0, current_timestamp, dateadd('HOUR', -1, current_timestamp))", List.of());
        assertEquals("{\"calcExec\":{}}", HostExample.run("autoFinishCalc", "1", "31", "PAGEAUTOCALC"));
        // 7026 is left untouched: its try count stays 0 and its log null.
        assertEquals(List.of("7025 4 1 0 获取完工结算锁失败，需要稍后再试。", "7026 4 0 0 null"), Rows.of(LOGS, 7025));

        // corporate account with elimination prices: the calculation entry takes only the entries whose cost object is
        // confirmed there (7101, not 7102)
        Orm.exec("delete from t_sca_calcmutex where fid = 7900", List.of());
        Orm.exec("insert into t_cad_grpcostsetting (fid, fcostaccountid, fgrpcostmode, fgrpcostscen, fgcorpcostaccountid)"
                + " values (7910, 31, 'crop', 'eliminPrice', 31)", List.of());
        // Status A takes cost object 7102 out of the confirmed set, so only one execution is
        // counted for account 31.
        Orm.exec("update t_sca_costconfirm set fbizstatus = 'A' where fcostobjectid = 7102", List.of());
        assertEquals("{\"calcExec\":{31:1}}", HostExample.run("autoFinishCalc", "1", "0", "FINISH_CALC"));
    }
}
