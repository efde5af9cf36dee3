// Stand-in of the host platform: queries over entities (see Orm.select for the select syntax).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Orm;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.query(entity, select, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Columns: ids/refs/long Long, decimal BigDecimal, int Integer, date Date, text String, bool the String "1"/"0". */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<Prop> columns = new ArrayList<>();
        List<Object[]> rows = Orm.select(entity, select, filters, orderBy, columns);
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            String type = columns.get(i).type;
            fields[i] = new Field(columns.get(i).name, type.equals("int") ? DataType.IntegerType : type.equals("decimal") ? DataType.BigDecimalType
                : type.equals("date") ? DataType.DateType : type.matches("long|ref") ? DataType.LongType : DataType.StringType);
            for (Object[] r : type.equals("bool") ? rows : new ArrayList<Object[]>()) {
                r[i] = r[i] == null ? null : (Boolean) r[i] ? "1" : "0";
            }
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = Orm.ids(EntityMetadataCache.getDataEntityType(entity), filters, orderBy);
        return top >= 0 && ids.size() > top ? ids.subList(0, top) : ids;
    }
}
