/*
 * Batches a list into fixed-size chunks.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

public class CadListUtils {

    /**
     * Splits the list, in order, into consecutive chunks of at most size elements.
     */
    public static <T> List<List<T>> splitLists(List<T> list, int size) {
        List<List<T>> lists = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            // size must be positive. Each chunk is copied out of the subList view, so it does not
            // depend on the source list. Example: 5 items with size 2 give [a,b], [c,d], [e].
            lists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return lists;
    }
}
