/*
 * Validates and completes the cost calculation input arguments before the later actions run.
 * doExecute takes the CostCalcArgs from the context and rejects a missing or zero cost account id.
 * It then loads that account's calorg, costtype and calpolicy fields and runs a fixed series of
 * steps, each filling or checking one group of arguments in place. The order matters because later
 * steps read values resolved by earlier ones, such as the period lookup filtering by the org id
 * settled just before it. Failed checks throw IllegalArgumentException with a localized message.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.function.ScaCalcDataSetLogUtils;

/**
 * 
 * 成本核算任务初始化
 *
 */
public class InitializeAction extends AbstractCalcAction {
    
    private final static Log logger = LogFactory.getLog(InitializeAction.class);
    
    /**
     * Assigned at the start of doExecute and mutated by every initialization step that follows.
     */
    private CostCalcArgs args;
    
    /**
     * Cost account record holding only the three selected fields; read by the org, currency and
     * cost type steps.
     */
    private DynamicObject costAcctObj;
    
    @Override
    protected void doExecute() {
        args = this.getContext().getInputArgs();
        // Long.compare(0L, x) is 0 only when x equals 0, so both null and 0 are rejected.
        if (args.getCostAccountId() == null || 0L == Long.compare(0L, args.getCostAccountId())) {
			throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "InitializeAction_0", "macc-sca-mservice", new Object[0]));
        }
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        // The sub entity type restricts the cached load to calorg, costtype and calpolicy.
        MainEntityType subCostAcctType = EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",
            selectFields);
        // The org check has to run before the period check, since the period lookup filters on
        // args.getOrgId().
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);
        
        // 启用工厂
        initEnableFactory();
        
        // 检查核算组织
        checkAndInitOrg();
        
        // 检查核算期间
        checkAndInitPeriod();
        
        // 检查货币
        checkAndInitCurrency();
        
        //核算成本类型
        checkAndInitCostType();
        
        //领用和入库核算方式
        checkAndInitCalType();
        
        //核算时是否报错
        initCheckWay();
        
        //集团成本核算类型
        initGroupCalcParam(args);
        
        //初始化调试参数
        initDebugParam();
    }
    
    private void initDebugParam() {
        // Only the three calculating task types read the debug keyword; check-only tasks skip it.
        if (this.getContext().getTaskType() == CalcTaskType.FinishCalc || this.getContext().getTaskType() == CalcTaskType.RealtimeFinishCalc
            || this.getContext().getTaskType() == CalcTaskType.PeriodEndCalc) {
            String debugString = ScaCalcDataSetLogUtils.getDebugKeyword("sca_wipcalwizards");
            try {
                // Any exception in parsing is caught and logged, so a malformed keyword never
                // stops initialization.
                if (StringUtils.isNotEmpty(debugString)) {
                    // Splits on '=': "qty=5" sets the column name to "qty" and the value to "5". A
                    // keyword without '=' sets the name and then throws on ss[1], which the catch
                    // logs, leaving the value unset.
                    String[] ss = debugString.split("=");
                    args.setDebugColName(ss[0]);
                    args.setDebugColVal(ss[1]);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
    
    public void initGroupCalcParam(CostCalcArgs args) {
        Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(args.getCostAccountId());
        //成本账簿类型（默认为普通），是否集团扩展（默认是false）
        boolean isExtMarkup = false;
        String costaccuntType = (String)caParamMap.get("costaccuntType");
        // An account with no type in the group parameters is treated as a common account.
        if (costaccuntType == null) {
            costaccuntType =  GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
        }
        // Common accounts always keep isExtMarkup false; only other account types read the flag
        // from the map.
        if (!GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(costaccuntType)) {
            if (caParamMap.containsKey("isExtMarkup")) {
                isExtMarkup = (Boolean)caParamMap.get("isExtMarkup");
            }
        }
        args.setGroupAccountType(costaccuntType);
        args.setExtMarkup(isExtMarkup);
        //集团核算的参数
        if (isExtMarkup) {
            args.setGroupCalc(true);
            Map<Long, Long> corpCostaccounMap = (Map<Long, Long>)caParamMap.get("corpCostaccounMap");
            args.setGroupSubCostaccountMap(corpCostaccounMap);
            if (corpCostaccounMap == null || corpCostaccounMap.isEmpty()) {
				throw new IllegalArgumentException(ResManager.loadKDString("未找到集团成本下的法人账簿。", "InitializeAction_4", "macc-sca-mservice", new Object[0]));
            } 
        }
    }
    
    // 初始化工厂
    private void initEnableFactory() {
        args.setEnableMulFactory(CostAccountHelper.isEnableMulFactory(args.getCostAccountId()));
    }
    
    // 核算组织检查和初始化
    private void checkAndInitOrg() {
        // Example: an account with org 100 and args org 0 resolves the org to 100, while args org
        // 200 throws the mismatch error. An account without an org requires the caller to pass
        // one.
        Long calOrgId = costAcctObj.getLong("calorg.id");
        if (calOrgId == null || 0L == Long.compare(0L, calOrgId)) {
            if (args.getOrgId() == null || 0L == Long.compare(0L, args.getOrgId())) {
				throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "InitializeAction_1", "macc-sca-mservice", new Object[0]));
            }
        } else {
            if (args.getOrgId() == null || 0L == Long.compare(0L, args.getOrgId())) {
                args.setOrgId(calOrgId);
            } else {
                if (0L != Long.compare(args.getOrgId(), calOrgId)) {
					throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "InitializeAction_3", "macc-sca-mservice", new Object[0]), args.getOrgId(), calOrgId));
                }
            }
        }
    }
    
    // 核算期间检查和初始化
    private void checkAndInitPeriod() {
        // Without a passed period, the current period is taken from the system control entry for
        // this org and cost account; if no entry exists, the period stays null or 0.
        if (args.getPeriodId() == null || 0L == Long.compare(0L, args.getPeriodId())) {
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.currentperiod currentperiod", new QFilter[] {qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }
        if (args.getStartDate() == null || args.getEndDate() == null) {
            // Start and end dates are filled independently from index 0 and index 1, so a date the
            // caller supplied is kept.
            Date[] dates = this.getContext().getCurrPeriodDate(args.getPeriodId());
            if (args.getStartDate() == null) {
                args.setStartDate(dates[0]);
            }
            if (args.getEndDate() == null) {
                args.setEndDate(dates[1]);
            }
        }
        
        // Derived from the period id resolved above, which may have come from the system control
        // lookup.
        if (args.getPrePeriodId() == null) {
            args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
        }
    }
    
    // 货币检查和初始化
    private void checkAndInitCurrency() {
        // Currency comes from the account's calc policy; an account without a policy leaves the
        // currency unset.
        if (args.getCurrencyId() == null || 0L == Long.compare(0L, args.getCurrencyId())) {
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            if (calpolicy == null || 0L == Long.compare(0L, calpolicy)) {
                return;
            }
            DynamicObject result =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] {new QFilter("id", "=", calpolicy)});
            args.setCurrencyId(result.getLong("currency"));
        }
    }
    
    // 成本类型检查和初始化
    private void checkAndInitCostType() {
        // Always overwrites any cost type passed in with the master id of the account's cost type.
        Long costTypeId = costAcctObj.getLong("costtype.masterid");
        args.setCostTypeId(costTypeId);
    }
    
    // 领用和入库核算方式
    private void checkAndInitCalType() {
        // Finish and realtime finish share one pair of codes and period-end uses another;
        // check-only tasks leave both untouched.
        if (this.getContext().getTaskType() == CalcTaskType.FinishCalc || this.getContext().getTaskType() == CalcTaskType.RealtimeFinishCalc) {
            args.setMatCalType("3");
            args.setMfgCalType("4");
        }
        else if (this.getContext().getTaskType() == CalcTaskType.PeriodEndCalc) {
            args.setMatCalType("1");
            args.setMfgCalType("2");
        }
    }
    
    // 检查方式设置：检查任务为0，其余为1
    private void initCheckWay() {
        if (this.getContext().getTaskType() == CalcTaskType.FinishCalcCheck || this.getContext().getTaskType() == CalcTaskType.PeriodEndCalcCheck) {
            args.setCheckWay(0);
        } else {
            args.setCheckWay(1);
        }
    }
}
