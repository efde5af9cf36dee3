/*
 * Turns collected material use into calculated material allocation bills for the cost objects of
 * the given production order entries. Cost objects are looked up by order entry together with
 * their cost center. Collected rows of the chosen cost accounts are then read in id order, and
 * each account's current period is resolved once. The first time an account is met, earlier bills
 * this import made for its current period and those cost objects are deleted; all new bills are
 * saved together after the loop.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Material allocation from work in process: the material use collected for production order entries
 * (sca_matusecollect) becomes calculated material allocations (sca_matalloc) of their cost objects.
 */
public class MatAllocImportHelper {

    /**
     * Imports, per cost account, the collected material use of the order entries' cost objects in
     * the account's current period (the accounts given as a JSON array in the option variable
     * "accounts"): one allocation per collected row. Allocations this import made
     * earlier for those cost objects and periods are replaced. Returns the number of allocations
     * ("count").
     */
    public static Map<String, Object> importByWIP(List<Long> mftOrderEntryIds, OperateOption op) {
        Map<String, Object> result = new HashMap<>();
        Map<Long, Long> costCenters = new HashMap<>();
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id, costcenter",
                new QFilter("probill", "in", mftOrderEntryIds).toArray())) {
            // The keys of costCenters are the cost object ids used by both the material-use query
            // and the delete filter.
            costCenters.put(co.getLong("id"), co.getLong("costcenter"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        Map<Long, Long> currentPeriods = new HashMap<>();
        QFilter filter = new QFilter("costobject", "in", costCenters.keySet());
        filter.and("costaccount", "in", JSON.parseArray(op.getVariableValue("accounts"), Long.class));
        for (DynamicObject use : QueryServiceHelper.query("sca_matusecollect",
                "id, org, costaccount, period, costobject, material, subelement, subelement.element element, qty, amount",
                filter.toArray(), "id")) {
            Long account = use.getLong("costaccount");
            // computeIfAbsent runs the lambda only for the first row of each account, so the
            // delete happens once per account. Because new bills are saved only after the loop,
            // the delete never removes them.
            Long period = currentPeriods.computeIfAbsent(account, acct -> {
                DynamicObject current = PeriodHelper.getCurrentPeriod(acct);
                QFilter old = new QFilter("costaccount", "=", acct);
                // With no current period the period id is 0, so the delete targets period 0 and
                // only collected rows carrying period 0 are imported.
                old.and("period", "=", current == null ? 0L : current.getLong("id"));
                // srcbill > 0 limits the delete to bills that carry a source row id, as every bill
                // built below does through srcbill.
                old.and("srcbill", ">", 0L);
                old.and("entryentity.costobejctentry", "in", costCenters.keySet());
                DeleteServiceHelper.delete("sca_matalloc", old.toArray());
                return current == null ? 0L : current.getLong("id");
            });
            // getLong returns a primitive, so the Long period is unboxed and compared by value;
            // rows of any other period, such as an earlier one, are skipped.
            if (use.getLong("period") != period) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
            // The bill number is "WIP-" plus the collected row id; row 5001 gives "WIP-5001".
            bill.set("billno", "WIP-" + use.getLong("id"));
            bill.set("org", use.getLong("org"));
            bill.set("costaccount", account);
            bill.set("period", period);
            bill.set("costcenter", costCenters.get(use.getLong("costobject")));
            bill.set("material", use.getLong("material"));
            bill.set("allocstatus", "2");
            bill.set("appnum", "sca");
            bill.set("srcbill", use.getLong("id"));
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("costobejctentry", use.getLong("costobject"));
            entry.set("qty", use.getBigDecimal("qty"));
            entry.set("amount", use.getBigDecimal("amount"));
            entry.set("elemententry", use.getLong("element"));
            entry.set("subelemententry", use.getLong("subelement"));
            bills.add(bill);
        }
        // A single save for all bills; the count returned is the number of bills built.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("count", bills.size());
        return result;
    }
}
