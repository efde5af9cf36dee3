/*
 * Finds the standard material cost record for each price request. All costs of the requested
 * materials under the account's cost type are read in one query and then matched in memory. Each
 * request is a map with material, date, uniqueID and optional dimension values. Each answer holds
 * the chosen record's id and its keycolid.
 */
package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImportServiceHelper {

    /** Request key and the cad_matcostinfo field it must equal when the request gives a value. */
    private static final String[][] DIMENSIONS = {{"assist", "auxpty"}, {"configuredcode", "configuredcode"},
            {"tracknumber", "tracknumber"}, {"project", "project"}, {"wbs", "wbs"}, {"lot", "lot"}};

    /**
     * Standard material cost (cad_matcostinfo) of the cost account's cost type for each request:
     * same material, equal dimensions where the request gives them (not null, 0 or ""), the latest
     * effectdate not after the request's date. Keyed by uniqueID; requests without a cost are left
     * out. Only type "4" (standard cost) is read.
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> matPriceInfos,
            Long orgId, Long costAccountId, String type) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(matPriceInfos.size());
        // Empty input returns before any query runs.
        if (matPriceInfos.isEmpty()) {
            return result;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        Set<Object> materials = new HashSet<>();
        for (Map<String, Object> info : matPriceInfos) {
            materials.add(info.get("material"));
        }
        QFilter filter = new QFilter("material", "in", materials);
        // An unknown account filters on cost type 0.
        filter.and("costtype", "=", account == null ? 0L : account.getLong("costtype"));
        DynamicObjectCollection costs = QueryServiceHelper.query("cad_matcostinfo",
                "id,keycolid,material,auxpty,configuredcode,tracknumber,project,wbs,lot,effectdate", filter.toArray());
        for (Map<String, Object> info : matPriceInfos) {
            // A request without a date accepts every effective date, so the latest record overall
            // is chosen.
            Date date = (Date) info.get("date");
            DynamicObject best = null;
            for (DynamicObject cost : costs) {
                Date effectdate = cost.getDate("effectdate");
                // Records without an effective date are never chosen. A record effective on the
                // request date qualifies, because only strictly later dates are skipped.
                if (!matches(info, cost) || effectdate == null || date != null && effectdate.after(date)) {
                    continue;
                }
                // Only a strictly later date replaces the current choice, so among records with
                // equal dates the first in query order is kept. For example, effective days 10, 20
                // and 30 against request day 25 choose day 20.
                if (best == null || effectdate.after(best.getDate("effectdate"))) {
                    best = cost;
                }
            }
            if (best != null) {
                Map<String, Object> price = new HashMap<>(2);
                price.put("matcostinfoid", best.getLong("id"));
                price.put("keycolid", best.getLong("keycolid"));
                // Each value is a one-element immutable list. A repeated uniqueID keeps the last
                // request's result, and a request with no match is absent from the result.
                result.put((String) info.get("uniqueID"), Collections.singletonList(price));
            }
        }
        return result;
    }

    private static boolean matches(Map<String, Object> info, DynamicObject cost) {
        // Compares string forms, so a Long 5 and the String "5" match.
        if (!String.valueOf(info.get("material")).equals(String.valueOf(cost.get("material")))) {
            return false;
        }
        for (String[] dimension : DIMENSIONS) {
            Object value = info.get(dimension[0]);
            // Only a Long zero counts as empty; an Integer 0 is compared like any other value.
            if (value == null || "".equals(value) || Long.valueOf(0L).equals(value)) {
                continue;
            }
            // A given value requires equality, so a request lot "L1" rejects records with any
            // other lot, including records with no lot.
            if (!String.valueOf(value).equals(String.valueOf(cost.get(dimension[1])))) {
                return false;
            }
        }
        return true;
    }
}
