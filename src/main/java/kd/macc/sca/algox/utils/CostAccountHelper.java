/*
 * Loads a cost account through the cached data service.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostAccountHelper {

    /** The cost account, or null when the id is empty or unknown. */
    public static DynamicObject getCostAccount(Long costAccountId) {
        // A null or 0 id returns early, so no cache lookup happens.
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
    }
}
