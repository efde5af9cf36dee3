/*
 * Holds one calculation's settings as plain getters and setters with no validation: the accounting
 * and manufacturing orgs, cost account, current and previous period, date range, precision and
 * finish flag. Nothing here derives one value from another, so the previous period and the dates
 * must be set by the caller.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Parameters of a process cost calculation, carried by the distributed calculation functions.
 * Task ids and the debug cost object default to 0 (not set).
 */
public class ProcessInCalcParam implements Serializable {

    /**
     * Declared so that Java serialization uses this fixed value instead of one computed from the
     * class shape, which would change whenever members are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so an unset precision reads as 0.
     */
    private int amtPricision;
    private Long costaccountId;
    /**
     * Primitive, so an unset flag reads as false.
     */
    private boolean finishCalc;
    private Long manuorgId;
    private Long periodId;
    private Long orgId;
    private Long prePeriodId;
    /**
     * Date is mutable and is stored without copying, so a caller that changes the object
     * afterwards also changes this value; the same holds for endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Boxed but initialised, so this getter returns 0L rather than null unless null is set
     * explicitly; the same holds for taskEntryId and debugCostobjectId.
     */
    private Long taskRecordId = 0L;
    private Long taskEntryId = 0L;
    private Long debugCostobjectId = 0L;

    public int getAmtPricision() {
        return amtPricision;
    }

    public void setAmtPricision(int amtPricision) {
        this.amtPricision = amtPricision;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public boolean isFinishCalc() {
        return finishCalc;
    }

    public void setFinishCalc(boolean finishCalc) {
        this.finishCalc = finishCalc;
    }

    public Long getManuorgId() {
        return manuorgId;
    }

    public void setManuorgId(Long manuorgId) {
        this.manuorgId = manuorgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public Long getDebugCostobjectId() {
        return debugCostobjectId;
    }

    public void setDebugCostobjectId(Long debugCostobjectId) {
        this.debugCostobjectId = debugCostobjectId;
    }
}
