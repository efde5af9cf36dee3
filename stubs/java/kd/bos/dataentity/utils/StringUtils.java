// Stand-in of the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class StringUtils {
    public static String join(Iterable<?> items, String sep) {
        return StreamSupport.stream(items.spliterator(), false).map(String::valueOf).collect(Collectors.joining(sep));
    }

    public static String join(Object[] items, String sep) {
        return join(Arrays.asList(items), sep);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
