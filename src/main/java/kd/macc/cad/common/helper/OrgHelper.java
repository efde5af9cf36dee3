/*
 * Resolves organisations related to a production org through the org-unit service, and reads the
 * multi-factory flag from cost accounts. Each method makes one lookup and keeps no state.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgHelper {

    /**
     * The production org mapped to the first accounting org it belongs to; empty when it has none.
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(Long orgId) {
        // Capacity 1 because at most one entry is ever put.
        Map<Long, Long> result = new HashMap<>(1);
        List<Long> accountOrgs = OrgUnitServiceHelper.getAllToOrg("04", "10", orgId, false);
        // Only the first org of the list is kept; any others are ignored.
        if (!accountOrgs.isEmpty()) {
            result.put(orgId, accountOrgs.get(0));
        }
        return result;
    }

    /**
     * True when a cost account of the accounting org works in multi-factory mode (ismulfactory).
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("ismulfactory", "=", true);
        // One matching cost account is enough to return true; the selected id is not otherwise
        // read.
        return !QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray()).isEmpty();
    }

    /**
     * The production org itself when it is an inventory org, else its first inventory org; 0 if none.
     */
    public static long getInvOrgIdByProduce(Long manuOrgId) {
        List<Long> invOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
        // 0 stands for none, so callers test for 0 rather than null.
        return invOrgs.isEmpty() ? 0L : invOrgs.get(0);
    }
}
