/*
 * Null-tolerant emptiness checks for collections, maps, ids and arrays; null always counts as
 * empty.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A null or 0 id is empty.
     */
    public static boolean isEmpty(Long id) {
        // Example: null and 0L both return true; 5L returns false.
        return id == null || id.longValue() == 0L;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
