/*
 * Debug helpers for cost calculation that dump matching dataset rows as tab-separated text into a
 * task-record entry. logDataSet filters a kd algo DataSet by column value, prints a header of
 * column aliases followed by the matching rows, and hands the text to dealInfoMsg. dealInfoMsg
 * appends that text to the entry's subparam_tag and saves the record. logDataSetX wraps the same
 * logging in a group reduce over a DataSetX and passes every row through unchanged.
 * getDebugKeyword reads and then switches off an enabled debug setting for a module.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class ScaCalcDataSetLogUtils {
    /**
     * Only the first enabled setting for mod is used. A blank keyword yields null and leaves that
     * setting enabled.
     */
    public static String getDebugKeyword(String mod) {
        QFilter filter = new QFilter("mod", "=", mod);
        filter.and("isenable", "=", Boolean.TRUE);
        DynamicObject[] dyoColl =
            BusinessDataServiceHelper.load("cad_debugsetting", "id,mod,isenable,keyword", filter.toArray());
        if (dyoColl == null || dyoColl.length == 0) {
            return null;
        }
        DynamicObject dyo = dyoColl[0];
        String result = dyo.getString("keyword");
        if (result == null || StringUtils.isEmpty(result.trim())) {
            return null;
        }
        // The setting is disabled before its keyword is returned, so each keyword is handed out
        // once until it is enabled again.
        dyo.set("isenable", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {dyo});
        return result;
    }

    public static void dealInfoMsg(Long taskRecordId, Long entryId, String infoMsg) {

        // A null or empty message writes nothing and loads nothing.
        if (StringUtils.isEmpty(infoMsg)) {
            return;
        }
        DynamicObject record =
            BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord",
                "id,entryentity.id,entryentity.subparam_tag");
        if (record != null) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // Only the entry whose id equals entryId gets the message appended.
                if (entry.getLong("id") == entryId.longValue()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(entry.getString("subparam_tag"));
                    sb.append(infoMsg);
                    // The text is capped at its first 2,000,000 characters, so when it overflows
                    // the newest text is cut. For example, 1,999,990 existing characters plus 20
                    // new ones keep only 10 of the new ones.
                    entry.set("subparam_tag", StringUtils.substring(sb.toString(), 0, 2000000));
                }
            }
            // The record is saved whenever it exists, even if no entry matched.
            SaveServiceHelper.update(record);
        }
    }

    public static void logDataSet(DataSet srcDs, String colName, String compareVal, String message, Long taskRecordId,
        Long entryId) {
        // The filtering runs on srcDs itself, not on a copy.
        logDataSet(srcDs, colName, compareVal, message, taskRecordId, entryId, false);
    }

    /**
     * 将srcDs中符合过滤条件的记录追加到任务记录分录中
     * 
     * @param srcDs 数据集
     * @param colName 过滤列
     * @param compareVal 过滤值
     * @param message 打印前的信息
     * @param copy 是否复制数据集再按过滤条件检测
     */
    public static void logDataSet(DataSet srcDs, String colName, String compareVal, String message, Long taskRecordId,
        Long entryId, boolean copy) {
        // If any of the value, column, task record or entry is missing, nothing is logged.
        if (!StringUtils.isEmpty(compareVal) && !StringUtils.isEmpty(colName)
            && !CadEmptyUtils.isEmpty(taskRecordId) && !CadEmptyUtils.isEmpty(entryId)) {
            int valueIndex = srcDs.getRowMeta().getFieldIndex(colName, false);
            // The index is -1 when the dataset has no such column.
            if (valueIndex == -1) {
                return;
            }

            StringBuilder sbHead = new StringBuilder();
            sbHead.append('\n').append("logDataSetX:").append(message).append('\n');

            // When copy is true, the filtering and iteration below run on a copy rather than on
            // srcDs itself.
            DataSet ds = copy ? srcDs.copy() : srcDs;

            // 筛选
            Field field = srcDs.getRowMeta().getField(valueIndex);
            // Numeric columns get an unquoted filter such as qty=5, and string columns a quoted
            // one such as name='A'. Other types are not pre-filtered here.
            if (DataType.LongType.equals(field.getDataType())
                || DataType.IntegerType.equals(field.getDataType())) {
                ds = ds.filter(String.format("%s=%s", colName, compareVal));
            } else if (DataType.StringType.equals(field.getDataType())) {
                ds = ds.filter(String.format("%s='%s'", colName, compareVal));
            }

            // The header lists every column of srcDs, in the same order as the values printed for
            // each row.
            RowMeta rowMeta = srcDs.getRowMeta();
            int cols = rowMeta.getFieldCount();
            for (int i = 0; i < cols; i++) {
                sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
            }
            sbHead.append('\n');

            StringBuilder sb = new StringBuilder();
            Iterator<Row> iter = ds.iterator();

            while (iter.hasNext()) {
                Row row = iter.next();
                // 二次过滤
                if (row.get(valueIndex) == null || !row.getString(valueIndex).equals(compareVal)) {
                    continue;
                }
                for (int i = 0; i < cols; i++) {
                    Object obj = row.get(i);
                    sb.append(obj);
                    sb.append('\t');
                }
                sb.append('\n');
            }
            if (sb.length() == 0) {
                // If no row matched, nothing is appended, not even the header.
                return;
            }
            dealInfoMsg(taskRecordId, entryId, sbHead.append(sb).toString());
        }
    }

    /**
     * 将dsx中符合过滤条件的记录追加到任务记录分录中
     *
     * @param dsx 数据集
     * @param colName 过滤列
     * @param compareVal 过滤值
     * @param message 打印前的信息
     */
    public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, Long taskRecordId,
        Long entryId, String message) {
        // When any argument is missing or the column is absent, the dataset is returned unchanged
        // without adding a reduce step.
        if (StringUtils.isEmpty(compareVal) || StringUtils.isEmpty(colName)
            || CadEmptyUtils.isEmpty(taskRecordId) || CadEmptyUtils.isEmpty(entryId)) {
            return dsx;
        }
        int valueIndex = dsx.getRowMeta().getFieldIndex(colName, false);
        if (valueIndex < 0) {
            return dsx;
        }

        GroupReduceFunction groupFunc = new GroupReduceFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                Iterator<RowX> it = rows.iterator();
                // The rows are buffered because they are used twice, once to build the logged
                // DataSet and once to emit them again.
                List<RowX> listRow = new ArrayList<>();
                while (it.hasNext()) {
                    RowX rowx = it.next();
                    listRow.add(rowx);
                }
                DataSet ds = getDsFromAlgoxRows(listRow, null, sourceRowMeta);
                // Each group is logged as its own block, with its own header.
                logDataSet(ds, colName, compareVal, message, taskRecordId, entryId, false);
                for (RowX rowx : listRow) {
                    // The rows are re-emitted unchanged with the source meta, so the returned
                    // DataSetX carries the same rows.
                    collector.collect(rowx);
                }
            }
        };

        return dsx.reduceGroup(groupFunc);
    }

    /**
     *
     * @param rows algox中的rows
     * @param orderArr 需要order by的字段数组：示例为 [“f1 asc”,“f2 desc”]
     * @param rowMeta 元数据
     * @return kdalgo DataSet
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
        List<Object[]> dataList = new ArrayList<>(10);
        for (RowX row : rows) {
            // Each RowX contributes its value array, which must line up with rowMeta's fields.
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("getDsFromAlgoxRows").createDataSet(dataList.iterator(), rowMeta);
        // With a null orderArr the rows keep their input order.
        if (orderArr == null) {
            return ds;
        } else {
            return ds.orderBy(orderArr);
        }
    }
}
