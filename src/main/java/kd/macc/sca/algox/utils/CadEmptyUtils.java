/*
 * Null-tolerant emptiness checks used by the calculation helpers; null always counts as empty.
 */
package kd.macc.sca.algox.utils;

import java.util.Collection;

public class CadEmptyUtils {

    /** Null and 0 both mean "no id". */
    public static boolean isEmpty(Long id) {
        return id == null || id.longValue() == 0L;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(String str) {
        // Only length 0 counts as empty, so a string of spaces returns false.
        return str == null || str.isEmpty();
    }
}
