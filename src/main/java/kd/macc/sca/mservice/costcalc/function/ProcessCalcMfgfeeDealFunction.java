/*
 * Turns each incoming cost row into two output rows: a cost-component row (datatype "1") and a
 * sub-item row (datatype "2"). For every row, flatMap first finds the matching process entry in
 * the cost-object-grouped process lists and fails the whole run if none matches. It then fills
 * both rows from the source row and the matched process, and converts machine-time quantities to
 * minutes on the component row. The constructor supplies the output schema, the process lookup map
 * and the set of sub-elements that decides the sub-item row's difftype.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * Function函数，用于复制行<br>
 * 因为一行数据需要分成两种不同类型的视角，包括：<br>
 * 1.成本组件视角：费用化与计入成本， 直接材料与直接人工视角合计，部门制造费用成本对象子项目与成本对象主项制造费用加总<br>
 * 2.子项目视角，将不同的子项目拆分为一行行的记录，便于计算与填充<br>
 * 3.机时：需要转为分钟<br>
 */
public class ProcessCalcMfgfeeDealFunction extends FlatMapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * 结果表结构
     */
    private RowMeta resultRowmeta = null;

    /** 机时单位 */
    private static final String HOUR_UNIT = "10";

    /** 机时单位(秒) */
    private static final String SECOND_UNIT = "8";

    /** 成本对象分组后的工序列表, k:成本对象，V：工序列表 */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;

    /** 物料子要素 */
    private Set<Long> matSubElement = null;

    /**
     * The output schema is built from groupFields, so it must contain every field name that
     * flatMap writes; cbProcessinfo and matSubElement are only read afterwards.
     */
    public ProcessCalcMfgfeeDealFunction(Field[] groupFields, Map<Long, List<ProcessStructInfo>> cbProcessinfo, Set<Long> matSubElement) {
        resultRowmeta = new RowMeta(groupFields);
        this.cbProcessinfo = cbProcessinfo;
        this.matSubElement = matSubElement;
    }

    /**
     * Gives callers the output schema so they can type the dataset that flatMap produces.
     */
    public RowMeta getResultRowMeta() {
        return resultRowmeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        // 根据成本对象，找相匹配的工序
        Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
        // These three values from the source row are the lookup key for the process entry match
        // below.
        Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
        Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));

        // A source row with no matching process entry aborts the calculation, and the error
        // message names the row's billno.
        ProcessStructInfo curInfo = ProcessCalcHelper.matchProcessInfo(costobject, costcenter, processentryid, cbProcessinfo, true);
        if (curInfo == null) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("费用吸收成本单“%s”未找到工序行信息。", "ProcessCalcMfgfeeDealFunction_1", "macc-sca-mservice", new Object[] {}),
                    row.getString(sourceRowMeta.getFieldIndex("billno"))));
        }

        // KD中，由于运算的row为同一个，需要拆分为多个新row传输运算

        // 拆分子项目与对象主项目，便于双维度计算结果
        // 分别复制2行，其中子项目行的成本对象主项为本身
        RowX compRow = new RowX(resultRowmeta.getFieldCount());
        // Two fresh rows sized to the output schema; any field not set below keeps the RowX
        // default.
        RowX subRow = new RowX(resultRowmeta.getFieldCount());

        // 成本对象主项
        compRow.set(resultRowmeta.getFieldIndex("maincostobject"), costobject);
        subRow.set(resultRowmeta.getFieldIndex("maincostobject"), costobject);

        // 视角类型，1-成本组件，2-子项目
        compRow.set(resultRowmeta.getFieldIndex("datatype"), "1");
        // Downstream code tells the two views apart by this value, and the save function adds only
        // datatype "2" rows into the per-object totals.
        subRow.set(resultRowmeta.getFieldIndex("datatype"), "2");

        // 联动工序获得部门
        compRow.set(resultRowmeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());
        // The cost center comes from the matched process entry, not from the source row, so both
        // rows agree with the process structure.
        subRow.set(resultRowmeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());

        // 成本对象
        compRow.set(resultRowmeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("costobject")));
        subRow.set(resultRowmeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("costobject")));

        // 工序
        compRow.set(resultRowmeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
        // The process entry id is also taken from the match, not copied from the source field of
        // the same name.
        subRow.set(resultRowmeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());

        // 费用差异本期分类，期初默认为费用化； 成本组件的费用化与计入成本枚举即与差异分类通用
        // difftype,1-计入成本,2-费用化
        compRow.set(resultRowmeta.getFieldIndex("difftype"), "2");

        // The sub-element is read once because it is used both to choose the sub-item difftype and
        // as the component row's subelement.
        Long subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
        // 子项目按对应的子要素区分费用化与计入成本
        subRow.set(resultRowmeta.getFieldIndex("difftype"), matSubElement.contains(subelementId) ? "1" : "2");

        // 要素
        compRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element")));
        subRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element")));

        // 子要素
        compRow.set(resultRowmeta.getFieldIndex("subelement"), subelementId);
        subRow.set(resultRowmeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("subelement")));

        // 资源
        compRow.set(resultRowmeta.getFieldIndex("resource"), row.get(sourceRowMeta.getFieldIndex("resource")));
        // Sub-item rows always carry resource 0, so rows that differ only by resource look the
        // same in this view.
        subRow.set(resultRowmeta.getFieldIndex("resource"), 0L);

        // 当期金额
        compRow.set(resultRowmeta.getFieldIndex("curramt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
        // The full source amount goes onto both rows, so each view on its own holds the complete
        // amount.
        subRow.set(resultRowmeta.getFieldIndex("curramt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));

        // 根据合并源类型，处理行，sourcetype,R-资源,M-物料
        String sourceType = row.getString(sourceRowMeta.getFieldIndex("sourcetype"));
        BigDecimal qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
        // Only an exact "R" takes the resource branch; any other value, including null, is handled
        // as material.
        if ("R".equals(sourceType)) {// 资源数量

            // 机时类型-转换单位
            String calcBasis = row.getString(sourceRowMeta.getFieldIndex("calcbasis"));
            // Only calcbasis "001" triggers unit conversion; other resource bases keep the
            // quantity as given.
            if ("001".equals(calcBasis)) {

                // 先将其他时间单位，统一转为分钟
                String baseUnit = row.getString(sourceRowMeta.getFieldIndex("baseunit"));
                // Example: 1.5 in the hour unit becomes 90.0 minutes.
                if (HOUR_UNIT.equals(baseUnit)) {
                    // 小时转分钟
                    qty = qty.multiply(new BigDecimal(60));
                }
                // Example: 90 in the second unit becomes 1.5000000000 at scale 10, then 1.50 after
                // the scale-2 rounding below.
                if (SECOND_UNIT.equals(baseUnit)) {
                    // 秒转分钟
                    qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                }

            }

            // 成本类型：有资源为定额，无资源为空
            compRow.set(resultRowmeta.getFieldIndex("costlevel"),
                CadEmptyUtils.isEmpty(row.getLong(sourceRowMeta.getFieldIndex("resource"))) ? "" : "2");
            // 当期数量
            compRow.set(resultRowmeta.getFieldIndex("currqty"), qty.setScale(2, RoundingMode.HALF_UP));

            // 计算方式
            compRow.set(resultRowmeta.getFieldIndex("calcbasis"), row.getString(sourceRowMeta.getFieldIndex("calcbasis")));

            // Resource rows carry no material identity, and their precision is set to 2 to match
            // the scale used for currqty above.
            compRow.set(resultRowmeta.getFieldIndex("material"), 0L);
            compRow.set(resultRowmeta.getFieldIndex("auxpty"), 0L);
            compRow.set(resultRowmeta.getFieldIndex("matversion"), 0L);
            compRow.set(resultRowmeta.getFieldIndex("keycolid"), 0L);
            compRow.set(resultRowmeta.getFieldIndex("matprecision"), 2);
        } else {// 物料数量

            // 当期数量
            compRow.set(resultRowmeta.getFieldIndex("currqty"), qty);
            // 成本类型，物料默认定额
            compRow.set(resultRowmeta.getFieldIndex("costlevel"), "2");

            // 计算方式
            compRow.set(resultRowmeta.getFieldIndex("calcbasis"), "");

            // 物料成本项目，材料直接填充即可
            compRow.set(resultRowmeta.getFieldIndex("material"), row.get(sourceRowMeta.getFieldIndex("material")));
            // Material rows keep the source quantity unrounded and copy the material, auxpty,
            // precision and keycolid, while matversion is always 0.
            compRow.set(resultRowmeta.getFieldIndex("auxpty"), row.get(sourceRowMeta.getFieldIndex("auxpty")));
            compRow.set(resultRowmeta.getFieldIndex("matversion"), 0L);
            compRow.set(resultRowmeta.getFieldIndex("matprecision"), row.get(sourceRowMeta.getFieldIndex("matprecision")));
            compRow.set(resultRowmeta.getFieldIndex("keycolid"), row.get(sourceRowMeta.getFieldIndex("keycolid")));
        }

        // 子项目不记录物料与数量信息
        subRow.set(resultRowmeta.getFieldIndex("material"), 0L);
        subRow.set(resultRowmeta.getFieldIndex("auxpty"), 0L);
        subRow.set(resultRowmeta.getFieldIndex("matversion"), 0L);
        subRow.set(resultRowmeta.getFieldIndex("keycolid"), 0L);
        subRow.set(resultRowmeta.getFieldIndex("matprecision"), 0);
        subRow.set(resultRowmeta.getFieldIndex("currqty"), BigDecimal.ZERO);
        // Sub-item rows hold only the amount: quantity zero, no cost level and no material data,
        // whatever the source type.
        subRow.set(resultRowmeta.getFieldIndex("costlevel"), "");
        // 计算方式
        subRow.set(resultRowmeta.getFieldIndex("calcbasis"), "");

        // Both rows are emitted for every input row, the component row first.
        collector.collect(compRow);
        collector.collect(subRow);
    }

}
