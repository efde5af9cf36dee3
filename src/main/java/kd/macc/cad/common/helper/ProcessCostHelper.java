/*
 * Reads two process-costing settings of a cost account, with one query per call.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProcessCostHelper {

    /**
     * Flag isprocesscost of the cost account; false for an unknown account.
     */
    public static boolean isEnableProcessCost(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "isprocesscost",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        // An unknown account and an unset flag both give false, so callers can't tell them apart.
        return account != null && account.getBoolean("isprocesscost");
    }

    /**
     * Field processqtyway of the cost account ("A", "B" or empty), null for an unknown account.
     */
    public static String getProcessCurrQtyWay(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "processqtyway",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        // Unlike the flag, an unknown account gives null here, so null differs from an empty
        // setting.
        return account == null ? null : account.getString("processqtyway");
    }
}
