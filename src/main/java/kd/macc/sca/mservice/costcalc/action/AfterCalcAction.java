/*
 * Finishes a cost calculation run and sets its outcome statuses on the check report, the calc
 * report and the task record. It reads the task recorder's failure flag and the task record, and
 * from them decides whether the run was interrupted. The check report gets a direct SQL update on
 * the "cal" route, while the calc report is saved through the recorder. The last status chosen
 * also becomes the status of the CostCalcResult given to the result manager. When a calc report
 * exists, that result also carries the ids of the current calc results.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.common.costcalc.TaskRecordHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

/**
 * Ends every run, also a failed or interrupted one: closes the task record, sets the status of the
 * check and calc reports ("3" error, "5" warning, "4" success) and the run's result.
 */
public class AfterCalcAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        CostCalcContext context = getContext();
        CostCalcArgs args = context.getInputArgs();
        TaskRecorder recorder = getResultManager().getTaskRecorder();
        boolean failed = recorder.isFailed();
        TaskRecordHeader record = recorder.getTaskRecord();
        // The run counts as interrupted only when a task record exists and either its status is
        // already "99" or CalcCheckHelper reports an interrupt for its id. A null record is never
        // interrupted.
        boolean interrupted = record != null
                && ("99".equals(record.getString("status")) || CalcCheckHelper.calcIsInterrupt(record.getId()));

        // Check report: no-pass findings are errors, reminders warnings.
        String status = failed || context.getCheckNoPassCount() > 0 ? "3"
                : context.getCheckRemaindCount() > 0 ? "5" : "4";
        // Skipped when the run has no check report id, so no row is updated.
        if (!CadEmptyUtils.isEmpty(args.getCheckReportId())) {
            DB.execute(DBRoute.of("cal"), "update t_sca_checkreport set fstatus=? where fid=?", status,
                    args.getCheckReportId());
        }
        CostCalcResult result = new CostCalcResult();
        CalcReportHeader rpt = getResultManager().getCalcReport();
        // Without a calc report, status keeps the check report value and the run's result reports
        // it. Example: no failure, zero no-pass findings and two reminders give "5" for both.
        if (rpt != null) {
            // Calc report: error when the run failed or stopped, or nothing was calculated because
            // checks did not pass; warning for findings of the checks before or after calculating.
            status = failed || interrupted || !args.isCalc() ? "3"
                    : context.getCalcCheckRemaindCount() > 0 || context.getCheckRemaindCount() > 0 ? "5" : "4";
            ((DynamicObject) rpt).set("status", status);
            recorder.updateAndSaveCalcReport(args.getCheckWay());
            result.setCalcResultIds(getCalcResultIds(args));
        }
        // Interrupted wins over failed: the record closes as "99", else "3" when failed, else "4".
        recorder.closeTaskRecord(interrupted ? "99" : failed ? "3" : "4");
        result.setStatus(status);
        getResultManager().setResult(result);
    }

    /** Current sca_calcresult rows of the run's org, account, period and cost objects (all when none given). */
    private List<Long> getCalcResultIds(CostCalcArgs args) {
        List<Long> ids = new ArrayList<>();
        // Without an org no filter is built and the list stays empty.
        if (args.getOrgId() == null) {
            return ids;
        }
        // A null list becomes an empty copy, and the last filter flag is true only when cost
        // objects were given.
        List<Object> costObjectIds = args.getCostObjectIds() == null ? new ArrayList<>()
                : new ArrayList<>(args.getCostObjectIds());
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "id",
                getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costObjectIds, true, true,
                        !costObjectIds.isEmpty()).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
