/*
 * Checks that confirming the calculated cost confirmation bills rebuilds exactly the finish
 * difference bills that finishCalc wrote. It also checks that a rerun, after one bill got a
 * voucher, leaves that bill alone and bills only the change. The steps depend on their order:
 * calculate, snapshot, delete the bills, confirm, compare, then add a voucher, change the
 * absorption and rerun.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.Orm;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Finish difference bills are written when cost confirmation bills are confirmed. */
class CostConfirmOpPluginTest {
    /**
     * Rows sort by cost object, then voucher number with nulls last, then sub-element, so a
     * vouchered bill's rows come before a rerun's new bill for the same cost object.
     */
    private static final String BILLS = "select b.fcostobjectid, b.fvouchernum, e.fdifftype, e.fsubelementid, e.famount"
            + " from t_sca_finishdiffbill b join t_sca_finishdiffbillentry e on e.fid = b.fid order by 1, 2 nulls last, 4";

    @Test
    void confirmingRewritesTheBillsAndARerunBillsOnlyTheChangeOfVoucheredOnes() throws Exception {
        Rows.run("--sql", Rows.BASE, "--sql", Rows.FINISH, "finishCalc", Rows.args());
        List<String> bills = Rows.of(BILLS);
        Orm.exec("delete from t_sca_finishdiffbillentry", List.of());
        Orm.exec("delete from t_sca_finishdiffbill", List.of());
        // Confirms every cost confirmation bill by id; the bills deleted just before can only come
        // back through this operation.
        OperationServiceHelper.executeOperate("confirm", "sca_costconfirm", Rows.of("select fid from t_sca_costconfirm").toArray(),
                OperateOption.create());
        assertEquals(bills, Rows.of(BILLS));

        // 301's bill has a voucher; 2 more labour absorbed: the rerun keeps it and bills the change
        Orm.exec("update t_sca_finishdiffbill set fvouchernum = 'V1' where fcostobjectid = 301", List.of());
        Orm.exec("update t_sca_resourceabsorbentry set famount = 42 where fentryid = 3511", List.of());
        Rows.run("finishCalc", Rows.args());
        // 301's labour difference was 5 and grows by 2: the vouchered bill keeps 5, a new bill
        // carries the 2, and 302 is billed again unchanged.
        assertEquals(List.of("301 V1 1 611 5", "301 V1 2 621 5", "301 null 2 621 2", "302 null 1 611 10", "302 null 2 621 10"),
                Rows.of(BILLS));
        assertEquals(List.of("0"), Rows.of("select count(*) from t_sca_checkdetail"));
    }
}
