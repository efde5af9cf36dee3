// Stand-in of the host platform: org functions ("10" accounting, "04" production, "05" inventory, ...) from the
// entities bos_orgfunction (org has function) and bos_orgrelation (fromorg in view fromfunction -> toorg in view tofunction).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String functionCode) {
        QFilter filter = new QFilter("org", "=", orgId).and("function", "=", functionCode);
        return !QueryServiceHelper.query("bos_orgfunction", "id", filter.toArray()).isEmpty();
    }

    /** The orgs related to orgId from one function view to another, in id order of the relation rows; includeSelf puts orgId first when it has toFunction. */
    public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf && checkOrgFunction(orgId, toFunction)) {
            orgs.add(orgId);
        }
        QFilter filter = new QFilter("fromorg", "=", orgId).and("fromfunction", "=", fromFunction).and("tofunction", "=", toFunction);
        for (DynamicObject row : QueryServiceHelper.query("bos_orgrelation", "toorg", filter.toArray(), "id")) {
            if (!orgs.contains(row.getLong("toorg"))) {
                orgs.add(row.getLong("toorg"));
            }
        }
        return orgs;
    }
}
