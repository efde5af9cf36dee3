/*
 * Reads two cost account facts: one account's multi-factory flag, and the accounts with standard
 * cost enabled for an org and app.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /**
     * Flag ismulfactory of the cost account; false for an unknown account.
     */
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "ismulfactory",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        // A missing account row gives false instead of failing.
        return account != null && account.getBoolean("ismulfactory");
    }

    /**
     * Cost accounts with standard cost enabled for the accounting org and app (sca_startstdcost).
     */
    public static List<Long> getOrgStdCostAccount(Long org, String appNum) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", true);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                filter.toArray())) {
            // Ids are collected in query order without removing duplicates, so an account listed
            // on more than one row appears more than once.
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }
}
