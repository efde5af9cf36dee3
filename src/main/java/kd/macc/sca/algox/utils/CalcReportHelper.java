/*
 * Writes check results into the calc and check report tables with plain SQL updates on the cal
 * route.
 */
package kd.macc.sca.algox.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CalcReportHelper {

    /**
     * Writes the check counters and the check time (seconds) to the calc report and to the check
     * report; the check report also gets its task record. Empty ids are skipped, so it is safe in
     * a finally block after a failed start.
     */
    public static void updateReport(Long taskRecordId, Long calcReportId, Long checkReportId, long checkNoPassCount,
            long checkRemaindCount, long calcCheckRemaindCount, long checkTime) {
        // Each table is updated on its own, so one report can be updated while the other id is
        // empty. The argument order matches the placeholders.
        if (!CadEmptyUtils.isEmpty(calcReportId)) {
            DB.execute(DBRoute.of("cal"), "update t_sca_calcreport set fnopasscount=?,fremindcount=?,fcalcremindcount=?,"
                    + "fchecktime=? where fid=?", new Object[] {checkNoPassCount, checkRemaindCount,
                            calcCheckRemaindCount, checkTime, calcReportId});
        }
        if (!CadEmptyUtils.isEmpty(checkReportId)) {
            // Only the check report also stores taskRecordId; a null or 0 report id leaves that
            // table untouched.
            DB.execute(DBRoute.of("cal"), "update t_sca_checkreport set fnopasscount=?,fremindcount=?,fcalcremindcount=?,"
                    + "fchecktime=?,ftaskrecordid=? where fid=?", new Object[] {checkNoPassCount,
                            checkRemaindCount, calcCheckRemaindCount, checkTime, taskRecordId, checkReportId});
        }
    }
}
