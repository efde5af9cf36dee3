/*
 * Loads the finish, period-end and process data once, then compares each calculation run serially
 * and with example/parallel.sql loaded. serialThenParallel asserts that both runs write the same
 * rows and returns the statuses of the parallel run's scheduler jobs. The tests change shared
 * data, so the failing-batch test restores its changes in a finally block.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Orm;
import kd.macc.sca.example.HostExample;

/**
 * The scheduler jobs through the real dispatch (example/parallel.sql on the finish, period-end and process data): each
 * parallel run writes the rows of the serial run before it; a job that throws ends FAILED and fails the calculation.
 */
class ParallelJobsTest {
    /**
     * One status per scheduler task, sorted.
     */
    private static final String TASKS = "select fstatus from t_sch_task order by 1";

    @BeforeAll
    static void load() throws Exception {
        HostExample.run("--sql", Rows.BASE, "--sql", Rows.FINISH, "--sql", "example/periodend.sql", "--sql", "example/process.sql");
    }

    /** Runs the job serially, then with the parallel modes on; returns the scheduler jobs of the parallel run. */
    private static List<String> serialThenParallel(String job, String args) throws Exception {
        // Clearing bgparam removes any switches an earlier parallel load left, so this run is
        // serial.
        Orm.exec("delete from t_cad_bgparam", List.of());
        assertEquals("4", Rows.run(job, args).getString("status"));
        List<String> serial = Rows.written();
        // Emptying t_sch_task leaves only the parallel run's jobs to read.
        Orm.exec("delete from t_sch_task", List.of());
        assertEquals("4", Rows.run("--sql", "example/parallel.sql", job, args).getString("status"));
        // The serial snapshot is taken right after its own run, so both runs are compared on the
        // same rows.
        assertEquals(serial, Rows.written());
        return Rows.of(TASKS);
    }

    @Test
    void finishBatchesRunAsCalcTaskActionJobs() throws Exception {
        // A single finish batch gives one completed job.
        assertEquals(List.of("COMPLETED"), serialThenParallel("finishCalc", Rows.args()));
    }

    @Test
    void periodEndBatchAndTheUnabsorbedFeesOfPlant6004RunAsJobs() throws Exception {
        // CalcTaskAction for plant 2's batch, MfgUnAbsorbFeeCalcTaskAction for 6304, the other cost object of plant 6004
        assertEquals(List.of("COMPLETED", "COMPLETED"), serialThenParallel("periodEndCalc", Files.readString(Path.of("example/periodend-args.json"))));
    }

    @Test
    void processUnabsorbedFeesOfOtherCostObjectsRunAsJobs() throws Exception {
        // no cost object in the run: 5101's unabsorbed fees as a ProcessMfgFeeCalcTaskAction job
        assertEquals(List.of("COMPLETED"), serialThenParallel("periodEndCalc", "{\"costAccountId\":5001,\"costObjectIds\":[],\"appNum\":\"sca\"}"));
    }

    @Test
    void aProcessBatchTakesTheOtherCostObjectsOfAnOrgWithPlainBatchesToo() throws Exception {
        // period 202 of plant 2 with process 5101 and plain 5102 in the run: 5103, out of it, has 50 of labour allocated
        Orm.exec("insert into t_cad_costobject (fid, fname, forgid, fcostcenterid, fmanuorgid, fsotype, fbillstatus, fproducttype,"
                + " fmaterialid) values (5102, 'P-5102', 1, 5013, 2, 'PB', 'C', 'C', 5031), (5103, 'P-5103', 1, 5013, 2, 'PB', 'C', 'C', 5031)", List.of());
        Orm.exec("insert into t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fallocstatus, fisotherprofitcenter,"
                + " fbenefcostcenterid, felementid, fsubelementid) values (5721, 'FA-5721', 1, 5001, 202, '2', '0', 5013, 62, 621)", List.of());
        Orm.exec("insert into t_cad_mfgfeeallocentry (fentryid, fid, fseq, fcostobjectid, fallocamt) values (5722, 5721, 1, 5103, 50)", List.of());
        String args = "{\"costAccountId\":5001,\"costObjectIds\":[5101,5102],\"manuOrgIds\":[2],\"periodId\":202}";
        String unabsorbed = "select u.fpdcurramt, u.fpdendamt from t_sca_unabsorbentry u join t_sca_calcresult r on r.fid = u.fid"
                + " where r.forgid = 1 and r.fcostobjectid = 5103 and u.ftype = '5'";
        // The serial run goes first, so its 50 come from the plain path.
        Orm.exec("delete from t_cad_bgparam", List.of());
        assertEquals("4", Rows.run("periodEndCalc", args).getString("status"));
        // Current and end unabsorbed amounts both equal the 50 allocated.
        assertEquals(List.of("50 50"), Rows.of(unabsorbed));
        // 60 allocated, calculated by the parallel run
        Orm.exec("update t_cad_mfgfeeallocentry set fallocamt = 60 where fentryid = 5722", List.of());
        // The parallel run must give 60 60, showing that the process batch also picks up 5103.
        assertEquals("4", Rows.run("--sql", "example/parallel.sql", "periodEndCalc", args).getString("status"));
        assertEquals(List.of("60 60"), Rows.of(unabsorbed));
    }

    @Test
    void aBatchThatThrowsEndsFailedAndFailsTheCalculation() throws Exception {
        // every process of 5101's structure derived from another one: its process batch throws
        Orm.exec("update t_cad_processstructure set fsrcprocessid = 5299 where fmftorderentryid = 5201", List.of());
        Orm.exec("delete from t_cad_bgparam", List.of());
        Orm.exec("delete from t_sch_task", List.of());
        // The finally block restores the structure and result 5801 even if the status assertion
        // fails, since all tests share the loaded data.
        try {
            JSONObject result = Rows.run("--sql", "example/parallel.sql", "finishCalc", ProcessRows.ARGS);
            assertEquals("3", result.getString("status"));
        } finally {
            // the data back, with 5101's result of 201 that the failed batch expired
            Orm.exec("update t_cad_processstructure set fsrcprocessid = fid where fmftorderentryid = 5201", List.of());
            Orm.exec("update t_sca_calcresult set forgid = 1 where fid = 5801", List.of());
        }
        // The single scheduler job ended FAILED.
        assertEquals(List.of("FAILED"), Rows.of(TASKS));
        // The newest task record and its entry carrying the partition failure both end with 3.
        assertEquals(List.of("3 3"), Rows.of("select t.fstatus, e.fsubstatus from t_sca_taskrecord t join t_sca_taskrecordentry e on e.fid = t.fid"
                + " where t.fid = (select max(fid) from t_sca_taskrecord) and e.fdetail like '%PartitionTaskService.execute failed%'"));
    }
}
