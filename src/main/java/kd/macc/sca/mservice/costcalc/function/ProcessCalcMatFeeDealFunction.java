/*
 * Reduces the material allocation rows of one group into rows laid out by the given group fields.
 * The first row alone yields a datatype "1" row carrying its qty and amount. Every row adds its
 * amount_sub into one datatype "2" row per subelement. Those per-subelement totals are then
 * multiplied by the first row's qty and rounded to the amount precision. The gap between the first
 * row's amount and their rounded sum is added to the largest subelement row, so the datatype "2"
 * rows add up to that amount. A row with no matching process line aborts with a business exception
 * naming its bill number.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * @desc:材料分配单处理
 */
public class ProcessCalcMatFeeDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta resultRowmeta = null;
    /**
     * Subelement ids that get difftype "1"; every other subelement gets "2".
     */
    private Set<Long> matSubElement = null;
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    /**
     * Scale for rounding the scaled subelement amounts; the constructor always overwrites this
     * default.
     */
    private int amtPricision = 2;

    /**
     * groupFields must include every column name set in reduce, because each is located with
     * getFieldIndex.
     */
    public ProcessCalcMatFeeDealFunction(Field[] groupFields,
                                         Set<Long> matSubElement,
                                         Map<Long, List<ProcessStructInfo>> cbProcessinfo,
                                         int amtPricision) {
        resultRowmeta = new RowMeta(groupFields);
        this.matSubElement = matSubElement;
        this.cbProcessinfo = cbProcessinfo;
        this.amtPricision = amtPricision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowmeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Row counter; only the row at position 0 builds the datatype "1" row.
        int i = 0;
        //当前工序信息
        ProcessStructInfo curInfo = null;
        // Stays null when the first row has no qty, in which case subelement amounts are emitted
        // unscaled.
        BigDecimal qty = null;
        //按科目纬度
        Map<Long, RowX> subelementRowMap = new HashMap<>(10);
        BigDecimal subAmt = BigDecimal.ZERO;
        BigDecimal comAmt = BigDecimal.ZERO;
        for (RowX row : rows) {
            Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
            Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
            Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));

            // The match is made once, and later rows reuse the first row's process line.
            if (curInfo == null) {
                //根据成本对象、成本中心和工序分录id匹配工序信息，工序信息构建逻辑特殊
                curInfo = ProcessCalcHelper.matchProcessInfo(costobject, costcenter, processentryid, cbProcessinfo, true);
            }
            // Matching is retried only while curInfo is null and a failure throws at once, so this
            // can only fire on the first row.
            if (curInfo == null) {
                String msg = ResManager.loadKDString("材料分配单“%s”未找到工序行信息。", "ProcessCalcMatFeeDealFunction_1", "macc-sca-mservice", new Object[0]);
                throw new KDBizException(String.format(msg, row.getString(sourceRowMeta.getFieldIndex("billno"))));
            }

            if (i == 0) {
                qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
                //构建g1完工材料费用
                RowX compRow = new RowX(resultRowmeta.getFieldCount());
                compRow.set(resultRowmeta.getFieldIndex("maincostobject"), costobject);
                compRow.set(resultRowmeta.getFieldIndex("datatype"), "1");//实时生成
                compRow.set(resultRowmeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());
                compRow.set(resultRowmeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("costobject")));
                compRow.set(resultRowmeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());

                //第一条数据可取
                Long subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
                // difftype comes from the first row's subelement only.
                compRow.set(resultRowmeta.getFieldIndex("difftype"), matSubElement.contains(subelementId) ? "1" : "2");//材料类还是加工费
                compRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element")));
                compRow.set(resultRowmeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("subelement")));
                compRow.set(resultRowmeta.getFieldIndex("resource"), 0L);

                compRow.set(resultRowmeta.getFieldIndex("material"), row.get(sourceRowMeta.getFieldIndex("material")));
                compRow.set(resultRowmeta.getFieldIndex("auxpty"), row.get(sourceRowMeta.getFieldIndex("auxpty")));
                compRow.set(resultRowmeta.getFieldIndex("matversion"), row.get(sourceRowMeta.getFieldIndex("matversion")));
                compRow.set(resultRowmeta.getFieldIndex("keycolid"), row.get(sourceRowMeta.getFieldIndex("keycolid")));
                compRow.set(resultRowmeta.getFieldIndex("currqty"), row.get(sourceRowMeta.getFieldIndex("qty")));

                //最终还是反算
                compRow.set(resultRowmeta.getFieldIndex("curramt"), row.get(sourceRowMeta.getFieldIndex("amount")));
                // Target total for the tail-difference step below.
                comAmt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount");

                compRow.set(resultRowmeta.getFieldIndex("costlevel"), "");
                compRow.set(resultRowmeta.getFieldIndex("calcbasis"), "");
                compRow.set(resultRowmeta.getFieldIndex("matprecision"), row.get(sourceRowMeta.getFieldIndex("matprecision")));
                collector.collect(compRow);
            }

            //金额s收集为g3
            Long subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
            // Repeated subelements add amount_sub onto the row created for the first occurrence.
            if (subelementRowMap.containsKey(subelementId)) {
                RowX subRow = subelementRowMap.get(subelementId);
                BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(subRow, resultRowmeta, "curramt");
                BigDecimal amountSub = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount_sub");
                subRow.set(resultRowmeta.getFieldIndex("curramt"), curramt.add(amountSub));
            } else {
                RowX subRow = new RowX(resultRowmeta.getFieldCount());
                subRow.set(resultRowmeta.getFieldIndex("maincostobject"), costobject);
                subRow.set(resultRowmeta.getFieldIndex("datatype"), "2");
                subRow.set(resultRowmeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());
                subRow.set(resultRowmeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("costobject")));
                subRow.set(resultRowmeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
                subRow.set(resultRowmeta.getFieldIndex("difftype"), matSubElement.contains(subelementId) ? "1" : "2");//材料类还是加工费
                subRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element")));
                subRow.set(resultRowmeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("subelement")));
                subRow.set(resultRowmeta.getFieldIndex("resource"), 0L);

                subRow.set(resultRowmeta.getFieldIndex("material"), 0L);
                subRow.set(resultRowmeta.getFieldIndex("auxpty"), 0L);
                subRow.set(resultRowmeta.getFieldIndex("matversion"), 0L);
                subRow.set(resultRowmeta.getFieldIndex("matprecision"), 0);
                subRow.set(resultRowmeta.getFieldIndex("keycolid"), 0L);
                subRow.set(resultRowmeta.getFieldIndex("costlevel"), "");
                subRow.set(resultRowmeta.getFieldIndex("calcbasis"), "");

                subRow.set(resultRowmeta.getFieldIndex("currqty"), BigDecimal.ZERO);
                // Starts from the raw amount_sub; scaling by qty happens only after all rows are
                // summed.
                subRow.set(resultRowmeta.getFieldIndex("curramt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("amount_sub")));
                subelementRowMap.put(subelementId, subRow);
            }

            i++;
        }

        RowX maxRow = null;
        for (RowX subRow : subelementRowMap.values()) {
            BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(subRow, resultRowmeta, "curramt");
            if (qty != null) {
                // E.g. qty 4 and summed amount_sub 0.333 give 1.332, stored as 1.33 at precision
                // 2.
                curramt = qty.multiply(curramt).setScale(amtPricision, RoundingMode.HALF_UP);
                subRow.set(resultRowmeta.getFieldIndex("curramt"), curramt);
            }
            //找到金额最大行
            if (maxRow == null) {
                maxRow = subRow;
            } else {
                // Strict less-than keeps the earlier row on ties, in HashMap iteration order.
                if (ProcessCalcHelper.getBigDecimalVal(maxRow, resultRowmeta, "curramt").compareTo(curramt) < 0) {
                    maxRow = subRow;
                }
            }
            subAmt = subAmt.add(curramt);
        }

        // 根据父版汇总的总金额，按科目多退少补 防止尾差
        if (maxRow != null && comAmt.compareTo(subAmt) != 0) {
            BigDecimal diff = comAmt.subtract(subAmt);
            BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(maxRow, resultRowmeta, "curramt");
            maxRow.set(resultRowmeta.getFieldIndex("curramt"), curramt.add(diff));
        }
        // Subelement rows are emitted only after the adjustment, while the datatype "1" row was
        // already emitted during the loop.
        for (RowX subRow : subelementRowMap.values()) {
            collector.collect(subRow);
        }

    }
}
