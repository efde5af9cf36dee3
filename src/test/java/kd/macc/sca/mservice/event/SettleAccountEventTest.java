/*
 * Fires SettleAccountEvent on settle-account logs from settle.sql and reads the general ledger
 * vouchers back in id order. Settling adds a reversal in period 202 for each voucher it reverses,
 * and unsettling removes those reversals again. All tests share one database loaded once, so each
 * must leave the vouchers as ORIGINALS for the next, whatever order JUnit runs them in.
 */
package kd.macc.sca.mservice.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

/** Settle / unsettle on example/settle.sql: logs 501 settle, 502 unsettle account 11; 503 failed. */
class SettleAccountEventTest {
    /**
     * The vouchers as loaded: source bills 301 to 303 in period 201, none of them a reversal.
     */
    private static final List<String> ORIGINALS = List.of("301@201 2024-01-31", "302@201 2024-01-31", "303@201 2024-01-31");

    @BeforeAll
    static void load() {
        DB.runScript("example/settle.sql");
        RequestContext.set(new RequestContext(1L, "test"));
    }

    private static Object fire(String logId) {
        // Every test expects handleEvent to return 7, the id given to the event here.
        return new SettleAccountEvent().handleEvent(new EntityEvent(7L, null, "cal_settleaccountlog", List.of(logId)));
    }

    /** Every voucher in id order: source bill, R when a reversal, period, booked date. */
    private static List<String> vouchers() {
        List<String> out = new ArrayList<>();
        for (DynamicObject v : QueryServiceHelper.query("gl_voucher", "sourcebill,isreverse,period,bookeddate", null, "id")) {
            // A reversal prints as its source bill followed by R@ and the period, e.g. 401R@202.
            out.add(v.getLong("sourcebill") + (v.getBoolean("isreverse") ? "R@" : "@") + v.getLong("period")
                    + String.format(" %tF", v.getDate("bookeddate")));
        }
        return out;
    }

    @Test
    void failedLogChangesNothing() {
        assertEquals(7L, fire("503"));
        assertEquals(ORIGINALS, vouchers());
    }

    @Test
    void settleMovesReversalsToNextPeriodAndUnsettleDeletesThem() {
        assertEquals(7L, fire("501"));
        List<String> settled = new ArrayList<>(ORIGINALS);
        // Settling adds one reversal for source bill 401 and one for 402, both in period 202.
        settled.addAll(List.of("401R@202 2024-02-01", "402R@202 2024-02-01"));
        assertEquals(settled, vouchers());
        assertEquals(7L, fire("502"));
        // Unsettling removes both reversals, leaving the three original vouchers.
        assertEquals(ORIGINALS, vouchers());
    }

    @Test
    void oneFailedReversalKeepsTheOthersAndAFailedDeleteFailsTheUnsettle() {
        // 401 is already reversed (404): settling reverses only 402, whose reversal still moves to 202
        Orm.exec("insert into t_gl_voucher (fid, fbillno, fsourcebill, fisreverse, fperiodid, fbookeddate)"
                + " values (404, 'V404', 401, '1', 202, '2024-02-01')", List.of());
        // Voucher 404 already reverses 401, so only 402 gets a new reversal. The list matches the
        // plain settle because 404 takes the 401R place in id order.
        assertEquals(7L, fire("501"));
        List<String> settled = new ArrayList<>(ORIGINALS);
        settled.addAll(List.of("401R@202 2024-02-01", "402R@202 2024-02-01"));
        assertEquals(settled, vouchers());
        // a reversal referred to elsewhere can't be deleted, and the unsettle event fails
        Orm.exec("create table t_voucher_ref (fvoucherid bigint references t_gl_voucher (fid))", List.of());
        Orm.exec("insert into t_voucher_ref values (404)", List.of());
        // The failed delete comes out of handleEvent as a RuntimeException instead of a return
        // value.
        assertThrows(RuntimeException.class, () -> fire("502"));
        Orm.exec("drop table t_voucher_ref", List.of());
        // With the referring table dropped, unsettling succeeds and also removes the hand-made
        // 404, so ORIGINALS is restored.
        assertEquals(7L, fire("502"));
        assertEquals(ORIGINALS, vouchers());
    }
}
