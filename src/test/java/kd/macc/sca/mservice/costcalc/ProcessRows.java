/*
 * Helper shared by the process tests. run hands job names and JSON arguments to HostExample and
 * adds the SQL scripts only on the first call in the JVM. result finds the current result of 5101
 * for a period, rows delegates to Rows.of, and assertProcessRules checks the balance and
 * carry-over rules that every process result must keep. The load flag is static, so all test
 * classes in one JVM share one database and later jobs see what earlier ones wrote.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.Orm;
import kd.macc.sca.example.HostExample;

/** Runs jobs as the example does on example/base.sql and example/process.sql (process cost object 5101) and reads rows back. */
final class ProcessRows {
    /**
     * Default job arguments, which name no period; the period 202 run builds its own JSON.
     */
    static final String ARGS = "{\"costAccountId\":5001,\"costObjectIds\":[5101],\"appNum\":\"sca\"}";
    /**
     * Set once the scripts have been added to a job and never reset.
     */
    private static boolean loaded;

    /** The data is loaded with the first job of the JVM. */
    static String run(String... job) throws Exception {
        List<String> args = new ArrayList<>();
        if (!loaded) {
            args.addAll(List.of("--sql", "example/base.sql", "--sql", "example/process.sql"));
            loaded = true;
        }
        args.addAll(List.of(job));
        // String.valueOf turns a null return into the text null, so the callers' contains checks
        // fail with that as the message instead of throwing.
        return String.valueOf(HostExample.run(args.toArray(new String[0])));
    }

    /** Rows of the query, values joined by blanks, numbers without trailing zeros. */
    static List<String> rows(String sql, Object... params) {
        return Rows.of(sql, params);
    }

    /** Id of the current result of 5101 in the period. */
    static long result(long periodId) {
        // Takes the only column of the first row. With no current result for the period, get(0)
        // throws IndexOutOfBoundsException, and the cast expects fid to come back as a Long.
        return (Long) Orm.rows("select fid from t_sca_calcresult where fcostobjectid = 5101 and forgid = 1 and fperiodid = ?",
                List.of(periodId)).get(0)[0];
    }

    /**
     * Every process row balances (start + current + carried in = completed + difference + to stock + stock difference
     * + WIP at standard + WIP rest); what a process completes (with its difference) is carried into the next one, per
     * sub-element and in total; the product's total row holds the sums of the processes.
     */
    static void assertProcessRules(long id) {
        // Counts the rows of every data type that break the balance, so "0" means all of them
        // balance. For example, 5212 in the finish run gives 0 + 176 + 1248 = 1120 + 304.
        assertEquals(List.of("0"), rows("select count(*) from t_sca_calcrtpcentry where fid = ? and fpcstartamt + fpccurramt"
                + " + fpccarryamt - fpccomamt - fpcdiffamt - fpcstockamt - fpcstockdiffamt - fpcendstdamt - fpcendamt <> 0", id));
        // Pairs each process row with the row whose entry id is one higher, so the check relies on
        // 5211, 5212 and 5213 being consecutive. A pair with a non-zero gap fails, and so does a
        // missing pair or sub-element, because it changes the expected list.
        assertEquals(List.of("5212 0 0", "5212 611 0", "5212 621 0", "5213 0 0", "5213 611 0", "5213 621 0"),
                rows("select b.fpcprocessentryid, b.fpcsubelementid, b.fpccarryamt - a.fpccomamt - a.fpcdiffamt from t_sca_calcrtpcentry a"
                        + " join t_sca_calcrtpcentry b on b.fid = a.fid and b.fpcdatatype = a.fpcdatatype and b.fpcsubelementid = a.fpcsubelementid"
                        + " and b.fpcprocessentryid = a.fpcprocessentryid + 1 where a.fid = ? and a.fpcdatatype in ('2', '5') order by 1, 2", id));
        // Grouping by the total row's own columns lets them stand beside the sums. Exactly one row
        // of five zeros is expected, so a missing total row also fails. The total's completed
        // amount is compared with what the processes sent to stock, and its difference with their
        // stock differences.
        assertEquals(List.of("0 0 0 0 0"), rows("select e.fpdstartamount - sum(p.fpcstartamt), e.fpdcurramount - sum(p.fpccurramt),"
                + " e.fpdcompanount - sum(p.fpcstockamt), e.fpdendamount - sum(p.fpcendstdamt + p.fpcendamt), e.fdiff - sum(p.fpcstockdiffamt)"
                + " from t_sca_calcresultentry e join t_sca_calcrtpcentry p on p.fid = e.fid and p.fpcdatatype = '5'"
                + " where e.fid = ? and e.fdatatype = '99'"
                + " group by e.fpdstartamount, e.fpdcurramount, e.fpdcompanount, e.fpdendamount, e.fdiff", id));
    }
}
