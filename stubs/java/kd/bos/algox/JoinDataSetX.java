// Stand-in of the host platform: join builder of DataSetX.leftJoin and fullJoin.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX {
    private final DataSetX left, right;
    private final boolean full;
    private final List<String> leftKeys = new ArrayList<>(), rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, boolean full) {
        this.left = left;
        this.right = right;
        this.full = full;
    }

    /** Several calls must all match. */
    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /**
     * Output columns: the left block, then the right block. One row per matching pair; unmatched
     * left rows (and, for a full join, unmatched right rows) get nulls on the other side. Null keys never match.
     */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        int[] lk = DataSetX.index(left.meta, leftKeys.toArray(new String[0]));
        int[] rk = DataSetX.index(right.meta, rightKeys.toArray(new String[0]));
        int[] li = DataSetX.index(left.meta, leftFields), ri = DataSetX.index(right.meta, rightFields);
        Field[] fs = new Field[li.length + ri.length];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = i < li.length ? left.meta.getField(li[i]) : right.meta.getField(ri[i - li.length]);
        }
        return new DataSetX(left.session, new RowMeta(fs), () -> {
            List<Object[]> rightRows = right.rows();
            Map<List<Object>, List<Integer>> byKey = new HashMap<>();
            for (int i = 0; i < rightRows.size(); i++) {
                byKey.computeIfAbsent(DataSetX.key(rightRows.get(i), rk), k -> new ArrayList<>()).add(i);
            }
            boolean[] matched = new boolean[rightRows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows()) {
                List<Object> k = DataSetX.key(l, lk);
                List<Integer> matches = k.contains(null) ? null : byKey.get(k);
                if (matches == null) {
                    out.add(row(l, li, null, ri));
                    continue;
                }
                for (int m : matches) {
                    matched[m] = true;
                    out.add(row(l, li, rightRows.get(m), ri));
                }
            }
            for (int i = 0; full && i < matched.length; i++) {
                if (!matched[i]) {
                    out.add(row(null, li, rightRows.get(i), ri));
                }
            }
            return out;
        });
    }

    private static Object[] row(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] o = new Object[li.length + ri.length];
        for (int i = 0; l != null && i < li.length; i++) {
            o[i] = l[li[i]];
        }
        for (int i = 0; r != null && i < ri.length; i++) {
            o[li.length + i] = r[ri[i]];
        }
        return o;
    }
}
