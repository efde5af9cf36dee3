/*
 * Reads one flag of a cost account in a single query.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterHelper {

    /**
     * Flag isprofitcenter of the cost account; false for an unknown account.
     */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "isprofitcenter",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        // The short-circuit avoids reading a missing row, so an unknown account reads as not a
        // profit center.
        return account != null && account.getBoolean("isprofitcenter");
    }
}
