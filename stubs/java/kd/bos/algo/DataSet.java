// Stand-in of the host platform: rows in memory with a RowMeta. Operations build new sets from all
// rows and never consume this one; iteration (iterator, hasNext/next) moves a cursor.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {
    final RowMeta meta;
    final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(rows.get(pos++), meta);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Releases nothing in this stub, unlike the platform's DataSet, whose close frees the
     * resources behind the set.
     */
    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.isTrue(e.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** A comma separated list of "expr [as] alias" or column names. */
    public DataSet select(String exprs) {
        List<String> names = new ArrayList<>();
        return project(Expr.parseList(exprs, meta, names), names);
    }

    public DataSet select(String[] fields) {
        List<Expr> es = new ArrayList<>();
        for (String f : fields) {
            es.add(Expr.column(meta, f));
        }
        return project(es, Arrays.asList(fields));
    }

    /** Appends a column computed by expr. */
    public DataSet addField(String expr, String alias) {
        List<Expr> es = new ArrayList<>();
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        for (String n : names) {
            es.add(Expr.column(meta, n));
        }
        es.add(Expr.parse(expr, meta));
        names.add(alias);
        return project(es, names);
    }

    private DataSet project(List<Expr> es, List<String> names) {
        Field[] fs = new Field[es.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(names.get(i), es.get(i).type);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                o[i] = es.get(i).eval(r);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    /** Positional: the others must have the same columns in the same order. Duplicates are kept. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            out.addAll(o.rows);
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /** Each entry is "field", "field asc" or "field desc"; nulls come first in ascending order. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> a[i] == null ? (b[i] == null ? 0 : -1)
                : b[i] == null ? 1 : Expr.compare(a[i], b[i]);
            cmp = cmp.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    /** Drops whole-row duplicates, keeping the first. */
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(Expr.key(r, all))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }
}
