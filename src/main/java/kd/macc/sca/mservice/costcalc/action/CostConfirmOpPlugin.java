/*
 * Runs after the confirm operation of cost confirmation bills and turns the confirmed bills into
 * finish difference bills. The passed rows are reloaded by primary key and then split into two
 * kinds. Bills whose cost object is a process cost object, in an account with process cost
 * enabled, go together to the process factory. The other bills are grouped by org, cost account,
 * period and currency, and each group is saved separately with its period's start and end dates,
 * so one save never mixes periods or currencies.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;

/**
 * Operation plug-in of the cost confirmation bill (sca_costconfirm): confirming bills writes their
 * finish difference bills. Bills of process cost objects go to
 * ProcessCalcDataInputFactory.costConfirmGenFinishDiff; for the others the differences of the
 * itemised rows (datatype "2") of the bill's calc result (srcbill) become the bills, as
 * SaveFinishDiffAction writes them.
 */
public class CostConfirmOpPlugin implements OperationPlugin {

    @Override
    public void afterOperate(String operationKey, DynamicObject[] rows) {
        // Only the two confirm keys act. Because && binds before ||, the empty-selection check
        // applies to any key.
        if (!"confirm".equals(operationKey) && !"op_confirm".equals(operationKey) || rows.length == 0) {
            return;
        }
        // Reloads the bills with the whole sca_costconfirm type, which the reads of costobject,
        // costaccount, org, period, currency and srcbill below depend on.
        DynamicObject[] bills = BusinessDataServiceHelper.load(Arrays.stream(rows).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("sca_costconfirm"));
        Set<Long> costObjectIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            costObjectIds.add(bill.getLong("costobject.id"));
        }
        // Looks up the process cost object ids once, for the cost objects of all bills.
        Set<Long> pcIds = ProcessCalcDataInputFactory.getPcCostobjectIds(costObjectIds);
        List<DynamicObject> pcBills = new ArrayList<>();
        // product bills by org, cost account, period and currency
        Map<List<Long>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // Both conditions are needed: a process cost object in an account without process cost
            // enabled is handled as a product bill.
            if (pcIds.contains(bill.getLong("costobject.id")) && ProcessCostHelper.isEnableProcessCost(bill.getLong("costaccount.id"))) {
                pcBills.add(bill);
            } else {
                // The list key compares by value, so bills with equal org, account, period and
                // currency share one group, and LinkedHashMap keeps the groups in first-seen
                // order. Example: two bills of org 1, account 2, period 3 and currency 4 form one
                // group.
                groups.computeIfAbsent(Arrays.asList(bill.getLong("org.id"), bill.getLong("costaccount.id"), bill.getLong("period.id"),
                        bill.getLong("currency.id")), k -> new ArrayList<>()).add(bill);
            }
        }
        if (!pcBills.isEmpty()) {
            ProcessCalcDataInputFactory.costConfirmGenFinishDiff(pcBills);
        }
        for (Map.Entry<List<Long>, List<DynamicObject>> group : groups.entrySet()) {
            saveFinishDiff(group.getKey(), group.getValue());
        }
    }

    /**
     * Makes one save for a group, where key holds org, cost account, period and currency in that
     * order. The cost objects of the bills, plus any cost object on the itemised rows of their
     * calc results, are passed on.
     */
    private static void saveFinishDiff(List<Long> key, List<DynamicObject> bills) {
        Set<Long> costObjectIds = new HashSet<>();
        List<Long> resultIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            costObjectIds.add(bill.getLong("costobject.id"));
            resultIds.add(bill.getLong("srcbill"));
        }
        // Each bill's srcbill is used as a calc result id, and only itemised rows of those results
        // are read.
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.datatype", "=", "2");
        List<Object[]> diffs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "entryentity.obj costobject,entryentity.difftype difftype,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.diff diff", filter.toArray())) {
            // An itemised row may name a cost object that no bill in the group has, so it is added
            // to the set passed to save.
            costObjectIds.add(row.getLong("costobject"));
            SaveFinishDiffAction.addDiff(diffs, row.getLong("costobject"), row.getString("difftype"), row.getLong("element"),
                    row.getLong("subelement"), row.getBigDecimal("diff"));
        }
        ProcessInCalcParam param = new ProcessInCalcParam();
        param.setOrgId(key.get(0));
        param.setCostaccountId(key.get(1));
        param.setPeriodId(key.get(2));
        // The run is marked as a finish calculation over the whole period, from its start date to
        // its end date.
        param.setFinishCalc(true);
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(key.get(2));
        param.setStartDate(dates[0]);
        param.setEndDate(dates[1]);
        // Currency, the fourth key element, is passed beside the param.
        SaveFinishDiffAction.save(param, new ArrayList<>(costObjectIds), key.get(3), diffs);
    }
}
