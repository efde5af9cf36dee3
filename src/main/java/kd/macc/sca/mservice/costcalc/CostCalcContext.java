/*
 * Holds one calculation run's inputs and working state for the actions that share it: task type
 * and configuration, batch position, caches and check counters. Derived values are computed on
 * first call and cached in their field. The currency scale and the material sub-element set each
 * query the database once, while period dates are queried on every call. The filter builder and
 * the log key are fixed for the life of the context instance.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * State shared by the actions of one calculation run. Values a background worker needs but does
 * not set (currency scale, material sub-elements) are read lazily from the input args.
 */
public class CostCalcContext {

    private CostCalcArgs inputArgs;
    private CalcTaskType taskType;
    private Long taskConfigId;
    private String reportType;
    private boolean isConcurrency;
    private int currentBatch;
    private int totalBatch;
    /**
     * Fixed at construction as System.nanoTime written in base 36; for example, 1000000 gives
     * "lfls", and a negative nanoTime gives a leading minus sign.
     */
    private final String logUniqueKey = Long.toString(System.nanoTime(), 36);
    private Map<Object, Object> allResMap;
    private Map<Object, Object> matStdCosts;
    /**
     * Null until a caller sets it; no getter here fills it.
     */
    private Set<Long> unAbsorbManuorgs;
    private final CostCalcFilterBuilder filterBuilder = new CostCalcFilterBuilder();
    /**
     * Null means the scale has not been looked up yet; after the first call it holds the looked-up
     * or default value.
     */
    private Integer currencyAmtScale;
    private Set<Long> matSubElement;
    private int checkNoPassCount;
    private int checkRemaindCount;
    /**
     * Changed only through the synchronized increment below, so parallel workers counting
     * remaining items do not lose updates.
     */
    private int calcCheckRemaindCount;
    private long cusmTimeForCheck;

    public CostCalcArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(CostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public CalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(CalcTaskType taskType) {
        this.taskType = taskType;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /** Task configuration of the run: finish calc for finish types, period-end otherwise. */
    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public String getReportType() {
        return reportType;
    }

    /** Finish calculation (and its check): FinishCalc, RealtimeFinishCalc, FinishCalcCheck. */
    public boolean isFinishCalc() {
        // PeriodEndCalc, PeriodEndCalcCheck and a null task type all give false.
        return taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.RealtimeFinishCalc
                || taskType == CalcTaskType.FinishCalcCheck;
    }

    public boolean getIsConcurrency() {
        return isConcurrency;
    }

    public void setIsConcurrency(boolean isConcurrency) {
        this.isConcurrency = isConcurrency;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public String getLogUniqueKey() {
        return logUniqueKey;
    }

    public Map<Object, Object> getAllResMap() {
        return allResMap;
    }

    public void setAllResMap(Map<Object, Object> allResMap) {
        this.allResMap = allResMap;
    }

    /** Cache of material standard costs; created on first use. */
    public Map<Object, Object> getMatStdCosts() {
        // Created on the first call and the same map is returned afterwards, so entries put in by
        // one action are seen by later ones.
        if (matStdCosts == null) {
            matStdCosts = new HashMap<>();
        }
        return matStdCosts;
    }

    public Set<Long> getUnAbsorbManuorgs() {
        return unAbsorbManuorgs;
    }

    public void setUnAbsorbManuorgs(Set<Long> unAbsorbManuorgs) {
        this.unAbsorbManuorgs = unAbsorbManuorgs;
    }

    public CostCalcFilterBuilder getFilterBuilder() {
        return filterBuilder;
    }

    /** Amount precision of the run's currency (bd_currency.amtprecision), 2 when unknown. */
    public int getCurrencyAmtScale() {
        if (currencyAmtScale == null) {
            // The default 2 is kept when there are no args, no currency id, a currency id of 0, no
            // currency row, or a null precision.
            int scale = 2;
            Long currencyId = inputArgs == null ? null : inputArgs.getCurrencyId();
            if (currencyId != null && currencyId != 0L) {
                DynamicObject cur = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                        new QFilter("id", "=", currencyId).toArray());
                if (cur != null && cur.get("amtprecision") != null) {
                    scale = cur.getInt("amtprecision");
                }
            }
            // The default is cached as well, so a missing currency is not queried again on later
            // calls.
            currencyAmtScale = scale;
        }
        return currencyAmtScale;
    }

    /** Sub-elements whose cost element is of type material ("1"). */
    public Set<Long> getMatSubElement() {
        if (matSubElement == null) {
            Set<Long> ids = new HashSet<>();
            // The query has no org or account filter: every sub-element whose element type is "1"
            // is included, and sub-elements added after the first call are not seen by this
            // context.
            for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id",
                    new QFilter("element.type", "=", "1").toArray())) {
                ids.add(row.getLong("id"));
            }
            matSubElement = ids;
        }
        return matSubElement;
    }

    /** Start ([0]) and end ([1]) of the period; both null when the period is not found. */
    public Date[] getCurrPeriodDate(Long periodId) {
        // The array always has length 2, so callers index it without a length check and test the
        // entries for null.
        Date[] dates = new Date[2];
        // The period is read from the database on every call; the dates are not cached.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", "=", periodId).toArray());
        if (period != null) {
            dates[0] = period.getDate("begindate");
            dates[1] = period.getDate("enddate");
        }
        return dates;
    }

    public int getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(int checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public int getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(int checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public int getCalcCheckRemaindCount() {
        return calcCheckRemaindCount;
    }

    /**
     * The increment is synchronized on the context because several workers of one run may count at
     * once.
     */
    public synchronized void setCalcCheckRemaindCountAdd() {
        calcCheckRemaindCount++;
    }

    public long getCusmTimeForCheck() {
        return cusmTimeForCheck;
    }

    public void setCusmTimeForCheck(long cusmTimeForCheck) {
        this.cusmTimeForCheck = cusmTimeForCheck;
    }
}
