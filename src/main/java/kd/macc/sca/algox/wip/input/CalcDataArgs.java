/*
 * Carries the three ids that pick the org, cost account and period a calculation data lookup
 * covers; every field starts null and is set only through its setter.
 */
package kd.macc.sca.algox.wip.input;

/**
 * Org, cost account and period of a calculation data lookup.
 */
public class CalcDataArgs {
    private Long orgId;
    private Long costAcctId;
    private Long periodId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Long costAcctId) {
        this.costAcctId = costAcctId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
