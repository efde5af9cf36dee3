// Stand-in of the host platform: a grouped DataSetX. As a DataSetX its rows are the keys, then the aggregates in call order.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

public class GroupbyDataSetX extends DataSetX {
    private final DataSetX src;
    private final String[] keys;
    private final List<String[]> aggs;

    GroupbyDataSetX(DataSetX src, String[] keys, List<String[]> aggs) {
        super(src.session, meta(src.meta, keys, aggs), () -> rowsOf(group(src.meta, src.rows(), keys, aggs)));
        this.src = src;
        this.keys = keys;
        this.aggs = aggs;
    }

    /** aggs: {"sum"|"max", field, output name}. */
    private static DataSet group(RowMeta meta, List<Object[]> rows, String[] keys, List<String[]> aggs) {
        GroupbyDataSet g = toDataSet(meta, rows).groupBy(keys);
        for (String[] a : aggs) {
            g = a[0].equals("sum") ? g.sum(a[1]) : g.max(a[1]);
        }
        return g.finish();
    }

    private static RowMeta meta(RowMeta src, String[] keys, List<String[]> aggs) {
        RowMeta m = group(src, Collections.emptyList(), keys, aggs).getRowMeta();
        Field[] fs = new Field[m.getFieldCount()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = i < keys.length ? m.getField(i) : new Field(aggs.get(i - keys.length)[2], m.getField(i).getDataType());
        }
        return new RowMeta(fs);
    }

    private GroupbyDataSetX agg(String kind, String field, String alias) {
        List<String[]> list = new ArrayList<>(aggs);
        list.add(new String[]{kind, field, alias});
        return new GroupbyDataSetX(src, keys, list);
    }

    public GroupbyDataSetX sum(String field) {
        return agg("sum", field, field);
    }

    /** Sums field into a column named alias. */
    public GroupbyDataSetX sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSetX max(String field) {
        return agg("max", field, field);
    }

    /** Calls the function once per group of the source rows. */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction f) {
        return src.reduce(f, index(src.meta, keys));
    }
}
