/*
 * Turns one group of cost-allocation rows into per-process result rows for each cost object whose
 * material cost and key column ids match the group. reduce sorts the group's rows by process route
 * into standard rows and sub-item rows, merges each route's sub-items by subelement, then walks
 * each main cost object's process list in order and calls dealProcessCompRow for each cost object
 * that qualifies. dealProcessCompRow gathers the routes of the current and all earlier processes,
 * plus routes no process uses. It scales their quantities and amounts by the cost object's
 * quantities and the process's end quantity, and emits datatype "1" rows for standard items and
 * datatype "2" rows for merged subelements.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

public class ProcessCalcRepDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Output schema, built from the group fields passed to the constructor; every emitted row has
     * these columns and is filled by name through getFieldIndex.
     */
    private RowMeta resultRowmeta = null;

    /**
     * Keyed by main cost object id; each list holds that object's process infos, and
     * dealProcessCompRow accumulates routes from index 0 up to the current index, so list order
     * matters.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    /**
     * Element [0] is matched against the group's matcostid and [1] against its keycolid; cost
     * objects missing from this map are skipped.
     */
    private Map<Long, Long[]> costobjectCostIdMap = null;//存储分摊对象和主成本ID
    /**
     * Subelement ids whose output rows get difftype "1"; any other subelement gets "2", which also
     * steers costlevel.
     */
    private Set<Long> matSubElement = null;
    private ProcessInCalcParam processCalcParam = null;
    private Map<String, BigDecimal> equivalentMap = null;
    /**
     * The initializer is replaced by the constructor argument; like equivalentMap, it is only
     * handed on to ProcessCalcHelper.getCalcEquivalent.
     */
    private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8);

    public ProcessCalcRepDealFunction(Field[] groupFields, Map<Long, List<ProcessStructInfo>> cbProcessinfo, Map<Long, Long[]> costobjectCostIdMap,
                                      Set<Long> matSubElement, ProcessInCalcParam processCalcParam, Map<String, String> proAllocStdMap, Map<String, BigDecimal> equivalentMap) {
        this.resultRowmeta = new RowMeta(groupFields);
        this.cbProcessinfo = cbProcessinfo;
        this.costobjectCostIdMap = costobjectCostIdMap;
        this.matSubElement = matSubElement;
        this.processCalcParam = processCalcParam;
        this.equivalentMap = equivalentMap;
        this.proAllocStdMap = proAllocStdMap;
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowmeta;
    }


    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // keycolid and matcostid stay 0 until a row brings a non-empty matcostid; from then on
        // that row's values identify the group when matching against costobjectCostIdMap.
        Long keycolid = 0l;
        Long matcostid = 0l;
        Map<Long, Tuple2<List<RowX>, List<RowX>>> routeStdInfoMap = new HashMap<>(10);
        //key为 工艺路线ID ，值为二元组，第一个为分摊标准子项数据，第二个为子项数据
        for (RowX row : iterable) {
            if (CadEmptyUtils.isEmpty(matcostid)) {
                keycolid = row.getLong(sourceRowMeta.getFieldIndex("keycolid"));
                matcostid = row.getLong(sourceRowMeta.getFieldIndex("matcostid"));
            }
            Long processrouteid = row.getLong(sourceRowMeta.getFieldIndex("processrouteid"));
            String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype_sub"));
            Tuple2<List<RowX>, List<RowX>> stditems = routeStdInfoMap.get(processrouteid);
            if (stditems == null){
                stditems = new Tuple2<>(new ArrayList<>(10), new ArrayList<>(10));
                routeStdInfoMap.put(processrouteid, stditems);
            }
            // Datatype "2" or empty rows go to both lists, and the standard list gets a copy
            // because dealSubelementMerge later blanks fields and sums amounts on sub-item rows in
            // place. Without the copy, the standard rows would be changed too. "3" goes only to
            // sub-items, "4" only to standard rows, and any other datatype is dropped.
            if ("2".equals(datatype) || "".equals(datatype)){
                stditems.t1.add(row.copy());
                stditems.t2.add(row);
            }else if ("3".equals(datatype)){
                stditems.t2.add(row);
            }else if ("4".equals(datatype)){
                stditems.t1.add(row);
            }
        }
        // Must run before any output is built: afterwards each route's sub-item list holds one row
        // per subelement with summed amount_sub.
        dealSubelementMerge(routeStdInfoMap);

        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessinfo.entrySet()) {
            List<ProcessStructInfo> proStruInfos = entry.getValue();
            for (int i = 0 ; i < proStruInfos.size() ; i ++) {
                ProcessStructInfo proInfo = proStruInfos.get(i);
                //先计算 分摊对象 不是 最末制成品
                boolean endStdQtyGet = false;//最末成品是否已在分摊对象中处理
                // Each value holds two quantities: [0] scales comqty and comamt, [1] scales
                // stockqty and stockamt in dealProcessCompRow.
                for (Map.Entry<Long, BigDecimal[]> cbEntry : proInfo.getCostobjectQty().entrySet()) {
                    Long[] costInfoArr = costobjectCostIdMap.get(cbEntry.getKey());
                    if (costInfoArr == null) {
                        continue;
                    }
                    BigDecimal[] compQtyArr = cbEntry.getValue();
                    // A cost object with both quantities zero is still processed when this process
                    // records fact quantities for it, since those supply its stock figures.
                    if (compQtyArr[0].compareTo(BigDecimal.ZERO) == 0 && compQtyArr[1].compareTo(BigDecimal.ZERO) == 0&& (
                            proInfo.getCbFactQtysMap() == null || !proInfo.getCbFactQtysMap().containsKey(cbEntry.getKey()))) {
                        continue;
                    }

                    // Marks that the main cost object itself was handled in this loop, so the
                    // end-product pass below does not emit its rows a second time for this
                    // process.
                    if (cbEntry.getKey().equals(entry.getKey())) {
                        endStdQtyGet = true;
                    }

                    // Only cost objects whose material cost and key column ids equal this group's
                    // produce rows.
                    if (keycolid.equals(costInfoArr[1]) && matcostid.equals(costInfoArr[0])) {
                        List<Tuple2<List<RowX>, List<RowX>>> notInProcesRouteInfo = getNotInProcesRouteInfo(
                                proStruInfos, routeStdInfoMap);

                        dealProcessCompRow(cbEntry.getKey(), entry.getKey(), compQtyArr, proStruInfos, i, routeStdInfoMap, collector, notInProcesRouteInfo);
                    }
                }

                //最后单独处理最末成品
                if (!processCalcParam.isFinishCalc() && !endStdQtyGet && proInfo.getEndqty().compareTo(BigDecimal.ZERO) != 0) {
                    Long[] costInfoArr = costobjectCostIdMap.get(entry.getKey());
                    if (costInfoArr == null) {
                        // continue moves on to the next process of the same list.
                        continue;
                    }
                    if (keycolid.equals(costInfoArr[1]) && matcostid.equals(costInfoArr[0])) {
                        List<Tuple2<List<RowX>, List<RowX>>> notInProcesRouteInfo = getNotInProcesRouteInfo(
                                proStruInfos, routeStdInfoMap);
                        dealProcessCompRow(entry.getKey(), entry.getKey(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO}, proStruInfos, i,
                                routeStdInfoMap, collector, notInProcesRouteInfo);
                    }
                }
            }
        }
    }

    /**
     * 获取不在工序中的工艺路线分摊标准数据
     */
    private List<Tuple2<List<RowX>, List<RowX>>> getNotInProcesRouteInfo(List<ProcessStructInfo> structInfo, Map<Long, Tuple2<List<RowX>, List<RowX>>> routeStdInfoMap) {
        // Route ids used by any process of the list; empty ids are ignored.
        Set<Long> containRouteIds = new HashSet<>(10);
        for (ProcessStructInfo proInfo : structInfo) {
            if (CadEmptyUtils.isEmpty(proInfo.getProcessrouteid())){
                continue;
            }else{
                containRouteIds.add(proInfo.getProcessrouteid());
            }
        }

        List<Tuple2<List<RowX>, List<RowX>>> list = new ArrayList<>(10);
        // Routes present in the group's data but attached to no process of this list;
        // dealProcessCompRow adds them to every process, so their costs are counted whichever
        // process is computed.
        for (Map.Entry<Long, Tuple2<List<RowX>, List<RowX>>> entry : routeStdInfoMap.entrySet()) {
            if (!containRouteIds.contains(entry.getKey())){
                list.add(entry.getValue());
            }
        }
        return list;
    }

    private void dealProcessCompRow(Long costobjectId, Long mainCostObjectId , BigDecimal[] compQtyArr, List<ProcessStructInfo> proStruInfos,
                                    int currProcess, Map<Long, Tuple2<List<RowX>, List<RowX>>> routeStdInfoMap, Collector collector,
                                    List<Tuple2<List<RowX>, List<RowX>>> notInProcesRouteInfo) {
        //获取 材料，制造费用，人工费用的汇总数据

        List<RowX> compRows = new ArrayList<>(10);
        List<RowX> subRows = new ArrayList<>(10);

        // Inclusive loop: process k collects the routes of processes 0..k, so later processes
        // carry the accumulated standard of earlier ones. A process without a route, or whose
        // route has no rows in this group, adds nothing.
        for (int i = 0 ; i <= currProcess ; i ++){
            ProcessStructInfo proInfo = proStruInfos.get(i);
            if (CadEmptyUtils.isEmpty(proInfo.getProcessrouteid())){
                continue;
            }
            Tuple2<List<RowX>, List<RowX>> routeStdRowArr = routeStdInfoMap.get(proInfo.getProcessrouteid());
            if (routeStdRowArr == null) {
                continue;
            }
            compRows.addAll(routeStdRowArr.t1);
            subRows.addAll(routeStdRowArr.t2);
        }

        for (Tuple2<List<RowX>, List<RowX>> entry : notInProcesRouteInfo) {
            compRows.addAll(entry.t1);
            subRows.addAll(entry.t2);
        }


        //将子项数据根据子项进行汇总
        Map<Long,RowX> subelementRowMap = new HashMap<>(10);
        // Sums again across the collected routes. The first row per subelement is copied so that
        // the per-route merged rows keep their own amounts, since they are reused for other cost
        // objects and processes. E.g. routes A and B, each with subelement S at 10 and 5, give one
        // S row at 15.
        for (RowX item : subRows){
            Long subelement = item.getLong(sourceRowMeta.getFieldIndex("subelement_sub"));
            RowX eItem = subelementRowMap.get(subelement);
            if (eItem == null) {
                subelementRowMap.put(subelement, item.copy());
            }else{
                BigDecimal eAmount = BigDecimalUtils.getBigDecimalOrZero(eItem.getBigDecimal(sourceRowMeta.getFieldIndex("amount_sub")));
                eAmount = eAmount.add(BigDecimalUtils.getBigDecimalOrZero(item.getBigDecimal(sourceRowMeta.getFieldIndex("amount_sub"))));
                eItem.set(sourceRowMeta.getFieldIndex("amount_sub"), eAmount);
            }
        }

        // Only the summed map is used from here on.
        subRows.clear();

        List<RowX> colRows = new ArrayList<>(10);
        ProcessStructInfo currInfo = proStruInfos.get(currProcess);
        // Completed standard (endstdqty and endstdamt) is written only for the main cost object;
        // other cost objects get zero there.
        boolean isMainCb = mainCostObjectId.equals(costobjectId);

        //计算分摊后系数*完工数量
        BigDecimal endQty = BigDecimal.ZERO;
        // endQty stays zero when the process has no end quantity. Otherwise it is scaled by the
        // equivalent when one is returned and rounded to 5 places: endqty 100 with equivalent 0.5
        // gives 50.00000.
        if (currInfo.getEndqty().compareTo(BigDecimal.ZERO) != 0) {
            endQty = currInfo.getEndqty();
            //按完工分摊的系数折算完工数量
            BigDecimal equivalent = ProcessCalcHelper.getCalcEquivalent(processCalcParam, currInfo, proAllocStdMap, equivalentMap);
            if (equivalent != null) {
                endQty = endQty.multiply(equivalent).setScale(5, RoundingMode.HALF_UP);
            }
        }

        // One datatype "1" row per collected standard row, keeping its dimensions; these rows are
        // not merged.
        for (RowX row : compRows) {
            RowX compRow = new RowX(resultRowmeta.getFieldCount());
            compRow.set(resultRowmeta.getFieldIndex("maincostobject"), mainCostObjectId);
            compRow.set(resultRowmeta.getFieldIndex("datatype"), "1");
            compRow.set(resultRowmeta.getFieldIndex("costcenter"), currInfo.getCostcenterId());
            compRow.set(resultRowmeta.getFieldIndex("costobject"), costobjectId);
            compRow.set(resultRowmeta.getFieldIndex("processentryid"), currInfo.getProcessentryid());
            Long subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement_sub"));
            String diffType = matSubElement.contains(subelementId) ? "1" : "2";
            compRow.set(resultRowmeta.getFieldIndex("difftype"), diffType);
            compRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element_sub")));
            compRow.set(resultRowmeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("subelement_sub")));
            Long resourceId = row.getLong(sourceRowMeta.getFieldIndex("resource_sub"));
            compRow.set(resultRowmeta.getFieldIndex("resource"), resourceId);
            compRow.set(resultRowmeta.getFieldIndex("material"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "material_sub"));
            compRow.set(resultRowmeta.getFieldIndex("auxpty"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "auxpty_sub"));
            compRow.set(resultRowmeta.getFieldIndex("matversion"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "matversion_sub"));
            compRow.set(resultRowmeta.getFieldIndex("keycolid"), ProcessCalcHelper.getLongVal(row, sourceRowMeta, "keycolid_sub"));
            String costlevel = "";
            String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype_sub"));
            // costlevel is empty for a material subelement (difftype "1") with no resource;
            // otherwise it is "2" for consumed-material rows (datatype_sub "2") and "3" for the
            // rest.
            if (!"2".equals(diffType) && CadEmptyUtils.isEmpty(resourceId)) {
                costlevel = "";
            } else if (StringUtils.equals(datatype, "2")) {//消耗料项
                costlevel = "2";
            } else {
                costlevel = "3";
            }
            compRow.set(resultRowmeta.getFieldIndex("costlevel"), costlevel);
            compRow.set(resultRowmeta.getFieldIndex("calcbasis"), row.getString(sourceRowMeta.getFieldIndex("calcbasis_sub")));
            Integer matprecision = row.getInteger(sourceRowMeta.getFieldIndex("matprecision_sub"));
            BigDecimal qty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "qty_sub");
            BigDecimal amount = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount_sub");
            // Example with compQtyArr [2, 3], qty 1.5, amount 10.005 and amount precision 2:
            // comqty 3.0 and comamt 20.01. In the else branch below, stockqty is 4.5 and stockamt
            // 30.02 after HALF_UP rounding.
            BigDecimal comqty = compQtyArr[0].multiply(qty);
            BigDecimal comamt = compQtyArr[0].multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            BigDecimal compqty = compQtyArr[1];

            BigDecimal stockqty = BigDecimal.ZERO;
            BigDecimal stockamt = BigDecimal.ZERO;
            // When the stock quantity is zero but the process records fact quantities for this
            // cost object, stock is summed over them instead. Each amount term is rounded before
            // adding, so the total can differ from rounding the sum once.
            if (compqty.compareTo(BigDecimal.ZERO) == 0
                 && currInfo.getCbFactQtysMap() != null && currInfo.getCbFactQtysMap().containsKey(costobjectId)){
                List<BigDecimal> factQtys = currInfo.getCbFactQtysMap().get(costobjectId);
                for (BigDecimal factQty : factQtys) {
                    stockqty = stockqty.add(factQty.multiply(qty));
                    stockamt = stockamt.add(factQty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP));
                }
            }else{
                stockqty = compqty.multiply(qty);
                stockamt = compqty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            }

            //计算本次完工的数量和金额
            BigDecimal endstdqty = endQty.multiply(qty);
            BigDecimal endstdamt = endQty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            // Quantities keep full scale unless the row has a material precision; with precision
            // 0, the stockqty 4.5 above becomes 5. Amounts were already rounded to the amount
            // precision.
            if (matprecision != null) {
                comqty = comqty.setScale(matprecision.intValue(), RoundingMode.HALF_UP);
                stockqty = stockqty.setScale(matprecision.intValue(), RoundingMode.HALF_UP);
                endstdqty = endstdqty.setScale(matprecision.intValue(), RoundingMode.HALF_UP);
            }
            compRow.set(resultRowmeta.getFieldIndex("matprecision"), matprecision);
            compRow.set(resultRowmeta.getFieldIndex("comqty"), comqty);
            compRow.set(resultRowmeta.getFieldIndex("comamt"), comamt);
            compRow.set(resultRowmeta.getFieldIndex("stockqty"), stockqty);
            compRow.set(resultRowmeta.getFieldIndex("stockamt"), stockamt);
            compRow.set(resultRowmeta.getFieldIndex("endstdqty"), isMainCb ? endstdqty : BigDecimal.ZERO);
            compRow.set(resultRowmeta.getFieldIndex("endstdamt"), isMainCb ? endstdamt : BigDecimal.ZERO);
            colRows.add(compRow);
        }

        // One datatype "2" row per merged subelement, with all dimension fields and quantities
        // zeroed; only amounts are scaled, using the same quantity rules as the standard rows.
        for (RowX row : subelementRowMap.values()) {
            RowX subRow = new RowX(resultRowmeta.getFieldCount());
            subRow.set(resultRowmeta.getFieldIndex("maincostobject"), mainCostObjectId);
            subRow.set(resultRowmeta.getFieldIndex("datatype"), "2");
            subRow.set(resultRowmeta.getFieldIndex("costcenter"), currInfo.getCostcenterId());
            subRow.set(resultRowmeta.getFieldIndex("costobject"), costobjectId);
            subRow.set(resultRowmeta.getFieldIndex("processentryid"), currInfo.getProcessentryid());
            Long subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement_sub"));
            String diffType = matSubElement.contains(subelementId) ? "1" : "2";
            subRow.set(resultRowmeta.getFieldIndex("difftype"), diffType);
            subRow.set(resultRowmeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("element_sub")));
            subRow.set(resultRowmeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("subelement_sub")));
            subRow.set(resultRowmeta.getFieldIndex("resource"), 0L);
            subRow.set(resultRowmeta.getFieldIndex("material"), 0L);
            subRow.set(resultRowmeta.getFieldIndex("auxpty"), 0L);
            subRow.set(resultRowmeta.getFieldIndex("matversion"), 0L);
            subRow.set(resultRowmeta.getFieldIndex("keycolid"), 0L);
            subRow.set(resultRowmeta.getFieldIndex("matprecision"), 0);
            String costlevel = "";
            subRow.set(resultRowmeta.getFieldIndex("costlevel"), costlevel);
            subRow.set(resultRowmeta.getFieldIndex("calcbasis"), "");
            BigDecimal amount = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount_sub");
            BigDecimal comamt = compQtyArr[0].multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            BigDecimal compqty = compQtyArr[1];
            BigDecimal stockamt = BigDecimal.ZERO;
            if (compqty.compareTo(BigDecimal.ZERO) == 0
                    && currInfo.getCbFactQtysMap() != null && currInfo.getCbFactQtysMap().containsKey(costobjectId)){
                List<BigDecimal> factQtys = currInfo.getCbFactQtysMap().get(costobjectId);
                for (BigDecimal factQty : factQtys) {
                    stockamt = stockamt.add(factQty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP));
                }
            }else{
                stockamt = compqty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            }
            BigDecimal endstdamt = endQty.multiply(amount).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
            subRow.set(resultRowmeta.getFieldIndex("comqty"), BigDecimal.ZERO);
            subRow.set(resultRowmeta.getFieldIndex("comamt"), comamt);
            subRow.set(resultRowmeta.getFieldIndex("stockqty"), BigDecimal.ZERO);
            subRow.set(resultRowmeta.getFieldIndex("stockamt"), stockamt);
            subRow.set(resultRowmeta.getFieldIndex("endstdqty"), BigDecimal.ZERO);
            subRow.set(resultRowmeta.getFieldIndex("endstdamt"), isMainCb ? endstdamt : BigDecimal.ZERO);
            colRows.add(subRow);
        }
        // Called after both kinds of rows are built, so each of the three amount columns goes to
        // tailDiff over the full row set of this cost object and process, at the amount precision.
        ProcessCalcHelper.tailDiff(colRows, "comamt", "comamt", processCalcParam.getAmtPricision() , resultRowmeta,false);
        ProcessCalcHelper.tailDiff(colRows, "stockamt", "stockamt", processCalcParam.getAmtPricision() , resultRowmeta,false);
        ProcessCalcHelper.tailDiff(colRows, "endstdamt", "endstdamt", processCalcParam.getAmtPricision() , resultRowmeta,false);

        // Rows are emitted only after the tailDiff calls.
        for (RowX row :colRows) {
            collector.collect(row);
        }
    }

    /**
     * 处理子项数据，将子项按照子项ID汇总一次
     */
    private void dealSubelementMerge(Map<Long, Tuple2<List<RowX>, List<RowX>>> routeStdInfoMap) {
        // Merges each route's list in place. The first row per subelement is kept, with its
        // dimension fields, calcbasis and qty blanked; later rows with the same subelement only
        // add their amount_sub to it.
        for (Map.Entry<Long, Tuple2<List<RowX>, List<RowX>>> entry : routeStdInfoMap.entrySet()) {
            List<RowX> subitems = entry.getValue().t2;
            //将子项数据根据子项进行汇总
            Map<Long,RowX> subelementRowMap = new HashMap<>(10);
            for (RowX item : subitems){
                Long subelement = item.getLong(sourceRowMeta.getFieldIndex("subelement_sub"));
                RowX eItem = subelementRowMap.get(subelement);
                if (eItem == null) {
                    // Changes the original row, which is why reduce gives the standard list a copy
                    // of datatype "2" and empty rows.
                    subelementRowMap.put(subelement, item);
                    item.set(sourceRowMeta.getFieldIndex("resource_sub"), 0L);
                    item.set(sourceRowMeta.getFieldIndex("material_sub"), 0L);
                    item.set(sourceRowMeta.getFieldIndex("auxpty_sub"), 0L);
                    item.set(sourceRowMeta.getFieldIndex("matversion_sub"), 0L);
                    item.set(sourceRowMeta.getFieldIndex("keycolid_sub"), 0L);
                    item.set(sourceRowMeta.getFieldIndex("keycolid_sub"), "");
                    item.set(sourceRowMeta.getFieldIndex("calcbasis_sub"), "");
                    item.set(sourceRowMeta.getFieldIndex("qty_sub"), BigDecimal.ZERO);
                }else{
                    BigDecimal eAmount = BigDecimalUtils.getBigDecimalOrZero(eItem.getBigDecimal(sourceRowMeta.getFieldIndex("amount_sub")));
                    eAmount = eAmount.add(BigDecimalUtils.getBigDecimalOrZero(item.getBigDecimal(sourceRowMeta.getFieldIndex("amount_sub"))));
                    eItem.set(sourceRowMeta.getFieldIndex("amount_sub"), eAmount);
                }
            }
            // The list is refilled with the merged rows, so its order follows the HashMap, not the
            // input.
            subitems.clear();
            subitems.addAll(subelementRowMap.values());
        }
    }
}
