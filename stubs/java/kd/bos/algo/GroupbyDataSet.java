// Stand-in of the host platform: groupBy(keys) with its aggregates; finish() gives the keys, then the aggregates in call order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private static final int SUM = 0, MAX = 1, MAXP = 2, COUNT = 3;
    private final DataSet src;
    private final String[] keys;
    private final List<int[]> aggs = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
        for (String k : keys) {
            fields.add(src.meta.getField(src.meta.getFieldIndex(k)));
        }
    }

    private GroupbyDataSet agg(int kind, String field, String outField) {
        int i = src.meta.getFieldIndex(field), o = src.meta.getFieldIndex(outField);
        DataType t = kind == COUNT ? DataType.IntegerType : src.meta.getField(o).getDataType();
        if (kind == SUM) {
            t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
        }
        aggs.add(new int[]{kind, i, o});
        fields.add(new Field(outField, t));
        return this;
    }

    /** Nulls count as 0; the sum is null only when every value is null. */
    public GroupbyDataSet sum(String field) {
        return agg(SUM, field, field);
    }

    public GroupbyDataSet max(String field) {
        return agg(MAX, field, field);
    }

    /** Column projectedField taken from the row with the largest maxField. */
    public GroupbyDataSet maxP(String maxField, String projectedField) {
        return agg(MAXP, maxField, projectedField);
    }

    /** Row count per group in a column named alias. */
    public GroupbyDataSet count(String alias) {
        aggs.add(new int[]{COUNT, -1, -1});
        fields.add(new Field(alias, DataType.IntegerType));
        return this;
    }

    public DataSet finish() {
        int nk = keys.length, n = fields.size();
        int[] ki = new int[nk];
        for (int i = 0; i < nk; i++) {
            ki[i] = src.meta.getFieldIndex(keys[i]);
        }
        // Per group: the output row, then one slot per aggregate for the maxP largest value.
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows) {
            Object[] o = groups.computeIfAbsent(Expr.key(r, ki), k -> {
                Object[] g = new Object[n + aggs.size()];
                for (int i = 0; i < nk; i++) {
                    g[i] = r[ki[i]];
                }
                return g;
            });
            for (int j = 0; j < aggs.size(); j++) {
                int[] a = aggs.get(j);
                int c = nk + j;
                Object v = a[1] < 0 ? null : r[a[1]];
                if (a[0] == COUNT) {
                    o[c] = o[c] == null ? 1 : (Integer) o[c] + 1;
                } else if (v == null) {
                    continue;
                } else if (a[0] == SUM) {
                    o[c] = o[c] == null ? Expr.bd(v) : ((BigDecimal) o[c]).add(Expr.bd(v));
                } else if (a[0] == MAX) {
                    o[c] = o[c] == null || Expr.compare(v, o[c]) > 0 ? v : o[c];
                } else if (o[n + j] == null || Expr.compare(v, o[n + j]) > 0) {
                    o[n + j] = v;
                    o[c] = r[a[2]];
                }
            }
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (Object[] g : groups.values()) {
            Object[] o = Arrays.copyOf(g, n);
            for (int j = 0; j < aggs.size(); j++) {
                if (aggs.get(j)[0] == SUM && o[nk + j] != null && fields.get(nk + j).getDataType() == DataType.LongType) {
                    o[nk + j] = ((BigDecimal) o[nk + j]).longValue();
                }
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
