/*
 * Turns a cost account's group cost settings into a parameter map and builds org and cost account
 * filters from it. One filter overload reads the extended flag and type from that map, and the
 * other takes them as arguments. In both cases the corporate org-to-account map is queried from
 * the settings again. Callers must use the map keys exactly as spelled: costaccuntType,
 * isExtMarkup and corpCostaccounMap.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * Group cost parameters come from the cad_grpcostsetting rows of the cost account: each row names
 * one corporate cost account (gcorpcostaccount). An account without rows is a common account.
 */
public class GroupCostHelper {

    /**
     * "costaccuntType" (grpcostmode "crop" gives the corporate-basis type, any other mode the group
     * type), "isExtMarkup" and "corpCostaccounMap" (corporate org to corporate cost account).
     */
    public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
        Map<String, Object> param = new HashMap<>(4);
        DynamicObjectCollection settings = QueryServiceHelper.query("cad_grpcostsetting",
                "grpcostmode,isextmarkup,gcorpcostaccount,gcorpcostaccount.calorg corporg",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId)});
        if (settings.isEmpty()) {
            // A common account's map holds only the type. isExtMarkup is absent, so callers must
            // treat a missing value as false, as Boolean.TRUE.equals does.
            param.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
            return param;
        }
        // The mode and the extended flag come from the first row only; the other rows contribute
        // just their corporate accounts.
        boolean crop = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue()
                .equals(settings.get(0).getString("grpcostmode"));
        param.put("costaccuntType", crop ? GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue()
                : GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue());
        param.put("isExtMarkup", settings.get(0).getBoolean("isextmarkup"));
        Map<Long, Long> corpCostaccountMap = new HashMap<>(settings.size());
        for (DynamicObject setting : settings) {
            // Rows without a corporate account are skipped, and when two rows share a corporate
            // org, the later row's account wins.
            if (setting.getLong("gcorpcostaccount") != 0L) {
                corpCostaccountMap.put(setting.getLong("corporg"), setting.getLong("gcorpcostaccount"));
            }
        }
        param.put("corpCostaccounMap", corpCostaccountMap);
        return param;
    }

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber) {
        Map<String, Object> param = getCostaccountGroupParam(costAccountId);
        // The settings are queried here and, for an extended non-common account, again inside the
        // overload.
        return getGroupOrgCostaccountQFilter(orgId, costAccountId, entityNumber,
                Boolean.TRUE.equals(param.get("isExtMarkup")), (String) param.get("costaccuntType"));
    }

    /**
     * org = orgId and costaccount = costAccountId; for an extended group account also the corporate
     * orgs and cost accounts under it. cad_costobject and cad_factnedoutputbill have no header cost
     * account and are filtered by org only.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber,
            boolean isExtMarkup, String groupAccountType) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> accountIds = new HashSet<>();
        orgIds.add(orgId);
        accountIds.add(costAccountId);
        // Only an extended, non-common account widens the filter. For example, org 1 and account
        // 10 with a corporate row for org 2 and account 20 give org in {1, 2} and costaccount in
        // {10, 20}.
        if (isExtMarkup && !GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(groupAccountType)) {
            @SuppressWarnings("unchecked")
            Map<Long, Long> corpCostaccountMap =
                    (Map<Long, Long>) getCostaccountGroupParam(costAccountId).get("corpCostaccounMap");
            // Null when the account's settings are empty, which happens when the type passed in
            // does not match those settings.
            if (corpCostaccountMap != null) {
                orgIds.addAll(corpCostaccountMap.keySet());
                accountIds.addAll(corpCostaccountMap.values());
            }
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        // Orgs and accounts are matched as separate sets, so any listed org combined with any
        // listed account passes, not only the corporate pairs.
        if (!"cad_costobject".equals(entityNumber) && !"cad_factnedoutputbill".equals(entityNumber)) {
            filter.and("costaccount", "in", accountIds);
        }
        return filter;
    }
}
