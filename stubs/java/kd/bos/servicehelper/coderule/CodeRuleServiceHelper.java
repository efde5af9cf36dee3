// Stand-in of the host platform: bill number rules; none is configured, so no numbers are given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String entity, DynamicObject sample, String orgId, int count) {
        return null;
    }
}
