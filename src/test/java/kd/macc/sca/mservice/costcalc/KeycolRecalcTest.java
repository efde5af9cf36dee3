/*
 * Sets accounts 31 and 6001 to key on project and production number, runs finishCalc twice and
 * periodEndCalc once, then reads each cost object's calc-key object. The finish runs link every
 * cost object, including a joint product. The period-end run keeps a link that fits, replaces one
 * whose keys differ and leaves unlinked objects alone.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.example.HostExample;

/** Calc key columns project and production number on accounts 31 (finish example) and 6001 (period-end example). */
class KeycolRecalcTest {
    // cost object, its calc-key object (-1: one made by the run), that object's material and keys
    private static final String LINKS = "select o.fid, case when o.fcalckeycolid < 7000 then o.fcalckeycolid else -1 end,"
            + " k.fmaterialid, k.fproject, k.fproductnum from t_cad_costobject o left join t_cad_calckeycol k on k.fid = o.fcalckeycolid"
            + " where o.fid in (301, 302, 303, 6301, 6302, 6303) order by 1";

    /**
     * Runs plain SQL on the "cal" route, without parameters.
     */
    private static void exec(String sql) {
        DB.execute(DBRoute.of("cal"), sql);
    }

    @Test
    void finishLinksEveryCostObjectPeriodEndRelinksOnlyLinkedOnesWhoseKeysDiffer() throws Exception {
        HostExample.run("--sql", Rows.BASE, "--sql", Rows.FINISH, "--sql", PeriodEndCalcTest.SQL);
        exec("update t_cal_bd_costaccount set fcalckeycols = 'project,productnum' where fid in (31, 6001)");
        exec("update t_cad_costobject set fprojectnumber = 7, fproducenum = 'P1' where fid in (301, 302)");
        // 303: joint product of 301 with the same material and keys; shares its calc-key object
        exec("insert into t_cad_costobject (fid, forgid, fmainproobjid, fmaterialid, fprojectnumber, fproducenum) values (303, 1, 301, 81, 7, 'P1')");
        // period-end: 6301's calc-key object fits, 6302's has another project, 6303 has none
        exec("insert into t_cad_calckeycol (fid, fcostaccountid, fmaterialid, fproject) values (6401, 6001, 6081, 0), (6402, 6001, 6082, 5)");
        // Links 6301 to 6401 and 6302 to 6402 (fid + 100).
        exec("update t_cad_costobject set fcalckeycolid = fid + 100 where fid in (6301, 6302)");
        Rows.run("finishCalc", Rows.args());
        // 302's production number changes: it gets a new calc-key object
        exec("update t_cad_costobject set fproducenum = 'P2' where fid = 302");
        // The second finish run sees 302's change; the period-end run follows on the same data.
        Rows.run("finishCalc", Rows.args());
        Rows.run("periodEndCalc", PeriodEndCalcTest.args());
        // 6301 keeps 6401 because its keys fit; 6302's link to 6402 (project 5) is replaced by a
        // new object with project 0; 6303 stays at 0.
        assertEquals(List.of("301 -1 81 7 P1", "302 -1 82 7 P2", "303 -1 81 7 P1", "6301 6401 6081 0 null", "6302 -1 6082 0 null",
                "6303 0 null null null"), Rows.of(LINKS));
        // The joint product 303 and its main product 301 point at one object.
        assertEquals(List.of("1"), Rows.of("select count(distinct fcalckeycolid) from t_cad_costobject where fid in (301, 303)"));
    }
}
