/*
 * Gathers what a run produces so its actions can share it: the calc report, the check result id,
 * the confirmed cost ids, per-cost-center success counts, and a task recorder bound to this
 * manager. buildResult turns this into the CostCalcResult handed back to the caller.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * Results of one calculation run: its calc report, task recorder, check result and the bills made.
 */
public class CostCalcResultManager {

    /**
     * The recorder is given this manager so that updateAndSaveCalcReport can read a calc report
     * set after construction.
     */
    private final TaskRecorder taskRecorder = new TaskRecorder(this);
    private CostCalcResult result;
    private CalcReportHeader calcReport;
    private Long checkResultId;
    /**
     * A set, so the same id added twice is kept only once.
     */
    private final Collection<Long> costConfirmIds = new HashSet<>();
    private final Map<Long, Integer> successCoCounts = new HashMap<>();

    public void setResult(CostCalcResult result) {
        this.result = result;
    }

    /**
     * The run's result (as AfterCalcAction set it) with isAllSuccess = isSuccess; its status is the
     * calc report's status when there is one, and "3" after a failure.
     */
    public CostCalcResult buildResult(boolean isSuccess) {
        // A result set earlier is reused so its calc result ids stay; otherwise a new result with
        // an empty id list is returned.
        CostCalcResult r = result == null ? new CostCalcResult() : result;
        r.setAllSuccess(isSuccess);
        if (calcReport != null) {
            r.setStatus(((DynamicObject) calcReport).getString("status"));
        }
        // A failure overrides the report's status: a report in "4" with isSuccess false still
        // gives "3".
        if (!isSuccess) {
            r.setStatus("3");
        }
        return r;
    }

    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    /** No action asks to skip the rest of the chain. */
    public boolean isSkipNextAction() {
        return false;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public CalcReportHeader getCalcReport() {
        return calcReport;
    }

    public void setCalcReport(CalcReportHeader calcReport) {
        this.calcReport = calcReport;
    }

    public Collection<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    /** Successfully calculated cost objects per cost center. */
    public Map<Long, Integer> getSuccessCoCounts() {
        return successCoCounts;
    }
}
