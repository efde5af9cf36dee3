// Stand-in of the host platform: an ORM query as the input of an algox job, read through QueryServiceHelper.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;
    private DataSet dataSet;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    /** rowMeta names and types the select's columns by position. */
    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta != null ? rowMeta : getDataSet().getRowMeta();
    }

    /** Runs the query once. */
    public DataSet getDataSet() {
        if (dataSet == null) {
            dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
            if (rowMeta != null) {
                List<Object[]> rows = new ArrayList<>();
                for (Row r : dataSet) {
                    Object[] v = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < v.length; i++) {
                        switch (rowMeta.getField(i).getDataType()) {
                            case LongType: v[i] = r.getLong(i); break;
                            case IntegerType: v[i] = r.getInteger(i); break;
                            case BigDecimalType: v[i] = r.getBigDecimal(i); break;
                            case StringType: v[i] = r.getString(i); break;
                            default: v[i] = r.get(i);
                        }
                    }
                    rows.add(v);
                }
                dataSet = Algo.create(algoKey).createDataSet(rows.iterator(), rowMeta);
            }
        }
        return dataSet;
    }
}
