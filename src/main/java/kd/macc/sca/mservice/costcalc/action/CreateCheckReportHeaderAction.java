/*
 * Builds a new sca_checkreport with the run's org, cost account and period, status "2", the
 * current user and the current time. It saves the report at once and stores the new id in the
 * args, where AfterCalcAction later finds it to update the status.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * Creates the check report (sca_checkreport) of the run; its id is the check result id.
 */
class CreateCheckReportHeaderAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        CostCalcArgs args = getContext().getInputArgs();
        DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("sca_checkreport");
        rpt.set("org", args.getOrgId());
        rpt.set("costaccount", args.getCostAccountId());
        rpt.set("period", args.getPeriodId());
        rpt.set("status", "2");
        rpt.set("creator", RequestContext.get().getCurrUserId());
        rpt.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {rpt});
        // The id is read after save; without it in the args, AfterCalcAction skips its check
        // report update.
        args.setCheckReportId(rpt.getLong("id"));
    }
}
