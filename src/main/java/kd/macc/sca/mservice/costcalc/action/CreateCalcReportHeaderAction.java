/*
 * Builds a new sca_calcreport for the run's org, cost account and period, with the context's
 * report type, the check report id, the current user and the current time. It saves the report at
 * once, then records its id in the args and sets it as the result manager's calc report, where
 * later steps find it.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * Creates the calc report (sca_calcreport) of a calculating run, status "2" (running), and hands it
 * to the result manager.
 */
class CreateCalcReportHeaderAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        CostCalcArgs args = getContext().getInputArgs();
        DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        rpt.set("org", args.getOrgId());
        rpt.set("costaccount", args.getCostAccountId());
        rpt.set("period", args.getPeriodId());
        rpt.set("reporttype", getContext().getReportType());
        rpt.set("status", "2");
        // Links the check report when one was created earlier; the id may be empty.
        rpt.set("checkreport", args.getCheckReportId());
        rpt.set("creator", RequestContext.get().getCurrUserId());
        rpt.set("createtime", new Date());
        // Saved before any exception row is added to it.
        SaveServiceHelper.save(new DynamicObject[] {rpt});
        // The id is read after save, so the args carry the id of the stored row.
        args.setCalcReportId(rpt.getLong("id"));
        getResultManager().setCalcReport((CalcReportHeader) rpt);
    }
}
