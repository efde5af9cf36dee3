/*
 * Calls the handlers of the two production-order event plugins directly and reads back the plan
 * cost calculation log. fire empties the log before each event, so logs shows only what that one
 * event wrote. sendDown wraps entity keys in an EntityEvent with id 9, and expected builds the two
 * log lines each selected entry should give. All tests depend on plancost.sql and on the request
 * context set once before them.
 */
package kd.macc.sca.mservice.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** PomOrderSendDownEvent and PomOrderSplitEvent on example/plancost.sql (the setting selects MO-001 and MO-002). */
class PlanCostLogEventTest {

    @BeforeAll
    static void load() {
        DB.runScript("example/plancost.sql");
        RequestContext.set(new RequestContext(1L, "test"));
    }

    /** Runs the event on an empty log table. */
    private static Object fire(IEventServicePlugin plugin, KDBizEvent event) {
        // The null filter empties the whole log, so no rows from an earlier event or test show up.
        DeleteServiceHelper.delete("sca_plancostcalclog", null);
        return plugin.handleEvent(event);
    }

    private static Object sendDown(String entity, String... keys) {
        // Every test expects handleEvent to return 9, the id given to the event here.
        return fire(new PomOrderSendDownEvent(), new EntityEvent(9L, null, entity, Arrays.asList(keys)));
    }

    /** Per log: order no#entry seq, entry id, release date, status, bill type, org, accounting/plan cost type. */
    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("sca_plancostcalclog", "orderno,orderentryseq,orderentryid,releasedate,"
                + "status,billtype,org,accountcosttype,plancosttype", null, "orderentryid,accountcosttype")) {
            // %<tR formats the same date argument again as hour and minute. Ordering by entry id
            // and then accounting cost type puts each entry's 51 row before its 53 row, as
            // expected() lists them.
            out.add(String.format("%s#%d %d %tF %<tR %s %s %d %d/%d", r.getString("orderno"), r.getInt("orderentryseq"),
                    r.getLong("orderentryid"), r.getDate("releasedate"), r.getString("status"), r.getString("billtype"),
                    r.getLong("org"), r.getLong("accountcosttype"), r.getLong("plancosttype")));
        }
        return out;
    }

    /** The sca (51/52) and aca (53/52) logs of each entry. */
    private static List<String> expected(String... entries) {
        List<String> out = new ArrayList<>();
        for (String e : entries) {
            out.add(e + " 00 pom_mftorder 1 51/52");
            out.add(e + " 00 pom_mftorder 1 53/52");
        }
        return out;
    }

    @Test
    void orderStockAndProcessPlanEvents() {
        // Keys 81, 82 and 83 give logs for three entries of MO-001 and MO-002 and no others.
        assertEquals(9L, sendDown("pom_mftorder", "81", "82", "83"));
        assertEquals(expected("MO-001#1 811 2024-03-02 08:00", "MO-001#2 812 2024-03-02 09:00",
                "MO-002#1 821 2024-03-03 08:00"), logs());
        // A stock event for 91 logs both entries of MO-001 again, with a new release time.
        assertEquals(9L, sendDown("pom_xmftstock", "91"));
        assertEquals(expected("MO-001#1 811 2024-03-10 08:00", "MO-001#2 812 2024-03-10 08:00"), logs());
        assertEquals(9L, sendDown("sfc_manftech", "95"));
        assertEquals(expected("MO-002#1 821 2024-03-12 08:00"), logs());
        // a plan of one entry of an order with two product entries logs that entry only
        assertEquals(9L, sendDown("sfc_manftech", "96"));
        assertEquals(expected("MO-001#2 812 2024-03-13 08:00"), logs());
        // Key 81 under bd_material writes nothing, although the same key logged two entries under
        // pom_mftorder.
        assertEquals(9L, sendDown("bd_material", "81"));
        assertEquals(List.of(), logs());
    }

    @Test
    void splitEventLogsTheSelectedSplitEntries() {
        // Each element lists split entry ids. Only 811 and 821 are logged; 822 and 831 give no
        // rows.
        String source = "[{\"orderentryids\":[811,822]},{\"orderentryids\":[821,831]}]";
        assertEquals(9L, fire(new PomOrderSplitEvent(), new KDBizEvent(9L, source)));
        assertEquals(expected("MO-001#1 811 2024-03-01 08:00", "MO-002#1 821 2024-03-01 09:00"), logs());
    }
}
