/*
 * Reads whether a cost account passes differences on, and turns difference bills into
 * standard-cost difference bills for inventory costing. The bills are built in memory and saved in
 * one call.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;

public class ScaCalcDiffSendCalHelper {

    /**
     * Cost parameter costparamreduct of the cost account: whether differences are also sent to
     * inventory costing. False for an unknown account.
     */
    public static boolean getCostparamReduct(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "costparamreduct",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        return account != null && account.getBoolean("costparamreduct");
    }

    /**
     * Creates one audited cal_stdcostdiffbill per diff bill, booked on the period end date, whose
     * entry points to the diff bill (srcbillid).
     */
    public static void sendDiffAmtToCal(ProcessInCalcParam param, List<Long> mainJoinCostobjectIds,
            List<DynamicObject> diffBills, Set<Long> sourcebillentryIds, String entityNumber) {
        // Sized to diffBills because exactly one adjustment bill is made per diff bill.
        List<DynamicObject> adjustBills = new ArrayList<>(diffBills.size());
        for (DynamicObject diffBill : diffBills) {
            DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
            adjustBill.set("calorg", param.getOrgId());
            adjustBill.set("costaccount", param.getCostaccountId());
            adjustBill.set("bookdate", param.getEndDate());
            // Status C and isvoucher 0 are fixed for every bill. Org, account and book date all
            // come from param, so every bill of one call shares them.
            adjustBill.set("billstatus", "C");
            adjustBill.set("isvoucher", "0");
            // Each bill gets a single entry row that holds only the source bill id.
            adjustBill.getDynamicObjectCollection("entryentity").addNew().set("srcbillid", diffBill.getLong("id"));
            adjustBills.add(adjustBill);
        }
        // All bills go to the save service together after the loop, rather than one save per bill.
        SaveServiceHelper.save(adjustBills.toArray(new DynamicObject[0]));
    }
}
