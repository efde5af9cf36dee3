/*
 * Base class for calculation steps: it holds the calculation context and result manager that are
 * injected through setters, and makes execute a final template method that only calls doExecute.
 * createCheckActions turns the input arguments and a task type into a check context and asks
 * CalcCheckHelper for the matching check actions. getCheckMode maps the task type to the check
 * mode name, and the check-item list and application number come from the input arguments.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

import net.sf.json.JSONObject;

/**
 * <h3>计算步骤处理器辅助类</h3>
 * <b>将所有处理器共享的数据放入此类，供计算处理器使用</b>
 * 
 * @see ICalcAction
 *        
 */
abstract class AbstractCalcAction implements ICalcAction {
  private static final Log logger = LogFactory.getLog(AbstractCalcAction.class);
  /**
   * Null until setContext is called, so subclasses must not read it before the context has been
   * injected.
   */
  private CostCalcContext context;
  private CostCalcResultManager resultManager;

  public CostCalcContext getContext() {
    return this.context;
  }

  @Override
  public void setContext(CostCalcContext context) {
    this.context = context;
  }

  public CostCalcResultManager getResultManager() {
    return this.resultManager;
  }

  @Override
  public void setResultManager(CostCalcResultManager resultManager) {
    this.resultManager = resultManager;
  }

  /**
   * 子类可实现此方法来返回关联的计算任务配置表明细ID。不关联返回0。
   * 
   * @see ICalcAction#getDetailTaskConfigId()
   */
  public Long getDetailTaskConfigId() {
	  // The default of 0 tells callers that this step is linked to no task-configuration detail.
	  return 0L;
  }

  /**
   * 此为模板方法，用doExecute实现
   */
  @Override
  public final void execute()  {
	    // Because execute is final, every step runs through this single call, and doExecute is the
	    // only place where subclasses plug in their work.
	    doExecute();
  }

  /**
   * 具体计算步骤在此实现
   */
  protected abstract void doExecute();

  protected BigDecimal getBigDecimal(Object data) {
    // A null value becomes zero; any other value must already be a BigDecimal, otherwise the cast
    // throws ClassCastException.
    return data == null ? BigDecimal.ZERO : (BigDecimal) data;
  }

  protected String getAlgoKey(String methodName) {
    // The class name and method name are joined with no separator, for example the fully qualified
    // class name followed directly by "getRows".
    return this.getClass().getName() + methodName;
  }

  /**
   * 
   * @param taskType
   *          计算任务类型
   * @param checkResultId
   *          检查结果id
   * @return
   */
  protected List<AbstractCalcCheckAction> createCheckActions(CalcTaskType taskType, Long checkResultId)   {
    // The arguments are serialized to JSON and parsed back, the check result id is added, and the
    // same JSON object is then used both as the check parameters and as the source of the id.
    String checkparamstr = CostCalcArgs.toJSONString(getContext().getInputArgs());
    JSONObject checkparam = JSONObject.fromObject(checkparamstr);
    checkparam.accumulate("checkResultId", checkResultId);
    // Returns null for task types that getCheckMode does not list.
    String calType = getCheckMode(taskType);

    CalcCheckContext calcCheckContext = new CalcCheckContext();
    calcCheckContext.setCheckParamJs(checkparam);
    calcCheckContext.setCheckResultId(checkparam.getLong("checkResultId"));
    calcCheckContext.setTaskId(getContext().getInputArgs().getTaskRecordId());
    calcCheckContext.setTaskType(calType);
    calcCheckContext.setOrgId(getContext().getInputArgs().getOrgId());
    calcCheckContext.setCostAccountId(getContext().getInputArgs().getCostAccountId());
    calcCheckContext.setPeriodId(getContext().getInputArgs().getPeriodId());
    calcCheckContext.setCostCenterIds(getContext().getInputArgs().getCostCenterIds());
    // Manufacturing org ids are copied only when present; otherwise the check context keeps
    // whatever default it has.
    if (getContext().getInputArgs().getManuOrgIds() != null) {
      calcCheckContext.setManuOrgIds(getContext().getInputArgs().getManuOrgIds());
    }
    calcCheckContext.setAppNum(getContext().getInputArgs().getAppNum());
    calcCheckContext.setPeriodStartDate(getContext().getInputArgs().getStartDate());
    calcCheckContext.setPeriodEndDate(getContext().getInputArgs().getEndDate());
    calcCheckContext.setGroupAccountType(getContext().getInputArgs().getGroupAccountType());
    calcCheckContext.setExtMarkup(getContext().getInputArgs().isExtMarkup());
    // 是否集团计算
    calcCheckContext.setGroupCalc(getContext().getInputArgs().isGroupCalc());
    // 集团下级成本账簿对照
    calcCheckContext.setGroupSubCostaccountMap(getContext().getInputArgs().getGroupSubCostaccountMap());

    // 完工核算带入成本对象ID
    if (getContext().getTaskType() == CalcTaskType.FinishCalc || getContext().getTaskType() == CalcTaskType.RealtimeFinishCalc
        || getContext().getTaskType() == CalcTaskType.FinishCalcCheck) {
      // Only finish-calculation task types (normal, real-time and check) pass the cost object ids
      // through, under the checkCostobjectIds parameter.
      calcCheckContext.getParams().put("checkCostobjectIds", getContext().getInputArgs().getCostObjectIds());
    }
    calcCheckContext.setEnableProfitCenterCostAccount(ProfitCenterHelper.isProfitCenterCostAccount(getContext().getInputArgs().getCostAccountId()));

    List<Long> checkItemList = getContext().getInputArgs().getCheckItemList();
    // With extended markup on, the finish and WIP wizard modes gain a _gp suffix; for example
    // sca_finishcalwizards becomes sca_finishcalwizards_gp, while sca_realtimefinishcal never
    // does.
    if (calcCheckContext.isExtMarkup() && ("sca_finishcalwizards".equals(calType) || "sca_wipcalwizards".equals(calType))) {
      calType += "_gp";
    }
    return CalcCheckHelper.getCheckActionList(calcCheckContext, checkItemList, calType, getContext().getInputArgs().getAppNum());
  }

  /**
   * FinishCalc and FinishCalcCheck share one mode, and PeriodEndCalc and PeriodEndCalcCheck share
   * another; any other type falls through to null.
   */
  private String getCheckMode(CalcTaskType taskType) {
    String calType = null;
    switch (taskType) {
      case FinishCalc:
      case FinishCalcCheck:
        calType = "sca_finishcalwizards";
        break;
      case RealtimeFinishCalc:
        calType = "sca_realtimefinishcal";
        break;
      case PeriodEndCalc:
      case PeriodEndCalcCheck:
        calType = "sca_wipcalwizards";
        break;
      default:
        break;
    }
    return calType;
  }

  /**
   * Builds a comma-separated select list that reads the check item's id, name, plugin, level,
   * suggestion, error log, description, business object and custom filter from the entry entity.
   */
  private String getCheckItemsField() {
    StringBuilder sb = new StringBuilder();
    sb.append("id");
    sb.append(",entryentity.checkitem.id as checkitemid");
    sb.append(",entryentity.checkitem.name as checkitem");
    sb.append(",entryentity.checkitem.plugin as plugin");
    sb.append(",entryentity.level as level");
    sb.append(",entryentity.checkitem.opsuggestion as opsuggestion");
    sb.append(",entryentity.checkitem.errorlog as errorlog");
    sb.append(",entryentity.checkitem.description as description");
    sb.append(",entryentity.checkitem.bizobject as bizobject");
    sb.append(",entryentity.checkitem.customfilter as customfilter");
    return sb.toString();
  }
}
