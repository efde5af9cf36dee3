/*
 * Finds which cost objects had completions in a period by querying audited completed-output bills.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class FinishCalcHelper {

    /**
     * Cost objects of the org and account, of every cost center, with a completion in the period:
     * audited completed-output bills (cad_factnedoutputbill) booked between the period dates.
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        // The group filter sets org and cost account; no cost center condition is added.
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostAcctId(),
                "cad_factnedoutputbill");
        filter.and("billstatus", "=", "C");
        filter.and("bookdate", ">=", periodDate[0]);
        filter.and("bookdate", "<=", periodDate[1]);
        // copy is false, so the data set is consumed while it is read. Null and 0 cost objects are
        // dropped, and repeats collapse into the set.
        return ScaCalcHelper.getLongIdSetFromDs(QueryServiceHelper.queryDataSet("FinishCalcHelper",
                "cad_factnedoutputbill", "entryentity.costobject costobject", filter.toArray(), null), "costobject", false);
    }
}
