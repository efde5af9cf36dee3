/*
 * Holds the inputs of one check run: task, org, accounting, period and group costing settings. It
 * also holds a free-form parameter map and the running fail and remind totals. Most inputs only
 * have setters here, while the totals and the map have getters that actions use.
 * AbstractSingleCalcCheckAction updates the totals while holding this object's lock, so other code
 * that changes them should lock the same object.
 */
package kd.macc.cad.common.check;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * Context shared by all check actions of one check run. The fail and remind counts are the totals
 * over those actions.
 */
public class CalcCheckContext {

    private JSONObject checkParamJs;
    /**
     * Primitive, so it reads as 0 until set, while the boxed ids stay null until set.
     */
    private long checkResultId;
    private Long taskId;
    private String taskType;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    /**
     * Stored as given, not copied, so later changes to the caller's collection show up here.
     */
    private Collection<Long> costCenterIds;
    /**
     * Starts as an empty set, but setManuOrgIds replaces it outright, so passing null leaves the
     * field null.
     */
    private Set<Long> manuOrgIds = new HashSet<>();
    private String appNum;
    private Date periodStartDate;
    private Date periodEndDate;
    private String groupAccountType;
    private boolean extMarkup;
    private boolean groupCalc;
    private Map<Long, Long> groupSubCostaccountMap;
    /**
     * Created once and never replaced; getParams hands out the live map, so entries put by one
     * action are visible to every other action sharing this context.
     */
    private Map<String, Object> params = new HashMap<>();
    private boolean enableProfitCenterCostAccount;
    /**
     * Counts failed level "2" checks. The accessors are not synchronized, so an increment must
     * hold this object's lock.
     */
    private long failCount;
    /**
     * Counts failed level "1" checks and follows the same locking rule as failCount.
     */
    private long remindCount;

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public void setCheckResultId(long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCostCenterIds(Collection<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setEnableProfitCenterCostAccount(boolean enableProfitCenterCostAccount) {
        this.enableProfitCenterCostAccount = enableProfitCenterCostAccount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getRemindCount() {
        return remindCount;
    }

    public void setRemindCount(long remindCount) {
        this.remindCount = remindCount;
    }
}
