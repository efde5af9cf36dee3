/*
 * Gathers the inputs of one standard cost calculation from stored data: cost object families,
 * per-object quantities, equivalent-unit ratios and allocation standards. Families are expanded in
 * two steps, from the given objects to their mains and then from the mains to joint and
 * by-products. getMainJoinSideCalcResultInfo builds one CalcResultObjectInfo per cost object and
 * groups it under its main. It then fills the quantities from the previous period's results and
 * from this period's planned and completed output bills. getEquivalentMap is built once and then
 * read per object by getCostobjectEquivalent. The class keeps no state beyond a constant field
 * list.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * Lookups of a calculation. Main, joint and by-products come from cad_costobject: a joint ("A")
 * or by-product ("B") points at its main product ("C") through mainproobj.
 */
public class ScaCalcHelper {

    /**
     * Both cost object queries select these same fields, so their rows can be joined into one
     * collection and read by a single loop.
     */
    private static final String COSTOBJECT_FIELDS = "id,mainproobj,producttype,costcenter,material,bomversion,auxpty,weight";

    public static QFilter getGroupOrgCostaccountQFilter(CostCalcArgs args, String entityNumber) {
        // Passes the args' ext-markup flag and group account type to the five-argument group
        // filter.
        return GroupCostHelper.getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostAccountId(), entityNumber,
                args.isExtMarkup(), args.getGroupAccountType());
    }

    /** Non-empty Long values of the field; with copy the data set itself stays readable. */
    public static List<Long> getLongIdListFromDs(DataSet ds, String field, boolean copy) {
        List<Long> ids = new ArrayList<>();
        // Without copy, iterating consumes ds. Null and 0 values are skipped. Example: values 5,
        // null, 0, 5 give [5, 5] here and {5} from the set variant.
        for (Row row : copy ? ds.copy() : ds) {
            Long id = row.getLong(field);
            if (!CadEmptyUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean copy) {
        return new HashSet<>(getLongIdListFromDs(ds, field, copy));
    }

    public static List<Long> getMainJoinCostObjectIdBySets(long orgId, long costAccountId, Set<Long> costObjectIds) {
        // Uses the non-group form. The result list follows the set's hash order, not the input
        // order.
        return new ArrayList<>(getMainJoinSideCostObjectIds(orgId, costAccountId, costObjectIds, false, null));
    }

    /**
     * The cost objects, their main products and every joint and by-product of those mains. Ids pin
     * the cost objects, so org, account and group parameters are not needed here.
     */
    public static Set<Long> getMainJoinSideCostObjectIds(Long orgId, Long costAccountId, Set<Long> costObjectIds,
            boolean isExtMarkup, String groupAccountType) {
        Set<Long> mainIds = new HashSet<>(costObjectIds);
        // Step one adds the main of each given object; 0 means the object has no main.
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "mainproobj", new QFilter("id", "in", costObjectIds).toArray())) {
            if (row.getLong("mainproobj") != 0L) {
                mainIds.add(row.getLong("mainproobj"));
            }
        }
        Set<Long> ids = new HashSet<>(mainIds);
        // Step two adds every object whose main is in mainIds. Example: given {J} with main M,
        // mainIds is {J, M}; then J and by-product B of M give {J, M, B}. A main's own main is not
        // followed.
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id", new QFilter("mainproobj", "in", mainIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId, Long costAccountId,
            Long periodId, Long prePeriodId, Set<Long> costObjectIds) {
        Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // An unknown period gives null dates, which are passed on unchanged.
        return getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, prePeriodId, costObjectIds, periodDate[0],
                periodDate[1], false, null);
    }

    /**
     * Main cost object -> (cost object -> info) for the given cost objects as mains and their joint
     * and by-products; a given object whose main is not among them is its own main. Quantities:
     * start = the previous period's end quantity, plan = quantity put in (planned output bills
     * booked in the dates), finish = completed quantity (audited completed-output bills booked in
     * the dates), total = previous total + plan, std = previous std + finish. The previous values
     * come from the total rows (caltype "5", datatype "99") of the previous period's results.
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId, Long costAccountId,
            Long periodId, Long prePeriodId, Set<Long> costObjectIds, Date startDate, Date endDate, boolean isExtMarkup,
            String groupAccountType) {
        Map<Long, Map<Long, CalcResultObjectInfo>> infos = new HashMap<>();
        // Empty or null input returns an empty map without any query.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return infos;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", COSTOBJECT_FIELDS,
                new QFilter("id", "in", costObjectIds).toArray());
        // The second query adds joint and by-products whose main was given. An object found by
        // both queries is processed twice, and the second info replaces the first under the same
        // keys.
        rows.addAll(QueryServiceHelper.query("cad_costobject", COSTOBJECT_FIELDS,
                new QFilter("mainproobj", "in", costObjectIds).toArray()));
        Map<Long, CalcResultObjectInfo> allInfos = new HashMap<>();
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            Long mainId = row.getLong("mainproobj");
            // Mains (mainproobj 0), and objects whose main is not in the set, form their own
            // group. Example: given {M, X}, with J under M and X under Y, M and J go under M and X
            // goes under X.
            if (!costObjectIds.contains(mainId)) {
                mainId = id;
            }
            CalcResultObjectInfo info = new CalcResultObjectInfo();
            info.setCostObjectId(id);
            info.setProductType(row.getString("producttype"));
            info.setCostCenterId(row.getLong("costcenter"));
            info.setMaterialId(row.getLong("material"));
            info.setMatversion(row.getLong("bomversion"));
            info.setAuxpty(row.getLong("auxpty"));
            BigDecimal weight = row.getBigDecimal("weight");
            // A null or zero weight becomes 1. Example: weight 0 gives 1, and 2.5 stays 2.5.
            info.setWeight(weight == null || weight.signum() == 0 ? BigDecimal.ONE : weight);
            // infos and allInfos hold the same info objects, so quantities set through allInfos
            // below also show in infos.
            infos.computeIfAbsent(mainId, k -> new HashMap<>()).put(id, info);
            allInfos.put(id, info);
        }

        Map<Long, BigDecimal[]> preQtys = new HashMap<>();
        // Without a previous period no rows are read, so start is 0, total equals plan and std
        // equals finish.
        if (!CadEmptyUtils.isEmpty(prePeriodId)) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
            filter.and("period", "=", prePeriodId);
            filter.and("entryentity.obj", "in", allInfos.keySet());
            filter.and("entryentity.caltype", "=", "5");
            filter.and("entryentity.datatype", "=", "99");
            for (DynamicObject row : QueryServiceHelper.query("sca_calcresult",
                    "entryentity.obj obj,entryentity.pdendqty pdendqty,entryentity.totalqty totalqty,entryentity.stdqty stdqty",
                    filter.toArray())) {
                // The array order pdendqty, totalqty, stdqty is what indexes 0, 1, 2 read below. A
                // later row for the same obj replaces an earlier one.
                preQtys.put(row.getLong("obj"), new BigDecimal[] {row.getBigDecimal("pdendqty"), row.getBigDecimal("totalqty"),
                        row.getBigDecimal("stdqty")});
            }
        }

        // Planned output bills are filtered on accounting org, cost object and book date only; no
        // cost account or bill status condition applies to them.
        QFilter planFilter = new QFilter("accountorg", "=", orgId);
        planFilter.and("costobject", "in", allInfos.keySet());
        planFilter.and("bookdate", ">=", startDate);
        planFilter.and("bookdate", "<=", endDate);
        Map<Long, BigDecimal> planQtys = sumQty(QueryServiceHelper.query("cad_plannedoutputbill", "costobject,planqty qty",
                planFilter.toArray()));

        // Completed bills use the group org and account filter, narrowed to audited bills (C)
        // within the dates.
        QFilter factFilter = getGroupFilter(orgId, costAccountId, "cad_factnedoutputbill", isExtMarkup, groupAccountType);
        factFilter.and("entryentity.costobject", "in", allInfos.keySet());
        factFilter.and("billstatus", "=", "C");
        factFilter.and("bookdate", ">=", startDate);
        factFilter.and("bookdate", "<=", endDate);
        Map<Long, BigDecimal> finishQtys = sumQty(QueryServiceHelper.query("cad_factnedoutputbill",
                "entryentity.costobject costobject,completeqty qty", factFilter.toArray()));

        for (CalcResultObjectInfo info : allInfos.values()) {
            // Objects without previous results get an array of nulls, and each null reads as 0.
            // Example: previous end 10, total 100 and std 80, with plan 20 and finish 15, give
            // start 10, total 120 and std 95.
            BigDecimal[] pre = preQtys.getOrDefault(info.getCostObjectId(), new BigDecimal[3]);
            info.setStartQty(BigDecimalUtils.getBigDecimalOrZero(pre[0]));
            info.setPlanQty(planQtys.getOrDefault(info.getCostObjectId(), BigDecimal.ZERO));
            info.setFinishQty(finishQtys.getOrDefault(info.getCostObjectId(), BigDecimal.ZERO));
            info.setTotalQty(BigDecimalUtils.getBigDecimalOrZero(pre[1]).add(info.getPlanQty()));
            info.setStdQty(BigDecimalUtils.getBigDecimalOrZero(pre[2]).add(info.getFinishQty()));
        }
        return infos;
    }

    /**
     * Equivalent-unit ratios of the org and account from sca_equivalent, keyed "costcenter@costobject"
     * (cost object 0 for the ratio of the whole cost center). The settings are plain per account, so flag,
     * the factory and group arguments do not narrow them.
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds,
            List<Object> costObjectIds, boolean flag, boolean isExtMarkup, String groupAccountType) {
        // The list is copied so the caller's list is not changed; 0 is added so that
        // cost-center-wide rows are read too.
        List<Object> ids = new ArrayList<>(costObjectIds);
        ids.add(0L);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("costobject", "in", ids);
        Map<String, BigDecimal> equivalentMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_equivalent", "costcenter,costobject,equivalent", filter.toArray())) {
            // Keys join two longs with @, e.g. center 7 and object 0 give 7@0. A repeated pair
            // keeps the last row's ratio.
            equivalentMap.put(row.getLong("costcenter") + "@" + row.getLong("costobject"), row.getBigDecimal("equivalent"));
        }
        return equivalentMap;
    }

    /**
     * The ratio of the cost object in the cost center, else of the whole cost center; null when
     * none is set. otherId (callers pass 0) is not part of the key.
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costAccountId,
            Long manuOrgId, Long costCenterId, Long costObjectId, long otherId) {
        // Example with {7@5: 0.5, 7@0: 0.8}: object 5 in center 7 gives 0.5, object 6 gives 0.8,
        // and any object in center 8 gives null.
        BigDecimal equivalent = equivalentMap.get(costCenterId + "@" + costObjectId);
        return equivalent != null ? equivalent : equivalentMap.get(costCenterId + "@0");
    }

    /**
     * WIP allocation standards of the org and account (see ProAllocStdHelper); they are set per
     * cost center, not per task type.
     */
    public static Map<String, String> getProAllocStd(Long orgId, Long costAccountId, String commonTaskType) {
        // Always reads the allocstd field for the org and account.
        return ProAllocStdHelper.getAllocStdMap(orgId, costAccountId, "allocstd");
    }

    private static QFilter getGroupFilter(Long orgId, Long costAccountId, String entity, boolean isExtMarkup,
            String groupAccountType) {
        // A null groupAccountType uses the three-argument filter; otherwise the ext-markup flag
        // and group type are passed too.
        return groupAccountType == null ? GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, entity)
                : GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, isExtMarkup, groupAccountType);
    }

    private static Map<Long, BigDecimal> sumQty(Collection<DynamicObject> rows) {
        Map<Long, BigDecimal> qtys = new HashMap<>();
        for (DynamicObject row : rows) {
            // merge sums the rows of each cost object, and a null qty adds 0. Example: rows (5,
            // 3), (5, null), (6, 2) give {5: 3, 6: 2}.
            qtys.merge(row.getLong("costobject"), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty")), BigDecimal::add);
        }
        return qtys;
    }
}
