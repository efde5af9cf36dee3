/*
 * Runs one concurrent batch of the unabsorbed manufacturing fee calculation for a set of cost
 * objects as a scheduled background task. execute decodes three JSON strings from the parameter
 * map: the task parameter, the expired object ids and the element details. It returns early when a
 * background switch is set or the task record reports an interruption. Otherwise it builds a fresh
 * cost calculation context and a result manager holding the loaded calc report, and wraps both in
 * single-batch holders. MfgUnAbsorbFeeCalcAction then gathers finished results and computes the
 * unabsorbed fees.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.MfgUnAbsorbFeeCalcAction;
import kd.macc.sca.mservice.costcalc.action.SingleBatchContext;
import kd.macc.sca.mservice.costcalc.action.SingleBatchResultManager;

/**
 * 未吸收费用计算任务
 */
public class MfgUnAbsorbFeeCalcTaskAction extends AbstractTask {

    private final static Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcTaskAction.class);


    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // A background parameter value of 1 turns the whole task into a no-op; any other value,
        // including the default 0, lets it run.
        int skipMfgUnAbsorbFeeTask = CadBgParamUtils.getCadParamForInt("skipMfgUnAbsorbFeeTask", 0);
        if(skipMfgUnAbsorbFeeTask==1){
            return;
        }
        CalcTaskActionParam originParam = null;
        Set<Long> expireObjectIds = null;
        Map<Long, Long> elementDetails =null;
        try {
            // Only the IOException declared by JSONUtils.cast is caught here, and it surfaces as a
            // business exception carrying just its message.
            originParam = JSONUtils.cast((String) paramMap.get("param"), CalcTaskActionParam.class);
            expireObjectIds = JSON.parseObject((String) paramMap.get("expireObjectIds"), new TypeReference<Set<Long>>() {
            });
            elementDetails = JSON.parseObject((String) paramMap.get("elementDetails"), new TypeReference<Map<Long, Long>>() {
            });
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        Long taskRecordId = originParam.getInputArgs().getTaskRecordId();
        // The interruption check runs before any context or data is built, so an interrupted
        // calculation costs only this lookup.
        boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecordId);
        if (interrupt) {
            return;
        }
        CostCalcArgs args = originParam.getInputArgs();
        List<Object> costObjectList = originParam.getCostObjectIdList();

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(originParam.getInputArgs());
        context.setTaskType(originParam.getTaskType());
        context.setIsConcurrency(true);
        SingleBatchContext singleBatchContext = new SingleBatchContext(context);
        // Both batch maps are emptied before the action receives the context, so the action sees
        // only what this batch adds.
        singleBatchContext.getEquivalentMap().clear();
        singleBatchContext.getObjectInfosMap().clear();

        CostCalcResultManager resultManager = new CostCalcResultManager();
        // 加载计算报告
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
        Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{context.getInputArgs().getCalcReportId()}, rptHeadType);
        // If no report exists for the id, the result manager simply carries no calc report.
        if (rptObjs != null && rptObjs.length > 0) {
            CalcReportHeader calcRpt = (CalcReportHeader)rptObjs[0];
            resultManager.setCalcReport(calcRpt);
        }

        SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);

        try {
            // The id list becomes a set for the action's constructor, which drops duplicates,
            // while getFinishCalcResult below still receives the original list; that call runs
            // before unAbsorbCalc on the same action instance.
            Set<Object> currCostObjectIds = Sets.newHashSet(costObjectList);
            MfgUnAbsorbFeeCalcAction executeAction = new MfgUnAbsorbFeeCalcAction(args, currCostObjectIds, expireObjectIds,true,elementDetails);
            executeAction.setSingleBatchContext(singleBatchContext);
            executeAction.setSingleBatchResultManager(singleBatchResultManager);

            executeAction.getFinishCalcResult(costObjectList);
            executeAction.unAbsorbCalc();
        } catch (Throwable e) {
            logger.error("未吸收费用分批计算任务出现异常", e);
            throw new KDBizException(e,null);
        }
    }




}
