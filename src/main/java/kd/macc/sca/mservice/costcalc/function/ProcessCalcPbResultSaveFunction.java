/*
 * Saves one group of calculated rows, all sharing a main cost object, as calculation result
 * entries by batch SQL insert. For each input row, reduce builds one entry parameter array and,
 * for component rows that carry keycoljson, sub-entry arrays that share that entry's generated id.
 * Sub-item rows (datatype "2") are also added into running amount totals per cost object. After
 * the loop, reduce appends one summary row for every cost object of the main item, using
 * quantities from CalcResultObjectInfo and the accumulated amounts. It then writes entries and
 * sub-entries in two batches and sends nothing to the collector.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * GroupReduce保存函数
 * </p>
 */
public class ProcessCalcPbResultSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The SQL has 30 columns and 30 placeholders; every parameter array built in reduce must
     * follow this order, and addTotalAmt relies on the amount columns sitting at the odd positions
     * from 17 to 29.
     */
    private static final String INSERT_SQL1 =
        "insert into t_sca_calcresultentry(fid,fentryid,fcaltype,fdatatype,fdifftype,fcostobjectid,fproducttype,felementid,fsubelementid,fresourceid,fcostlevel,fcalcbasis,fmaterialid,fauxpty,fmatversionid,fkeycolid,"
            + "fpdstartqty,fpdstartamount,fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,fdiffqty,fdiff,ftotalqty,ftotalamount,fstdqty,fstdamount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /** 子单据体插入 */
    private static final String subentryInsertSql =
        "insert into t_sca_calcresultsubentry(fentryid,fdetailid,fseq,fcalckeycolid,fsubcurrqty) values(?,?,?,?,?)";

    /**
     * key：成本对象主项id，value: key-成本对象id,value-成本对象信息-直接带数量<br>
     * 用于获取合计行的数量
     */
    private Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap = null;

    /** 结果id对应信息，key：成本对象id，value：结果单id */
    private Map<Long, Long> cbCalcresultIdMap = null;

    /** 成本计算参数 */
    private ProcessInCalcParam processCalcParam = null;

    /**
     * objectInfoMap and cbCalcresultIdMap are keyed by main cost object; a group whose main cost
     * object is missing from objectInfoMap stops reduce with an exception.
     */
    public ProcessCalcPbResultSaveFunction(Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap, Map<Long, Long> cbCalcresultIdMap, ProcessInCalcParam processCalcParam) {
        this.objectInfoMap = objectInfoMap;
        this.cbCalcresultIdMap = cbCalcresultIdMap;
        this.processCalcParam = processCalcParam;
    }

    /**
     * The output schema is reported as the input schema unchanged.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // Entry and sub-entry parameters are collected for the whole group and written only after
        // the loop, so each batch is one call.
        List<Object[]> paramList = new ArrayList<>(10);
        List<Object[]> subparamList = new ArrayList<>(10);
        // 结果id
        Long resultId = 0L;
        // 成本对象主项
        Long maincostobject = 0L;
        // key-成本对象id, value - amount数组
        Map<String, BigDecimal[]> cbTotalAmtMap = new HashMap<>(10);
        // Set from the first row of the group, then used both for per-row product type lookups and
        // for the summary rows after the loop.
        Map<Long, CalcResultObjectInfo> cbInfoMap = null;

        // kd中，固定keycoljson可能会出现在运算关键列为空的情况下，此处判断是否存在，不存在后续不会解析补行
        int keycolindex = sourceRowMeta.getFieldIndex("keycoljson", false);

        // All rows in one group are expected to share the same main cost object, since it is read
        // only while resultId is still empty.
        for (RowX row : iterable) {

            // The result id and cost object map are looked up from the main cost object; if the id
            // lookup gives an empty value, this lookup runs again on the next row.
            if (CadEmptyUtils.isEmpty(resultId)) {
                maincostobject = row.getLong(sourceRowMeta.getFieldIndex("maincostobject"));
                // 成本对象信息
                resultId = cbCalcresultIdMap.get(maincostobject);
                cbInfoMap = objectInfoMap.get(maincostobject);
                if (cbInfoMap == null) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("成本对象id“%s”未找到成本对象信息。", "ProcessCalcPbResultSaveFunction_1", "macc-sca-mservice", new Object[] {}), maincostobject));
                }
            }

            // Each row's own cost object must exist under the main item's map, or the save fails
            // with that id in the message.
            Long costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));

            // 成本对象信息
            CalcResultObjectInfo cbinfo = cbInfoMap.get(costobjectId);
            if (cbinfo == null) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("成本对象id“%s”未找到成本对象信息。", "ProcessCalcPbResultSaveFunction_1", "macc-sca-mservice", new Object[] {}), costobjectId));
            }

            String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
            String difftype = row.getString(sourceRowMeta.getFieldIndex("difftype"));

            // 计算类型默认为1，差异分类为费用化时为2
            String calctype = "1";
            // Example: a row with difftype "2" is saved with calctype "2", and a row with difftype
            // "1" is saved with calctype "1".
            if ("2".equals(difftype)) {
                calctype = "2";
            }

            // This entry id is the parent key for any sub-entry rows built from the same input
            // row.
            Long entryId = ID.genLongId();
            // Quantities and amounts pair up in the last fourteen slots; end, total and standard
            // values are each the sum of two source fields, for example total amount equals
            // curramt plus totalamount.
            paramList.add(new Object[] {resultId, entryId, calctype, datatype, difftype, row.getLong(sourceRowMeta.getFieldIndex("costobject")),
                cbinfo.getProductType(), row.getLong(sourceRowMeta.getFieldIndex("element")),
                row.getLong(sourceRowMeta.getFieldIndex("subelement")), row.getLong(sourceRowMeta.getFieldIndex("resource")),
                row.getString(sourceRowMeta.getFieldIndex("costlevel")), row.getString(sourceRowMeta.getFieldIndex("calcbasis")),
                ProcessCalcHelper.getLongVal(row, sourceRowMeta, "material"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "auxpty"),
                ProcessCalcHelper.getLongVal(row, sourceRowMeta, "matversion"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "keycolid"),
                row.getBigDecimal(sourceRowMeta.getFieldIndex("startqty")), row.getBigDecimal(sourceRowMeta.getFieldIndex("startamt")),
                row.getBigDecimal(sourceRowMeta.getFieldIndex("currqty")), row.getBigDecimal(sourceRowMeta.getFieldIndex("curramt")),
                row.getBigDecimal(sourceRowMeta.getFieldIndex("stockqty")), row.getBigDecimal(sourceRowMeta.getFieldIndex("stockamt")),
                // 期末数量、期末金额
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endstdqty").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endqty")),
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endstdamt").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endamt")),
                row.getBigDecimal(sourceRowMeta.getFieldIndex("stockdiffqty")), row.getBigDecimal(sourceRowMeta.getFieldIndex("stockdiffamt")),
                // 总数量，总金额
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "currqty").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalqty")),
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "curramt").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalamount")),
                // 标准数量
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockqty").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stdqty")),
                // 标准金额
                ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockamt").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stdamount"))});

            // 如果为成本视角，则插入子单据体信息
            if ("1".equals(datatype) && keycolindex >= 0) {
                // 补充关键列数量信息
                String keycoljson = row.getString(sourceRowMeta.getFieldIndex("keycoljson"));

                // An empty keycoljson gives no sub-entries; sequence numbers restart at 1 for each
                // entry.
                if (!StringUtils.isEmpty(keycoljson)) {
                    int seq = 1;
                    // Example: a keycoljson of {"101":2.5,"102":1} yields two sub-entries under
                    // entryId with seq 1 and 2 holding 2.5 and 1.
                    Map<Long, BigDecimal> map = JSON.parseObject(keycoljson, new TypeReference<Map<Long, BigDecimal>>() {}, new Feature[0]);
                    for (Map.Entry<Long, BigDecimal> entry : map.entrySet()) {
                        // 构造插入参数
                        subparamList.add(new Object[] {entryId, ID.genLongId(), seq++, entry.getKey(), entry.getValue()});
                    }
                }
            }

            // 统计主项行信息
            if ("2".equals(datatype)) {
                // Totals are keyed by the cost object id as text, and the summary loop looks them
                // up with the same formatting; seven slots hold start, current, completed, end,
                // difference, total and standard amounts.
                BigDecimal[] cbAmountArr = cbTotalAmtMap.computeIfAbsent(String.format("%s", costobjectId), t -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                // 合计行金额
                addTotalAmt(cbAmountArr, paramList.get(paramList.size() - 1));

            }

        }

        // 遍历成本对象信息，补充成本对象合计行
        for (Map.Entry<Long, CalcResultObjectInfo> entry : cbInfoMap.entrySet()) {
            // Every cost object of the main item gets a summary row, including those that had no
            // sub-item rows in this group.
            CalcResultObjectInfo cbinfo = entry.getValue();

            String key = String.format("%s", entry.getKey());
            // 合计数据
            BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);

            // Summary rows use calctype "5", datatype "99" and zero ids for element, resource and
            // material; their quantities come from the object info, and the difference quantity is
            // always zero.
            paramList.add(new Object[] {resultId, ID.genLongId(), "5", "99", "", entry.getValue().getCostObjectId(), entry.getValue().getProductType(), 0L, 0L, 0L, "", "", 0L,
                0L, 0L, 0L,
                // 期初数量、期初金额，当期数量（计划数量）、当期金额，完工数量、完工金额，期末数量、期末金额
                cbinfo.getStartQty(), getCbAmountArr(cbAmountArr, 0), cbinfo.getPlanQty(), getCbAmountArr(cbAmountArr, 1), cbinfo.getFinishQty(), getCbAmountArr(cbAmountArr, 2),
                cbinfo.getEndQty(processCalcParam.isFinishCalc()), getCbAmountArr(cbAmountArr, 3),

                // 差异数量、差异金额
                BigDecimal.ZERO, getCbAmountArr(cbAmountArr, 4),
                // 总数量，总金额
                cbinfo.getTotalQty(), getCbAmountArr(cbAmountArr, 5),
                // 标准数量
                cbinfo.getStdQty(), getCbAmountArr(cbAmountArr, 6)});
        }

        // Entries are written before sub-entries, so sub-entry rows always follow the entries
        // their fentryid refers to.
        ProcessCalcHelper.executeBatch(INSERT_SQL1, paramList, processCalcParam.getOrgId(), processCalcParam.getPeriodId());

        // The sub-entry batch is skipped when no component row carried key-column data.
        if (!subparamList.isEmpty()) {
            ProcessCalcHelper.executeBatch(subentryInsertSql, subparamList, processCalcParam.getOrgId(), processCalcParam.getPeriodId());
        }
    }

    /**
     * A cost object with no accumulated totals gets zero for every amount slot, not a null value.
     */
    private BigDecimal getCbAmountArr(BigDecimal[] cbAmountArr, int index) {
        if (cbAmountArr == null) {
            return BigDecimal.ZERO;
        }

        return cbAmountArr[index];
    }

    /**
     * 累加合计
     * 
     * @param paramArr
     */
    private void addTotalAmt(BigDecimal[] cbAmountArr, Object[] paramArr) {
        // 依次累加期初、当期、完工、期末、差异、总、标准金额
        int j = 0;
        // For a 30-element array, i runs 17, 19, …, 29: startamt, curramt, stockamt, end amount,
        // stockdiffamt, total amount and standard amount, which fill slots 0 to 6.
        for (int i = paramArr.length - 13; i < paramArr.length; i += 2) {
            // Null amounts are treated as zero, so a missing value does not break the running sum.
            cbAmountArr[j] = cbAmountArr[j].add(BigDecimalUtils.getBigDecimalOrZero((BigDecimal)paramArr[i]));
            j++;
        }
    }
}
