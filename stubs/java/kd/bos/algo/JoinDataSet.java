// Stand-in of the host platform: join builder of DataSet.join (inner) and leftJoin.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left, right;
    private final boolean leftOuter;
    private final List<String> leftKeys = new ArrayList<>(), rightKeys = new ArrayList<>();
    private String[] leftFields, rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    /** Several calls must all match. */
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Output columns: the left block, then the right block. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** One row per matching pair; a left join keeps unmatched left rows with null right columns. Null keys never match. */
    public DataSet finish() {
        int[] lk = index(left.meta, leftKeys.toArray(new String[0])), rk = index(right.meta, rightKeys.toArray(new String[0]));
        int[] li = index(left.meta, leftFields), ri = index(right.meta, rightFields);
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.rows) {
            byKey.computeIfAbsent(Expr.key(r, rk), k -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> k = Expr.key(l, lk);
            List<Object[]> matches = k.contains(null) ? null : byKey.get(k);
            if (matches == null && leftOuter) {
                out.add(row(l, li, null, ri));
            }
            for (int m = 0; matches != null && m < matches.size(); m++) {
                out.add(row(l, li, matches.get(m), ri));
            }
        }
        Field[] fs = new Field[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            fs[i] = left.meta.getField(li[i]);
        }
        for (int i = 0; i < ri.length; i++) {
            fs[li.length + i] = right.meta.getField(ri[i]);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    private static Object[] row(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] o = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            o[i] = l[li[i]];
        }
        for (int i = 0; r != null && i < ri.length; i++) {
            o[li.length + i] = r[ri[i]];
        }
        return o;
    }

    private static int[] index(RowMeta meta, String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
        }
        return idx;
    }
}
