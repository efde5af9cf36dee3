/*
 * Collapses each group into one row. The row keeps the maincostobject, subelement, material,
 * auxpty and keycolid of the first row. It adds a fastjson string of a map from each calckeycol id
 * to the sum of subcurrqty over the rows with that id. An empty group emits nothing.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @desc: 关键项处理
 */
public class ProcessCalcKeycolDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Output layout: five identifying ids taken from the first row plus the serialised quantity
     * map.
     */
    private RowMeta resultRowmeta = new RowMeta(new Field[]{
            new Field("maincostobject", DataType.LongType),
            new Field("subelement", DataType.LongType),
            new Field("material", DataType.LongType),
            new Field("auxpty", DataType.LongType),
            new Field("keycolid", DataType.LongType),
            new Field("keycoljson", DataType.StringType)});

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowmeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX baseRow = null;
        Map<Long, BigDecimal> calckeycolQtyMap = new HashMap<>(10);
        for (RowX row : rows) {
            // Identifying columns are copied only once, from the first row, so they are assumed
            // equal across the group.
            if (baseRow == null) {
                baseRow = new RowX(resultRowmeta.getFieldCount());
                baseRow.set(resultRowmeta.getFieldIndex("maincostobject"), row.getLong(sourceRowMeta.getFieldIndex("maincostobject")));
                baseRow.set(resultRowmeta.getFieldIndex("subelement"), row.getLong(sourceRowMeta.getFieldIndex("subelement")));
                baseRow.set(resultRowmeta.getFieldIndex("material"), row.getLong(sourceRowMeta.getFieldIndex("material")));
                baseRow.set(resultRowmeta.getFieldIndex("auxpty"), row.getLong(sourceRowMeta.getFieldIndex("auxpty")));
                baseRow.set(resultRowmeta.getFieldIndex("keycolid"), row.getLong(sourceRowMeta.getFieldIndex("keycolid")));
            }

            Long calckeycol = row.getLong(sourceRowMeta.getFieldIndex("calckeycol"));
            BigDecimal subcurrqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "subcurrqty");
            // Sums quantities per calckeycol; e.g. rows (5, 2), (5, 3), (6, 1) give the map 5 to 5
            // and 6 to 1.
            if (calckeycolQtyMap.containsKey(calckeycol)) {
                subcurrqty = subcurrqty.add(calckeycolQtyMap.get(calckeycol));
            }
            calckeycolQtyMap.put(calckeycol, subcurrqty);
        }

        // Both conditions hold as soon as one row has been read, since every row puts an entry
        // into the map.
        if (baseRow != null && !calckeycolQtyMap.isEmpty()) {
            baseRow.set(resultRowmeta.getFieldIndex("keycoljson"), JSON.toJSONString(calckeycolQtyMap));
            collector.collect(baseRow);
        }
    }

}
