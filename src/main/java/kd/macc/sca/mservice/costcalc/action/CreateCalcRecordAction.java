/*
 * Makes sure the run has a task record; when a calc report exists, it stores the args' task record
 * id on the report and saves the report through the recorder.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

/**
 * Loads or creates the task record of the run and links it to the calc report.
 */
class CreateCalcRecordAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        TaskRecorder recorder = getResultManager().getTaskRecorder();
        recorder.loadOrCreateTaskRecord(getContext());
        CalcReportHeader rpt = getResultManager().getCalcReport();
        // Nothing is linked when no calc report was created.
        if (rpt != null) {
            ((DynamicObject) rpt).set("taskrecord", getContext().getInputArgs().getTaskRecordId());
            recorder.updateAndSaveCalcReport(getContext().getInputArgs().getCheckWay());
        }
    }
}
