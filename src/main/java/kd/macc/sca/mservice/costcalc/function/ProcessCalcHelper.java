/*
 * Helper routines for process-level cost calculation. They pick the process record that a cost row
 * belongs to, convert between algo DataSets and mutable RowX lists, group and sum datasets, and
 * spread rounding differences onto component rows. The ratio methods turn the quantities held on a
 * ProcessStructInfo into completion, in-stock and related-product factors. Joint products are
 * weighted with the map built by getMainJoinAllocWeight, so that map has to be built first and
 * passed in. A missing allocation standard or equivalent is reported through TaskRecorder and a
 * fallback factor is returned, and executeBatch writes result rows in sharded, separately
 * transacted batches.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.helper.TailDiffHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.ProcessStructInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

import org.apache.commons.lang3.StringUtils;

public class ProcessCalcHelper {

    /**
     * Concatenates the given arrays in order and keeps duplicates, so unionFields(a, b) with two
     * and three fields gives five fields; the result is null only when no array is passed at all.
     */
    public static Field[] unionFields(Field[]... fieldArrs) {
        List<Field> fieldList = null;
        for (Field[] arr : fieldArrs) {
            if (fieldList == null) {
                fieldList = new ArrayList<>(Arrays.asList(arr));
            } else {
                fieldList.addAll(Arrays.asList(arr));
            }
        }
        if (fieldList != null) {
            return fieldList.toArray(new Field[0]);
        } else {
            return null;
        }
    }

    /**
     * Collects field names from all arrays into a set, so a name found in several arrays appears
     * once, and the order of the result follows the HashSet rather than the input.
     */
    public static String[] getFieldsArr(Field[]... fieldArrs) {
        final Set<String> fieldSet = new HashSet<>(10);
        for (Field[] arr : fieldArrs) {
            for (Field field : arr) {
                fieldSet.add(field.getName());
            }
        }
        return fieldSet.toArray(new String[0]);
    }

    /**
     * Looks up the process records of the cost object and matches them without the finish-report
     * preference; a cost object absent from the map gives an empty list and so a null result.
     */
    public static ProcessStructInfo matchProcessInfo(Long costobject, Long costcenter, Long processentryid,
        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap) {
        final List<ProcessStructInfo> infos = cbProcessInfosMap.get(costobject);
        return matchProcessInfo(costcenter, processentryid, infos, false);
    }

    /**
     * Same lookup as above, but isAhead is passed through to choose the first or the last match
     * when falling back.
     */
    public static ProcessStructInfo matchProcessInfo(Long costobject, Long costcenter, Long processentryid,
        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap, boolean isAhead) {
        final List<ProcessStructInfo> infos = cbProcessInfosMap.get(costobject);
        return matchProcessInfo(costcenter, processentryid, infos, isAhead);
    }

    /**
     * Resolves the process record in three steps: an exact processentryid match on the record or
     * on any of its related records, then a cost-center match, then position. It returns null only
     * when infos is empty; for a non-empty list some record is always returned.
     */
    public static ProcessStructInfo matchProcessInfo(Long costcenter, Long processentryid,
        List<ProcessStructInfo> infos, boolean isAhead) {
        ProcessStructInfo curInfo = null;
        if (CadEmptyUtils.isEmpty(infos)) {
            return curInfo;
        }
        // Becomes false when any record lacks a process entry id, which is the only case besides
        // isAhead that allows the cost-center fallback.
        boolean hasPcId = true;
        for (ProcessStructInfo info : infos) {
            boolean find = false;
            if (CadEmptyUtils.isEmpty(info.getProcessentryid())) {
                hasPcId = false;
            }
            if (info.getProcessentryid().equals(processentryid)) {
                find = true;
            } else if (info.getRelaProcessInfos() != null) {
                for (ProcessStructInfo relaInfo : info.getRelaProcessInfos()) {
                    if (relaInfo.getProcessentryid().equals(processentryid)) {
                        find = true;
                        break;
                    }
                }
            }
            if (find) {
                curInfo = info;
                break;
            }
        }
        // 按工序没有找到时：完工汇报取成本中心匹配的第一个结果
        // 在产盘点如果投入工序有流水号，只精确匹配，否则取成本中心匹配的最后一个结果
        if (curInfo == null && (isAhead || !hasPcId)) {
            // 按成本中心找
            for (ProcessStructInfo info : infos) {
                // With isAhead the break makes the first cost-center match win; otherwise the loop
                // keeps overwriting, so the last match wins. Example: records for centers 7, 9, 7
                // and costcenter 7 give the first record when isAhead is true and the third record
                // otherwise.
                if (info.getCostcenterId().equals(costcenter)) {
                    curInfo = info;
                    if (isAhead) {
                        break;
                    }
                }
            }
        }
        // Reached when neither step matched, so this positional fallback guarantees a non-null
        // result for a non-empty list.
        if (curInfo == null) {
            // 仍找不到时按顺序取
            if (isAhead) {
                // 完工汇报取第一个
                curInfo = infos.get(0);
            } else {
                // 在产盘点取最后一个
                curInfo = infos.get(infos.size() - 1);
            }
        }
        return curInfo;
    }

    /**
     * 将dataset转换为rowx
     * 
     * @param ds
     * @param rowmeta
     * @return
     */
    public static List<RowX> getRowxsFromDs(DataSet ds, RowMeta rowmeta) {
        // Copies each cell by position, so rowmeta must describe the columns of ds in the same
        // order.
        List<RowX> rowxs = new ArrayList<>(64);
        for (Row row : ds) {
            RowX rowx = new RowX(rowmeta.getFieldCount());
            for (int i = 0; i < rowmeta.getFieldCount(); i++) {
                rowx.set(i, row.get(i));
            }
            rowxs.add(rowx);
        }
        return rowxs;
    }

    /**
     * 将rowx转换为dataset
     * 
     * @param rowxs
     * @param rowmeta
     * @return
     */
    public static DataSet getDataSetFromRowx(List<RowX> rowxs, RowMeta rowmeta) {
        // Each RowX contributes its values array as one row of a new in-memory DataSet built
        // against the same rowmeta.
        List<Object[]> dataList = new ArrayList<>(rowxs.size());
        for (RowX row : rowxs) {
            dataList.add(row.values());
        }
        return Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(), rowmeta);
    }

    /**
     * Groups ds by groupFields and adds a sum aggregate for each amount field and a max aggregate
     * for each max field; either array may be null to skip that kind of aggregate.
     */
    public static DataSet datasetGroupSum(DataSet ds, String[] groupFields, String[] amtFields, String[] maxFields) {
        GroupbyDataSet gpds = ds.groupBy(groupFields);
        if (amtFields != null) {
            for (String amtField: amtFields) {
                gpds = gpds.sum(amtField);
            }
        }
        if (maxFields != null) {
            for (String maxField: maxFields) {
                gpds = gpds.max(maxField);
            }
        }
        return gpds.finish();
    }

    /**
     * 取bigdecial值
     * @param row
     * @param rowmeta
     * @param field
     * @return
     */
    public static BigDecimal getBigDecimalVal(RowX row, RowMeta rowmeta, String field) {
        // The field must exist in rowmeta; a null cell reads as zero, so callers can add the value
        // without null checks.
        BigDecimal val = row.getBigDecimal(rowmeta.getFieldIndex(field));
        if (val == null) {
            return BigDecimal.ZERO;
        }
        return val;
    }

    /**
     * 取long值
     * @param row
     * @param rowmeta
     * @param field
     * @return
     */
    public static Long getLongVal(RowX row, RowMeta rowmeta, String field) {
        // A null cell reads as 0L.
        Long val = row.getLong(rowmeta.getFieldIndex(field));
        if (val == null) {
            return 0L;
        }
        return val;
    }

    /**
     * 尾差处理
     * @param rows
     * @param qtyField
     * @param amtField
     * @param amtScale
     * @param rowmeta
     * @param curLevelPart
     */
    public static boolean tailDiff(List<RowX> rows, String qtyField, String amtField, int amtScale, RowMeta rowmeta, boolean curLevelPart) {
        // Rows whose datatype is "1" are component rows that hold split amounts; every other row
        // holds a total amount for the same group.
        List<Object> compRows = new ArrayList<>(10);
        List<Object> levRows = new ArrayList<>(10);
        BigDecimal compAmt = BigDecimal.ZERO;
        BigDecimal subAmt = BigDecimal.ZERO;
        for (RowX row : rows) {
            String datatype = row.getString(rowmeta.getFieldIndex("datatype"));
            String costlevel = row.getString(rowmeta.getFieldIndex("costlevel"));
            BigDecimal amt = getBigDecimalVal(row, rowmeta, amtField);
            if ("1".equals(datatype)) {
                compAmt = compAmt.add(amt);
                compRows.add(row);
                // Component rows whose costlevel is not "2" are the preferred carriers for the
                // difference.
                if (!"2".equals(costlevel)) {
                    // 记录当前产品作为尾差承载项
                    levRows.add(row);
                }
            } else {
                subAmt = subAmt.add(amt);
            }
        }
        // 汇总金额和各分量金额之和的差额
        BigDecimal diffAmt = subAmt.subtract(compAmt);
        // The difference is the total minus the sum of the components. For example, a total of
        // 100.00 split as 33.33 three times leaves 0.01, while an exact split returns false and
        // leaves the rows as they are.
        if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        // The difference is restricted to carrier rows only when the current-level part is not
        // being handled and at least one carrier exists; otherwise every component row takes part.
        if (!curLevelPart && !levRows.isEmpty()) {
            // 尾差承载优先当前产品
            compRows = levRows;
        }
        // Passes the chosen rows, the difference and the amount scale to the shared TailDiffHelper
        // routine; returning true tells the caller that a difference was found.
        TailDiffHelper.tailDiff(compRows, qtyField, amtField, diffAmt, amtScale, rowmeta, true);
        return true;
    }

    /**
     * 获取分配因子
     * @param qty1
     * @param qty2
     * @return
     */
    public static BigDecimal getAllocRadio(BigDecimal qty1, BigDecimal qty2) {
        // Returns the share of qty1 in qty1 plus qty2 at ten decimals, so 30 and 70 give 0.3; a
        // zero total gives zero instead of dividing by zero.
        final BigDecimal totalQty = qty1.add(qty2);
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return qty1.divide(totalQty, 10, RoundingMode.HALF_UP);
    }

    /**
     * 计算在库系数
     * @param currInfo
     * @param cbMainJoinWeightMap
     * @return
     */
    public static BigDecimal calcStoreRadio(ProcessStructInfo currInfo, Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap) {
        // Each costobjectQty entry holds a two-element array: index 0 is summed as the reported
        // quantity and index 1 as the in-stock quantity.
        BigDecimal instockQty = BigDecimal.ZERO;
        BigDecimal repQty = BigDecimal.ZERO;
        // 组织入库系数
        if (cbMainJoinWeightMap.containsKey(currInfo.getCostobjectId())) {
            // For a joint-product group, each product's quantities are scaled by its weight before
            // summing, and a product missing from the weight map gets weight zero and drops out.
            // Example: the main product [10, 30] at weight 1 and a related product [0, 20] at
            // weight 0.5 give reported 10 and in-stock 40, so the ratio is 0.2.
            Map<Long, BigDecimal> mainJoinMap = cbMainJoinWeightMap.get(currInfo.getCostobjectId());
            for (Map.Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                BigDecimal[] factQtyArr = entry.getValue();
                BigDecimal weight = getCostobjectWeight(mainJoinMap, entry.getKey());
                instockQty = instockQty.add(factQtyArr[1].multiply(weight).setScale(10, RoundingMode.HALF_UP));
                repQty = repQty.add(factQtyArr[0].multiply(weight).setScale(10, RoundingMode.HALF_UP));
            }
        } else {
            // Without joint products, the record's own qualified and finished quantities are used
            // directly.
            repQty = currInfo.getQualifyqty();
            instockQty = currInfo.getFactQty();
        }
        return getAllocRadio(repQty, instockQty);
    }

    /**
     * 计算工序完工数量
     * @param currInfo
     * @return
     */
    public static BigDecimal processStoreQty(ProcessStructInfo currInfo) {
        // Sums index 1 of every product's quantity pair without any weighting.
        BigDecimal instockQty = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            instockQty = instockQty.add(factQtyArr[1]);
        }
        return instockQty;
    }

    /**
     * 主产品完工
     * @param currInfo
     * @return
     */
    public static boolean hasMainFinish(ProcessStructInfo currInfo) {
        // True only when the entry keyed by the record's own cost object has a non-zero index-1
        // quantity; a related product finishing does not count.
        for (Map.Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal factQty = entry.getValue()[1];
            if (entry.getKey().equals(currInfo.getCostobjectId()) && factQty.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 关联产品完工系数
     * @param currInfo
     * @param cbMainJoinWeightMap
     * @return
     */
    public static Map<Long, BigDecimal> getFactJoinCbRadio(ProcessStructInfo currInfo, Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap) {
        // 记录关联产品的完工数量
        Map<Long, BigDecimal> mainJoinWeightQtyMap = new HashMap<>(10);
        // Returns an empty map when the cost object has no joint-product weights.
        if (!cbMainJoinWeightMap.containsKey(currInfo.getCostobjectId())) {
            return mainJoinWeightQtyMap;
        }
        Map<Long, BigDecimal> mainJoinMap = cbMainJoinWeightMap.get(currInfo.getCostobjectId());
        for (Map.Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal factQty = entry.getValue()[1];
            // Zero quantities, and quantities that become zero after weighting, are left out, so
            // the map holds only products with weighted output.
            if (factQty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal weight = getCostobjectWeight(mainJoinMap, entry.getKey());
                BigDecimal factWeightQty = factQty.multiply(weight).setScale(10, RoundingMode.HALF_UP);
                if (factWeightQty.compareTo(BigDecimal.ZERO) != 0) {
                    mainJoinWeightQtyMap.put(entry.getKey(), factWeightQty);
                }
            }
        }
        // 该工序没有任何完工，无需处理
        if (mainJoinWeightQtyMap.size() == 0) {
            return mainJoinWeightQtyMap;
        }
        // 计算该工序下所有的关联产品的完工系数
        Map<Long, BigDecimal> joinRadioMap = new HashMap<>(10);
        // When only the main product finished, there is nothing to share with related products, so
        // an empty map is returned.
        if (mainJoinWeightQtyMap.size() == 1 && mainJoinWeightQtyMap.containsKey(currInfo.getCostobjectId())) {
            return joinRadioMap;
        }
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxQty = BigDecimal.ZERO;
        // The largest absolute weighted quantity is kept as a fallback divisor in case positive
        // and negative quantities cancel to a zero total.
        for (BigDecimal qty : mainJoinWeightQtyMap.values()) {
            totalQty = totalQty.add(qty);
            if (maxQty.abs().compareTo(qty.abs()) < 0) {
                maxQty = qty;
            }
        }
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            totalQty = maxQty;
            // 还是为0，不处理了
            if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                return joinRadioMap;
            }
        }
        // Each related product's ratio is its weighted quantity over the total of all products,
        // the main one included, and the main product itself is not put in the result. Example:
        // main 100 at weight 1 and related 50 at weight 2 give 100 and 100, so the related product
        // gets 0.5.
        for (Map.Entry<Long, BigDecimal> entry : mainJoinWeightQtyMap.entrySet()) {
            if (!entry.getKey().equals(currInfo.getCostobjectId())) {
                joinRadioMap.put(entry.getKey(), entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
            }
        }
        return joinRadioMap;
    }

    /**
     * 通过当前结果，元数据和计算参数判断当前工序的计算标准
     * 
     * @param processCalcParam
     * @param currInfo
     * @param equivalentMap
     * @return 不处理返回0，按成品返回1，按约当产量返回约当系数
     */
    public static BigDecimal getCalcEquivalent(ProcessInCalcParam processCalcParam, ProcessStructInfo currInfo, Map<String, String> proAllocStdMap, Map<String, BigDecimal> equivalentMap) {
        // 完工计算按0处理
        if (processCalcParam.isFinishCalc()) {
            // A finish calculation returns zero, meaning no work-in-process handling. Otherwise
            // the result is 0 for no allocation, 1 for the finished-product basis, or the
            // configured equivalent.
            return BigDecimal.ZERO;
        }
        // 取分配标准
        String proAllocStd = ProAllocStdHelper.getProAllocStd(proAllocStdMap, 0L, currInfo.getCostcenterId(), 0L);
        // 标准为空， 无效
        if (StringUtils.isEmpty(proAllocStd)) {
            // A missing standard is logged as a task error with the center and object names and
            // then treated as the finished-product basis; calcFactRadio returns zero in the same
            // case.
            DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostcenterId(), "bos_costcenter", "id,name");
            DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostobjectId(), "cad_costobject", "name");
            String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”，未找到“在产品分配标准”。", "ProcessCalcHelper_0", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costCenterDy), getDynamicObjectName(costObjectDy));
            TaskRecorder.insertTaskCalcErrorInfo(processCalcParam.getTaskEntryId(), currInfo.getCostcenterId(), errDesc);
            // 按照按成品处理
            return BigDecimal.ONE;
        }
        // 按在产不做处理
        if ("0".equals(proAllocStd)) {
            return BigDecimal.ZERO;
        }
        // 按约当，取约当
        if ("2".equals(proAllocStd)) {
            // Standard "2" means equivalent units, and a missing equivalent falls back to one
            // without an error entry; any other non-empty standard value yields one.
            BigDecimal equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap,
                    processCalcParam.getCostaccountId(), processCalcParam.getManuorgId(),
                    currInfo.getCostcenterId(), currInfo.getCostobjectId(), 0L);
            if (equivalent == null) {
                // 按成品
                return BigDecimal.ONE;
            }
            return equivalent;
        }
        // 按成品为1
        return BigDecimal.ONE;
    }

    /**
     * 统一分类工序的完工系数，当 标准为0 约当系数 完工数量为0 时不用算完工系数
     * 
     * @param currInfo 当前工序
     * @param processCalcParam 计算参数
     * @param equivalentMap 约当系数map
     * @return
     */
    public static BigDecimal calcFactRadio(ProcessStructInfo currInfo,
        Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap, Map<String, String> proAllocStdMap, Map<String, BigDecimal> equivalentMap,
        ProcessInCalcParam processCalcParam) {
        // 完工按1处理
        if (processCalcParam.isFinishCalc()) {
            // The checks below run in a fixed order: finish calculation, missing standard, zero
            // finished quantity, standard "0" or no ending stock, standard "5", then the
            // quantity-based formulas. Reordering them changes which factor wins.
            return BigDecimal.ONE;
        }
        // Input quantity is opening plus current input, and finished quantity is qualified plus
        // finished; these feed the fallback formula at the end.
        final BigDecimal proCurrqty = currInfo.getStartqty().add(currInfo.getCurrQty());
        BigDecimal factQty = currInfo.getQualifyqty().add(currInfo.getFactQty());
        BigDecimal endQty = currInfo.getEndqty();
        // 取分配标准
        String proAllocStd = ProAllocStdHelper.getProAllocStd(proAllocStdMap, 0L, currInfo.getCostcenterId(), 0L);
        // 标准为空， 无效
        if (StringUtils.isEmpty(proAllocStd)) {
            DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostcenterId(), "bos_costcenter", "id,name");
            DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostobjectId(), "cad_costobject", "name");
            String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”，未找到“在产品分配标准”。", "ProcessCalcHelper_0", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costCenterDy), getDynamicObjectName(costObjectDy));
            TaskRecorder.insertTaskCalcErrorInfo(processCalcParam.getTaskEntryId(), currInfo.getCostcenterId(), errDesc);
            // 按照不处理处理
            return BigDecimal.ZERO;
        }
        BigDecimal factRadio = BigDecimal.ZERO;
        if (factQty.compareTo(BigDecimal.ZERO) == 0) {
            // 完工数量为0，相当于完工系数为0
            return factRadio;
        }
        // With standard "0", or with an ending quantity of zero or less, all cost belongs to
        // finished output, so the factor is one.
        if ("0".equals(proAllocStd) || endQty.compareTo(BigDecimal.ZERO) <= 0) {
            // 不分配在产品或没有期末在产时，完工系数为1
            return BigDecimal.ONE;
        }
        if ("5".equals(proAllocStd)) {
            // 完工不参与分配，完工系数为0
            return BigDecimal.ZERO;
        }
        if ("1".equals(proAllocStd) || "2".equals(proAllocStd)) {
            BigDecimal equivalent = BigDecimal.ONE;
            if ("2".equals(proAllocStd)) {
                // A missing equivalent under standard "2" is logged and then treated as one, the
                // same as the finished-product basis.
                equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap,
                        processCalcParam.getCostaccountId(), processCalcParam.getManuorgId(),
                        currInfo.getCostcenterId(), currInfo.getCostobjectId(), 0L);
                if (equivalent == null) {
                    DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostcenterId(), "bos_costcenter", "id,name");
                    DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(currInfo.getCostobjectId(), "cad_costobject", "name");
                    String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”未设置约当系数。", "ProcessCalcHelper_1", "macc-sca-mservice", new Object[0]),
                            getDynamicObjectName(costCenterDy), getDynamicObjectName(costObjectDy));
                    TaskRecorder.insertTaskCalcErrorInfo(processCalcParam.getTaskEntryId(), currInfo.getCostcenterId(), errDesc);
                    // 按成品
                    equivalent = BigDecimal.ONE;
                }
            }
            // 存在联副产品，无论主产品是否完工的情况下，要重新分摊完工系数和投产系数
            if (cbMainJoinWeightMap.containsKey(currInfo.getCostobjectId())) {
                // For a joint-product group, the main product contributes its weighted finished
                // and ending quantities. Each related product adds its whole weighted input, both
                // array elements, to the finished side only.
                BigDecimal totalFactQty = BigDecimal.ZERO;
                BigDecimal totalEndqty = BigDecimal.ZERO;
                Map<Long, BigDecimal> mainJoinMap = cbMainJoinWeightMap.get(currInfo.getCostobjectId());
                for (Map.Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                    BigDecimal[] factQtyArr = entry.getValue();
                    BigDecimal weight = getCostobjectWeight(mainJoinMap, entry.getKey());
                    if (entry.getKey().equals(currInfo.getCostobjectId())) {
                        // 主产品
                        totalFactQty = totalFactQty.add(factQty.multiply(weight).setScale(10, RoundingMode.HALF_UP));
                        totalEndqty = totalEndqty.add(endQty.multiply(weight).setScale(10, RoundingMode.HALF_UP));
                    } else {
                        // 关联产品用总的投产数量在主产品上分摊
                        totalFactQty = totalFactQty.add(factQtyArr[0].add(factQtyArr[1]).multiply(weight).setScale(10, RoundingMode.HALF_UP));
                    }
                }
                factQty = totalFactQty;
                endQty = totalEndqty;
            }

            // 按成品或约当产量计算完工系数
            final BigDecimal divider = endQty.multiply(equivalent).add(factQty);
            if (divider.compareTo(BigDecimal.ZERO) == 0) {
                // 分母为0，完工系数为0
                return BigDecimal.ZERO;
            }
            factRadio = factQty.divide(divider, 10, RoundingMode.HALF_UP);
            return factRadio;
        }
        // 其他标准按投产数量计算完工系数
        if (proCurrqty.compareTo(BigDecimal.ZERO) != 0) {
            // Any standard not handled above divides the finished quantity by the input quantity,
            // so 60 out of 75 gives 0.8; a zero input leaves the factor at zero.
            factRadio = factQty.divide(proCurrqty, 10, RoundingMode.HALF_UP);
        }
        return factRadio;
    }

    /**
     * 获取联产品系数
     * @param mainJoinMap
     * @param costobjectId
     * @return
     */
    public static BigDecimal getCostobjectWeight(Map<Long, BigDecimal> mainJoinMap, Long costobjectId) {
        // A null map means no joint weighting, so the weight is one; a map without the product
        // gives zero, which excludes that product from weighted sums.
        if (mainJoinMap == null) {
            return BigDecimal.ONE;
        }
        BigDecimal weight = mainJoinMap.get(costobjectId);
        if (weight == null) {
            weight = BigDecimal.ZERO;
        }
        return weight;
    }
    /**
     * Sets a sharding hint on the result table for the given period and organization for the whole
     * write, then splits the rows into batches of 500, so 1200 rows run as 500, 500 and 200.
     */
    public static void executeBatch(String sql, List<Object[]> entrys, Long orgId, Long periodId) {
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
            new HintCondition("fperiodid", "=", periodId), new HintCondition("forgid", "=", orgId))) {
            // 批量入库
            final List<List<Object[]>> partitionLists = Lists.partition(entrys, 500);
            for (List<Object[]> batchEntrys : partitionLists) {
                // Each batch runs in its own requiresNew transaction, apart from any transaction
                // the caller holds.
                try (final TXHandle handle = TX.requiresNew()) {
                    DB.executeBatch(DBRoute.of("cal"), sql, batchEntrys);
                }
            }
        }
    }

    /**
     * Used in error messages; a record that could not be loaded yields an empty name.
     */
    public static String getDynamicObjectName(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("name");
    }

    /**
     * Outer keys are cost objects and inner maps are keyed by product cost object; only groups
     * with more than one product and at least one product of type "A" are kept.
     */
    public static Map<Long, Map<Long, BigDecimal>> getMainJoinAllocWeight(
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap) {
        Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap = new HashMap<>(10);
        // 先找到所有联产品
        for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> entry : objectInfoMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                // 联产品和副产品分摊系数过滤
                boolean hasJoinProduct = false;
                for (Map.Entry<Long, CalcResultObjectInfo> subentry : entry.getValue().entrySet()) {
                    if ("A".equals(subentry.getValue().getProductType())) {
                        hasJoinProduct = true;
                    }
                }
                if (!hasJoinProduct) {
                    continue;
                }
                for (Map.Entry<Long, CalcResultObjectInfo> subentry : entry.getValue().entrySet()) {
                    // Within a kept group, products of type "A" and "C" get their weights recorded
                    // and all others are left out, so getCostobjectWeight returns zero for them.
                    if ("A".equals(subentry.getValue().getProductType()) || "C".equals(subentry.getValue().getProductType())) {
                        cbMainJoinWeightMap.computeIfAbsent(entry.getKey(), t -> new HashMap<>())
                            .put(subentry.getKey(), subentry.getValue().getWeight());
                    }
                }
            }
        }
        return cbMainJoinWeightMap;
    }

    public static String[] getFactBillNos(String billno) {
        // Returns the bill number with its last two hyphen segments removed, plus the third
        // segment; a number with fewer than three segments comes back unchanged with an empty
        // second element. Example: "A-B-C" gives "A" and "C".
        String[] splitArr = billno.split("-");
        if (StringUtils.isEmpty(billno) || splitArr.length < 3) {
            return new String[] {billno, ""};
        }
        // 去掉最后两段，再拼起来
        StringBuilder newBillno = new StringBuilder();
        for(int i = 0; i < splitArr.length - 2; i++) {
            newBillno.append(splitArr[i]);
            if (i < splitArr.length - 3) {
                newBillno.append("-");
            }
        }
        // 分录号
        final String newentryNo = splitArr[2];
        return new String[] {newBillno.toString(), newentryNo};
    }
}
