/*
 * Loads the base data and the period-end example data, sets fcostparamreduct on account 6001 and
 * runs periodEndCalc twice. The first run must create one adjustment bill for each finish
 * difference bill and each unabsorbed difference bill of 6301 to 6303. The second run must keep
 * the adjustment marked as vouchered, together with its source bill, and replace all the others.
 * This test passes the SQL scripts itself and does not use the load flag of ProcessRows.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.example.HostExample;

/** periodEndCalc on the period-end example with account 6001 sending its differences to inventory costing (costparamreduct). */
class StdCostDiffBillTest {
    // per adjustment bill: cost object and kind of its difference bill (null: none left), voucher flag, status
    private static final String ADJUSTMENTS = "select coalesce(f.fcostobjectid, u.fcostobjectid), case when f.fid is not null then 'finish'"
            + " when u.fid is not null then 'unabsorbed' end, a.fisvoucher, a.fbillstatus from t_cal_stdcostdiffbill a"
            + " join t_cal_stdcostdiffentry e on e.fid = a.fid left join t_sca_finishdiffbill f on f.fid = e.fsrcbillid"
            + " left join t_sca_unabsorbdiff u on u.fid = e.fsrcbillid order by 1, 2";
    /**
     * Pairs of vouchered adjustment id and source bill id, compared before and after the rerun to
     * show that neither the adjustment nor its difference bill was created again.
     */
    private static final String VOUCHERED = "select a.fid, e.fsrcbillid from t_cal_stdcostdiffbill a join t_cal_stdcostdiffentry e"
            + " on e.fid = a.fid where a.fisvoucher = '1'";

    @Test
    void eachDifferenceBillGetsAnAdjustmentARerunKeepsOnlyVoucheredOnesAndTheirBills() throws Exception {
        HostExample.run("--sql", Rows.BASE, "--sql", PeriodEndCalcTest.SQL);
        DB.execute(DBRoute.of("cal"), "update t_cal_bd_costaccount set fcostparamreduct = '1' where fid = 6001");
        Rows.run("periodEndCalc", PeriodEndCalcTest.args());
        // Six rows, one for each kind of difference bill of each of 6301 to 6303, all with voucher
        // flag 0 and status C.
        List<String> all = List.of("6301 finish 0 C", "6301 unabsorbed 0 C", "6302 finish 0 C", "6302 unabsorbed 0 C",
                "6303 finish 0 C", "6303 unabsorbed 0 C");
        assertEquals(all, Rows.of(ADJUSTMENTS));

        // 6301's finish adjustment has a voucher: it and its bill stay, the same differences add no bill; the others are replaced
        DB.execute(DBRoute.of("cal"), "update t_cal_stdcostdiffbill set fisvoucher = '1' where fid in (select e.fid from"
                + " t_cal_stdcostdiffentry e join t_sca_finishdiffbill f on f.fid = e.fsrcbillid where f.fcostobjectid = 6301)");
        // Taken before the rerun: the vouchered pair, and the ids of the five adjustments still
        // flagged 0.
        List<String> vouchered = Rows.of(VOUCHERED);
        List<String> others = Rows.of("select fid from t_cal_stdcostdiffbill where fisvoucher = '0'");
        Rows.run("periodEndCalc", PeriodEndCalcTest.args());
        // Only the first row, the finish adjustment of 6301, changes to voucher flag 1, and the
        // other five must appear again with flag 0.
        assertEquals(all.stream().map(r -> r.equals(all.get(0)) ? "6301 finish 1 C" : r).toList(), Rows.of(ADJUSTMENTS));
        assertEquals(vouchered, Rows.of(VOUCHERED));
        // None of the old unvouchered ids may remain; the ids are joined into the in list, which
        // needs others to be non-empty.
        assertEquals(List.of("0"), Rows.of("select count(*) from t_cal_stdcostdiffbill where fid in (" + String.join(",", others) + ")"));
        // One finish bill per cost object in period 202 shows that the rerun added no second bill
        // for 6301 beside the one it kept.
        assertEquals(List.of("6301 1", "6302 1", "6303 1"), Rows.of("select fcostobjectid, count(*) from t_sca_finishdiffbill"
                + " where fperiodid = 202 group by fcostobjectid order by 1"));
    }
}
