/*
 * Reads allocation standards from sca_proallocstd into maps keyed by cost center id text, and
 * resolves one cost center's code with a fall back to the "0" entry.
 */
package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WIP (product) allocation standards kept in sca_proallocstd per cost center of an org and cost
 * account; maps are keyed by the cost center id, "0" being the account default. Codes: "0" WIP
 * not allocated, "1" by finished product, "2" by equivalent units, "5" completion not allocated,
 * other codes by quantity put in.
 */
public class ProAllocStdHelper {

    /**
     * The standard of the cost center, else the account default; null when neither is set. The
     * standard is kept per cost center only, so manuOrgId and costObjectId (callers pass 0) do not
     * take part in the lookup.
     */
    public static String getProAllocStd(Map<String, String> proAllocStdMap, long manuOrgId, Long costCenterId, long costObjectId) {
        // String.valueOf of a null costCenterId gives "null", which never matches a key built from
        // getLong, so the default is used. Likewise, cost center 101 with no row of its own gets
        // the "0" entry.
        String std = proAllocStdMap.get(String.valueOf(costCenterId));
        return std != null ? std : proAllocStdMap.get("0");
    }

    /** Standards for unabsorbed costs, keyed like the map read by getProAllocStd. */
    public static Map<String, String> getUnAbsorbAllocStdMap(Long orgId, Long costAccountId) {
        return getAllocStdMap(orgId, costAccountId, "unabsorbstd");
    }

    /** Cost center id (0 for the default row) to the code held in the given field. */
    public static Map<String, String> getAllocStdMap(Long orgId, Long costAccountId, String stdField) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        Map<String, String> stdMap = new HashMap<>();
        // The query has no sort order; if two rows share a cost center, the one read later
        // overwrites the earlier in the map.
        for (DynamicObject row : QueryServiceHelper.query("sca_proallocstd", "costcenter," + stdField, filter.toArray())) {
            stdMap.put(String.valueOf(row.getLong("costcenter")), row.getString(stdField));
        }
        return stdMap;
    }
}
