/*
 * Reduces each group of fact-table expense rows to one amount per process line and subelement.
 * Each row is matched to a process line of its cost object, and rows are bucketed by that line.
 * Within a bucket, current plus finished amounts are summed per subelement, and completion
 * quantity is summed once per distinct bill id. A bucket emits rows marked datatype "2" only when
 * that quantity equals the second entry of the process line's quantity array for the cost object.
 * Otherwise it emits nothing.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * @desc: 事实表工序费用归集
 *
 */
public class ProcessCalcFactAmtColFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta resultRowmeta = null;
    /**
     * Process lines keyed by main cost object id; a group whose key has no entry produces no
     * output.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;

    public ProcessCalcFactAmtColFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo) {
        resultRowmeta = new RowMeta(new Field[]{
                new Field("datatype", DataType.StringType),
                new Field("costobject", DataType.LongType),
                new Field("processentryid", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("factamt", DataType.BigDecimalType)});
        this.cbProcessinfo = cbProcessinfo;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowmeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // <工序分录id,工序行数据列表>
        Map<Long, List<RowX>> processRows = new HashMap<>();
        // maincostobject, costobject and infos are read only from the first row, so every row of
        // the group is treated as belonging to that cost object.
        Long maincostobject = 0L;
        Long costobject = 0L;
        List<ProcessStructInfo> infos = null;
        for (RowX row : rows) {
            Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
            Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));

            //可用产品成本对象
            if (infos == null) {
                maincostobject = row.getLong(sourceRowMeta.getFieldIndex("maincostobject"));
                costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
                // When the row has no main cost object, the cost object itself is used as the
                // lookup key.
                if (CadEmptyUtils.isEmpty(maincostobject)) {
                    maincostobject = costobject;
                }
                infos = cbProcessinfo.get(maincostobject);
                // Returning here drops the whole group, not just this row.
                if (infos == null) {
                    return;
                }
            }

            //根据成本中心匹配工序行
            ProcessStructInfo curInfo = ProcessCalcHelper.matchProcessInfo(costcenter, processentryid, infos, false);
            // Rows whose cost center and process entry match no process line are left out of every
            // total.
            if (curInfo == null) {
                continue;
            }

            //按工序分组
            processRows.computeIfAbsent(curInfo.getProcessentryid(), t -> new ArrayList<>()).add(row);
        }

        //处理每道工序
        for (Map.Entry<Long, List<RowX>> entry : processRows.entrySet()) {
            ProcessStructInfo curInfo = null;
            //获取工序信息
            for (ProcessStructInfo info : infos) {
                if (entry.getKey().equals(info.getProcessentryid())) {
                    curInfo = info;
                    break;
                }
            }
            if (curInfo != null) {
                // SUM(本期材料费用合计+完工材料费用合计) ... 费用按科目（核算纬度）汇总
                Map<Long, RowX> subelementAmtMap = new HashMap<>();
                Set<Long> billIds = new HashSet<>(10);
                boolean isContainFinishAmt = false;
                BigDecimal totalQty = BigDecimal.ZERO;
                for (RowX row : entry.getValue()) {
                    Long id = row.getLong(sourceRowMeta.getFieldIndex("id"));
                    // A bill with several subelement rows adds its completeqty only once; e.g.
                    // bill 7 with two rows of completeqty 10 gives totalQty 10, not 20.
                    if (billIds.add(id)) {
                        BigDecimal qty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "completeqty");
                        totalQty = totalQty.add(qty);
                    }

                    //本期金额+完工金额
                    BigDecimal amount = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount");
                    // Read directly rather than through the helper, so a null finishamount is
                    // skipped instead of being added.
                    BigDecimal finishamount = row.getBigDecimal(sourceRowMeta.getFieldIndex("finishamount"));
                    if (finishamount != null) {
                        isContainFinishAmt = true;
                        amount = amount.add(finishamount);
                    }

                    //按科目汇总费用
                    Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
                    // The first row seen for a subelement becomes the accumulator and has its
                    // amount overwritten with amount plus finishamount. E.g. (5, 3) then (2, null)
                    // gives 8 then 10.
                    RowX etrow = subelementAmtMap.get(subelement);
                    if (etrow != null) {
                        BigDecimal etamount = ProcessCalcHelper.getBigDecimalVal(etrow, sourceRowMeta, "amount");
                        etrow.set(sourceRowMeta.getFieldIndex("amount"), etamount.add(amount));
                    } else {
                        row.set(sourceRowMeta.getFieldIndex("amount"), amount);
                        subelementAmtMap.put(subelement, row);
                    }
                }

                //产量相等,则取事实表费用
                BigDecimal[] factqtyArr = curInfo.getCostobjectQty().get(costobject);
                // compareTo ignores scale, so 10 and 10.00 count as equal quantities.
                if (factqtyArr != null && totalQty.compareTo(factqtyArr[1]) == 0) {
                    for (RowX erow : subelementAmtMap.values()) {
                        RowX colRow = new RowX(resultRowmeta.getFieldCount());
                        colRow.set(resultRowmeta.getFieldIndex("costobject"), erow.get(sourceRowMeta.getFieldIndex("costobject")));
                        colRow.set(resultRowmeta.getFieldIndex("datatype"), "2");//事实表
                        colRow.set(resultRowmeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
                        colRow.set(resultRowmeta.getFieldIndex("subelement"), erow.get(sourceRowMeta.getFieldIndex("subelement")));
                        colRow.set(resultRowmeta.getFieldIndex("factamt"), erow.get(sourceRowMeta.getFieldIndex("amount")));

                        collector.collect(colRow);
                    }
                }
            }
        }
    }

}
