/*
 * Batches a list into chunks typed as Object lists.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

public class CadListUtils {

    /**
     * Splits the list, in order, into chunks of at most batchSize elements.
     */
    public static List<List<Object>> splitLists(List<?> list, int batchSize) {
        List<List<Object>> lists = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            // batchSize must be positive, and each chunk is a copy of a subList view. Example: 7
            // items with batchSize 3 give sizes 3, 3, 1.
            lists.add(new ArrayList<>(list.subList(i, Math.min(i + batchSize, list.size()))));
        }
        return lists;
    }
}
