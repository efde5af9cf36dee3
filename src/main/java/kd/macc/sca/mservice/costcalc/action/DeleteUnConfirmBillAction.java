/*
 * Builds filters for the run's period and org, the batch's cost objects and bizstatus "A", then
 * deletes the matching sca_costconfirm bills through DeleteServiceHelper. Bills of any other
 * bizstatus are not touched.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除未确认单据: deletes the unconfirmed cost confirmation bills (bizstatus "A") of this period of the
 * batch's cost objects.
 */
class DeleteUnConfirmBillAction extends AbstractSingleBatchAction {

    @Override
    protected void doExecute() {
        List<QFilter> filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("bizstatus", "=", "A"));
        DeleteServiceHelper.delete("sca_costconfirm", filters.toArray(new QFilter[0]));
    }
}
