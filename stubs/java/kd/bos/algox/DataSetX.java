// Stand-in of the host platform: a lazy node of an algox job. Its RowMeta is known when it is built;
// its rows are computed once, when the JobSession commits.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;

public class DataSetX {
    final JobSession session;
    final RowMeta meta;
    private final Supplier<List<Object[]>> op;
    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> op) {
        this.session = session;
        this.meta = meta;
        this.op = op;
    }

    /** The rows, computed on first use; nobody changes the arrays afterwards (functions get copies). */
    List<Object[]> rows() {
        if (rows == null) {
            rows = op.get();
        }
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public void output(DataSetOutput output) {
        session.outputs.put(output.getId(), this);
    }

    public void output(IgnoreOutput output) {
        session.outputs.put(output, this);
    }

    /** Positional, duplicates kept. */
    public DataSetX union(DataSetX other) {
        return new DataSetX(session, meta, () -> {
            List<Object[]> out = new ArrayList<>(rows());
            out.addAll(other.rows());
            return out;
        });
    }

    public DataSetX map(MapFunction f) {
        f.sourceRowMeta = meta;
        return new DataSetX(session, f.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows()) {
                RowX x = f.map(new RowX(r.clone()));
                if (x != null) {
                    out.add(x.values().clone());
                }
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction f) {
        f.sourceRowMeta = meta;
        return new DataSetX(session, f.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows()) {
                f.flatMap(new RowX(r.clone()), x -> out.add(x.values().clone()));
            }
            return out;
        });
    }

    /** All rows as one group. */
    public DataSetX reduceGroup(GroupReduceFunction f) {
        return reduce(f, new int[0]);
    }

    /** Each group gets its own copies of its rows, in input order. */
    DataSetX reduce(GroupReduceFunction f, int[] keys) {
        f.sourceRowMeta = meta;
        return new DataSetX(session, f.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] r : rows()) {
                groups.computeIfAbsent(key(r, keys), k -> new ArrayList<>()).add(new RowX(r.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> g : groups.values()) {
                f.reduce(g, x -> out.add(x.values().clone()));
            }
            return out;
        });
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields, Collections.emptyList());
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, false);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(this, right, true);
    }

    /** Appends the fields at the end, each with its constant value. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        List<Field> fs = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            fs.add(meta.getField(i));
        }
        fs.addAll(Arrays.asList(fields));
        return new DataSetX(session, new RowMeta(fs.toArray(new Field[0])), () -> {
            List<Object[]> out = new ArrayList<>();
            int n = meta.getFieldCount();
            for (Object[] r : rows()) {
                Object[] o = Arrays.copyOf(r, n + values.length);
                System.arraycopy(values, 0, o, n, values.length);
                out.add(o);
            }
            return out;
        });
    }

    public DataSetX filter(String expr) {
        return new DataSetX(session, meta, () -> rowsOf(toDataSet(meta, rows()).filter(expr)));
    }

    public DataSetX select(String[] fields) {
        return new DataSetX(session, toDataSet(meta, Collections.emptyList()).select(fields).getRowMeta(),
            () -> rowsOf(toDataSet(meta, rows()).select(fields)));
    }

    /** The first row of each key, all columns. */
    public DataSetX distinct(String[] fields) {
        int[] keys = index(meta, fields);
        return new DataSetX(session, meta, () -> {
            Map<List<Object>, Object[]> first = new LinkedHashMap<>();
            for (Object[] r : rows()) {
                first.putIfAbsent(key(r, keys), r);
            }
            return new ArrayList<>(first.values());
        });
    }

    static DataSet toDataSet(RowMeta meta, List<Object[]> rows) {
        return Algo.create("algox").createDataSet(rows.iterator(), meta);
    }

    /** All rows of ds, whatever its cursor. */
    static List<Object[]> rowsOf(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds.copy()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    static int[] index(RowMeta meta, String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
        }
        return idx;
    }

    /** Grouping/joining key: equal numbers give equal keys whatever their class. */
    static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Object v = row[idx[i]];
            k[i] = v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
        }
        return Arrays.asList(k);
    }
}
