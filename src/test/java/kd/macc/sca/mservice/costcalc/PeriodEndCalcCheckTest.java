/*
 * Loads the base and period-end data once. One test only checks, and asserts it wrote nothing but
 * its check report and task record. The other calculates, then changes an allocation and an
 * unabsorbed difference bill, reruns 6301 alone and reads the findings that the checks after
 * calculating wrote.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Orm;
import kd.macc.sca.example.HostExample;

/** periodEndCalcCheck, and the data check after periodEndCalc, on the period-end example. */
class PeriodEndCalcCheckTest {
    /**
     * One row of five counts; equal before and after shows the check run wrote none of these
     * tables.
     */
    private static final String WRITTEN = "select (select count(*) from t_sca_calcresult), (select count(*) from t_sca_calcreport),"
            + " (select count(*) from t_sca_finishdiffbill), (select count(*) from t_sca_unabsorbdiff), (select count(*) from t_sca_checkdetail)";

    @BeforeAll
    static void load() throws Exception {
        HostExample.run("--sql", Rows.BASE, "--sql", PeriodEndCalcTest.SQL);
    }

    @Test
    void checksOnlyAndWritesItsReportAndTaskRecord() throws Exception {
        List<String> before = Rows.of(WRITTEN);
        JSONObject result = Rows.run("periodEndCalcCheck", PeriodEndCalcTest.args());
        assertEquals("4", result.getString("status"));
        assertTrue(result.getBooleanValue("allSuccess"));
        // No result ids, since nothing is calculated.
        assertTrue(result.getJSONArray("calcResultIds").isEmpty());
        assertEquals(before, Rows.of(WRITTEN));
        // its check report (no calc report refers to it) and closed task record
        assertEquals(List.of("1 6001 202 4 100 4 0"), Rows.of("select c.forgid, c.fcostaccountid, c.fperiodid, c.fstatus, t.fprogress,"
                + " t.fstatus, (select count(*) from t_sca_calcreport r where r.fcheckreportid = c.fid) from t_sca_checkreport c"
                + " join t_sca_taskrecord t on t.fid = c.ftaskrecordid where c.fid = (select max(fid) from t_sca_checkreport)"));
    }

    @Test
    void reportsResultsThatNoLongerMatchTheFeeAllocation() throws Exception {
        assertEquals("4", Rows.run("periodEndCalc", PeriodEndCalcTest.args()).getString("status"));
        assertEquals(List.of("0"), Rows.of("select count(*) from t_sca_checkdetail"));
        // 6302's allocation grows by 10 after it was calculated; a run of 6301 alone checks the whole period and finds it
        Orm.exec("update t_cad_mfgfeeallocentry set fallocamt = 110 where fentryid = 6165", List.of());
        // Both manufacturing orgs, but only 6301 in costObjectIds; the finding still names 6302.
        JSONObject result = Rows.run("periodEndCalc", "{\"costAccountId\":6001,\"costObjectIds\":[6301],\"manuOrgIds\":[2,6004]}");
        // Status 5: calculated, with a finding.
        assertEquals("5", result.getString("status"));
        // Expected row: item description, cost center 101, cost object 6302, whether the detail
        // shows 110 - 90 = 10, and task substatus 3.
        String finding = "检查“成本中心内分配费用-吸收费用=未吸收费用” 101 6302 true 3";
        // Findings are tied to the task entry through d.fid = t.fentryid.
        String findings = "select d.fcheckitemdesc, e.fentrycostcenterid, e.fcostobjectid,"
                + " e.fcheckdetail like '%【110】-吸收费用【90】=本期未吸收费用差异【10】%', t.fsubstatus"
                + " from t_sca_checkdetail d join t_sca_checkdetailentry e on e.fid = d.fid join t_sca_taskrecordentry t on t.fentryid = d.fid";
        assertEquals(List.of(finding), Rows.of(findings));
        // the checks run in threads find the same, and none of them fails
        Orm.exec("insert into t_cad_bgparam (fid, fparamkey, fparamvalue) values (93, 'calcDataCheckSwitch', '1')", List.of());
        // With calcDataCheckSwitch set, the rerun writes a second identical finding, so the list
        // then holds two.
        assertEquals("5", Rows.run("periodEndCalc", "{\"costAccountId\":6001,\"costObjectIds\":[6301],\"manuOrgIds\":[2,6004]}")
                .getString("status"));
        assertEquals(List.of(finding, finding), Rows.of(findings));
        // The newest task record's post-calc check step has substatus 3 and no detail text.
        assertEquals(List.of("3 null"), Rows.of("select fsubstatus, fdetail from t_sca_taskrecordentry where fsubname = '计算后数据检查'"
                + " and fid = (select max(fid) from t_sca_taskrecord)"));
        // 6303's unabsorbed difference bill loses 1 of its 4: the finding gives the bill's amount, then the result's
        Orm.exec("update t_sca_unabsorbdiffentry set famount = 3 where fid in (select fid from t_sca_unabsorbdiff where fcostobjectid = 6303)", List.of());
        // Status is not asserted; only the bill-amount finding is read.
        Rows.run("periodEndCalc", "{\"costAccountId\":6001,\"costObjectIds\":[6301],\"manuOrgIds\":[2,6004]}");
        assertEquals(List.of("6303 未吸收费用差异单【SE02/Labour】为【3】，计算结果单为【4】，不相等。"), Rows.of("select e.fcostobjectid, e.fcheckdetail"
                + " from t_sca_checkdetail d join t_sca_checkdetailentry e on e.fid = d.fid where d.fcheckitemdesc = '检查生成未吸收费用差异单金额正确。'"));
    }
}
