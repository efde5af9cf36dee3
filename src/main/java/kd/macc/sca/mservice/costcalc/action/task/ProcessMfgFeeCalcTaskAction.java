/*
 * Runs one concurrent batch of the process-level unabsorbed fee calculation as a scheduled
 * background task. It reads the same skip switch as the manufacturing fee task but decodes only
 * the task parameter. It builds a new calculation context and a result manager holding the loaded
 * calc report, then loads or creates the task record before wrapping both into single-batch
 * holders. ProcessUnAbsorbFeeCalcAction receives the deduplicated cost object ids and runs
 * unAbsorbCalc. Unlike the manufacturing task, there is no interruption check and no
 * finished-result step.
 */
package kd.macc.sca.mservice.costcalc.action.task;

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
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.ProcessUnAbsorbFeeCalcAction;
import kd.macc.sca.mservice.costcalc.action.SingleBatchContext;
import kd.macc.sca.mservice.costcalc.action.SingleBatchResultManager;

/**
 * 未吸收费用计算任务
 */
public class ProcessMfgFeeCalcTaskAction extends AbstractTask {

    private final static Log logger = LogFactory.getLog(ProcessMfgFeeCalcTaskAction.class);


    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // A value of 1 skips the task entirely.
        int skipMfgUnAbsorbFeeTask = CadBgParamUtils.getCadParamForInt("skipMfgUnAbsorbFeeTask", 0);
        if(skipMfgUnAbsorbFeeTask==1){
            return;
        }
        CalcTaskActionParam originParam = null;
        try {
            originParam = JSONUtils.cast((String) paramMap.get("param"), CalcTaskActionParam.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // 注意：提供的计算对象id列表
        List<Object> costObjectList = originParam.getCostObjectIdList();

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(originParam.getInputArgs());
        context.setTaskType(originParam.getTaskType());
        context.setIsConcurrency(true);
        SingleBatchContext singleBatchContext = new SingleBatchContext(context);

        CostCalcResultManager resultManager = new CostCalcResultManager();
        // 加载计算报告
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
        Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{context.getInputArgs().getCalcReportId()}, rptHeadType);
        // Without a matching report the manager holds none, and the task record step below still
        // runs.
        if (rptObjs != null && rptObjs.length > 0) {
            CalcReportHeader calcRpt = (CalcReportHeader)rptObjs[0];
            resultManager.setCalcReport(calcRpt);
        }

        // The task record is set up after the calc report is attached and before the single-batch
        // manager is built from this manager.
        resultManager.getTaskRecorder().loadOrCreateTaskRecord(context);
        SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);
        try {
            // Duplicate ids in the supplied list collapse into one entry in the set.
            Set<Object> currCostObjectIds = Sets.newHashSet(costObjectList);
            ProcessUnAbsorbFeeCalcAction executeAction = new ProcessUnAbsorbFeeCalcAction(currCostObjectIds,true);
            executeAction.setSingleBatchContext(singleBatchContext);
            executeAction.setSingleBatchResultManager(singleBatchResultManager);

            executeAction.unAbsorbCalc();
        } catch (Throwable e) {
            logger.error("未吸收费用分批计算任务出现异常", e);
            throw new KDBizException(e.getMessage());
        }
    }




}
