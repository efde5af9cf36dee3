/*
 * Carries the whole context of one calculation run, from org, cost account and periods to
 * factories, cost objects, check settings and report ids, through the stages that read it. Each
 * property has a plain getter and setter, so a fastjson round trip rebuilds it, and toJSONString
 * gives the check context its text form without the check result id. Collections are handed out
 * live, so a stage that changes costObjectIds changes it for every other holder of the same
 * object.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Input arguments of one calculation run. A bean: every property survives a JSON round trip, and
 * the object is Java-serialised into algox functions.
 */
public class CostCalcArgs implements Serializable {
    /**
     * A fixed serial version lets a serialised instance be read back by a class with the same
     * fields.
     */
    private static final long serialVersionUID = 1L;
    // 核算组织
    private Long orgId;
    // 成本账簿
    private Long costAccountId;
    // 期间
    private Long periodId;
    // 上一期间
    private Long prePeriodId;
    // 期间开始日期
    private Date startDate;
    // 期间结束日期
    private Date endDate;
    // 本位币
    private Long currencyId;
    // 成本类型
    private Long costTypeId;
    // 当前生产组织（按批次变化）
    private Long manuOrgId;
    // 选择的生产组织
    private Set<Long> manuOrgIds;
    // 启用多工厂
    private boolean enableMulFactory;
    // 成本对象（调用方直接修改此集合）
    private Set<Long> costObjectIds = new HashSet<>();
    // 成本中心
    private List<Long> costCenterIds;
    // 1 计算，0 仅检查
    private int checkWay;
    // 是否计算
    private boolean calc;
    // 材料核算方式
    private String matCalType;
    // 制费核算方式
    private String mfgCalType;
    // 差异率下限
    private BigDecimal minDiffRate = new BigDecimal("-0.1");
    // 差异率上限
    private BigDecimal maxDiffRate = new BigDecimal("0.1");
    // 检查方案
    private Long checkConfigId;
    // 检查结果
    private Long checkResultId;
    // 检查报告
    private Long checkReportId;
    // 计算报告
    private Long calcReportId;
    // 任务记录
    private Long taskRecordId;
    // 应用
    private String appNum;
    // 账簿类型
    private String groupAccountType;
    // 集团扩展
    private boolean extMarkup;
    // 集团计算
    private boolean groupCalc;
    // 集团下级成本账簿对照
    private Map<Long, Long> groupSubCostaccountMap;
    // 调试字段
    private String debugColName;
    // 调试值
    private String debugColVal;
    // 开始时间
    private Date startTime;
    // 成本中心 -> 成本对象数
    private Map<Long, Integer> ccAndCoInfos;
    // 检查项
    private List<Long> checkItemList;
    // 对方利润中心计算
    private boolean profitCenterCalc;

    /**
     * JSON object text of the arguments for the check context, without "checkResultId": the check
     * action adds that key itself.
     */
    public static String toJSONString(CostCalcArgs args) {
        // WriteNonStringKeyAsString turns Long map keys into strings, so groupSubCostaccountMap
        // {1: 2} becomes {"1": 2}; parsing the text back gives a JSONObject, because a bean
        // serialises to an object, so a single key can be removed before the final text is
        // written.
        JSONObject json = (JSONObject) JSON.parse(JSON.toJSONString(args, SerializerFeature.WriteNonStringKeyAsString));
        // When checkResultId is null there is nothing to remove, since fastjson omits null
        // properties by default.
        json.remove("checkResultId");
        return json.toJSONString();
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    /**
     * Null until set; TimeUtils.compareToEndDate returns the current time when handed a null end
     * date.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    /**
     * No default, so this is null until set, unlike costObjectIds;
     * CalcMutexHelper.releaseMuteFromSet treats a null or empty set of this kind as nothing to
     * release.
     */
    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    /**
     * The set is stored by reference, and for Java serialisation of the whole object it must be a
     * serialisable Set implementation.
     */
    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public boolean isEnableMulFactory() {
        return enableMulFactory;
    }

    /**
     * CalcMutexHelper.releaseMuteFromSet returns without deleting when its multi-factory flag is
     * false, whatever org set it receives.
     */
    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    /**
     * Returns the live set, initially an empty HashSet, so callers add cost objects to it
     * directly.
     */
    public Set<Long> getCostObjectIds() {
        return costObjectIds;
    }

    /**
     * Replaces the set wholesale; passing null makes getCostObjectIds return null from then on.
     */
    public void setCostObjectIds(Set<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    /**
     * Null unless set; there is no default list.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public int getCheckWay() {
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    public boolean isCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    /**
     * Defaults to -0.1, built from a string so the value is exact with scale 1.
     */
    public BigDecimal getMinDiffRate() {
        return minDiffRate;
    }

    public void setMinDiffRate(BigDecimal minDiffRate) {
        this.minDiffRate = minDiffRate;
    }

    /**
     * Defaults to 0.1, so together with the lower bound the default band runs from -0.1 to 0.1.
     */
    public BigDecimal getMaxDiffRate() {
        return maxDiffRate;
    }

    public void setMaxDiffRate(BigDecimal maxDiffRate) {
        this.maxDiffRate = maxDiffRate;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getGroupAccountType() {
        return groupAccountType;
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

    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    /**
     * Keys are Long; in the toJSONString output they appear as strings.
     */
    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    public String getDebugColName() {
        return debugColName;
    }

    public void setDebugColName(String debugColName) {
        this.debugColName = debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    public void setDebugColVal(String debugColVal) {
        this.debugColVal = debugColVal;
    }

    /**
     * Null until set; TimeUtils.getSecond yields 0 when its start is null.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Keys are Long cost center ids and come out as strings in toJSONString.
     */
    public Map<Long, Integer> getCcAndCoInfos() {
        return ccAndCoInfos;
    }

    /**
     * Stored by reference; the map implementation must be serialisable for Java serialisation of
     * the whole object.
     */
    public void setCcAndCoInfos(Map<Long, Integer> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    public List<Long> getCheckItemList() {
        return checkItemList;
    }

    public void setCheckItemList(List<Long> checkItemList) {
        this.checkItemList = checkItemList;
    }

    public boolean isProfitCenterCalc() {
        return profitCenterCalc;
    }

    public void setProfitCenterCalc(boolean profitCenterCalc) {
        this.profitCenterCalc = profitCenterCalc;
    }
}
