/*
 * Runs cost calculation for cost-object batches. It builds an ordered chain of single-batch
 * actions for the task type and runs each action against one SingleBatchContext and
 * SingleBatchResultManager made per batch. executeBatch loops over pre-split batches inside the
 * caller's context, checking the task record for an interrupt before each batch and handing out
 * integer progress from a shared fractional carry. executeTask runs one batch in a newly built
 * context and result manager, loading the calculation report and task record first. Any action
 * exception is logged and rethrown, ending the run.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.TaskRecordHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;

public class CalcExcuteAction {

    private static final Log logger = LogFactory.getLog(CalcExcuteAction.class);

    /**
     * batchCount is the number of batches and costObjectSize the objects per batch. They are
     * stored as batch count and batch size.
     */
    public void executeBatch(List<List<Object>> splitLists, Long manuOrg, int batchCount, int costObjectSize,
            CostCalcContext context, CostCalcResultManager resultManager, Float[] batchParamArr,
            boolean isProcessCost, boolean hasOpCb) {
        // The organization is written into the shared input args and stays set after this method
        // returns.
        if (manuOrg != null) {
            context.getInputArgs().setManuOrgId(manuOrg);
        }
        for (int i = 0; i < splitLists.size(); i++) {
            TaskRecordHeader taskRecord = resultManager.getTaskRecorder().getTaskRecord();
            // The interrupt check runs before each batch; when it is set, status 99 is recorded
            // and the remaining batches are not started.
            if (taskRecord != null) {
                boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                if (interrupt) {
                    resultManager.getTaskRecorder().getTaskRecord().setStatus("99"); // 中断
                    return;
                }
            }
            // Actions, the batch context and the batch result manager are created anew for every
            // batch, so only state in the shared context and result manager carries into the next
            // batch.
            List<ISingleBatchAction> actions = createActions(context, isProcessCost);
            SingleBatchContext singleBatchContext = new SingleBatchContext(context);
            singleBatchContext.setBatchCount(batchCount);
            singleBatchContext.setCurrBatchSeq(i + 1);
            singleBatchContext.setBatchSize(costObjectSize);
            // 设置本批次的计算核算对象
            singleBatchContext.setCostObjectIds(splitLists.get(i));
            // A process batch handles NpGen (its org's other non-process cost objects); a product
            // batch, which never reads it, gets it only when its org has no process batch.
            singleBatchContext.setNeedDealNpGen(isProcessCost || !hasOpCb);
            // Takes this batch's whole-number progress share and leaves the remaining fraction in
            // batchParamArr for the next batch.
            singleBatchContext.setBatchProcess(getCurrBatchProcess(batchParamArr));
            SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);
            logger.info(String.format("分批计算：开始第%s批(共%s批)，%s张", singleBatchContext.getCurrBatchSeq(), singleBatchContext.getBatchCount(), singleBatchContext.getCostObjectIds().size()));
            // currentBatch on the shared context counts batches across every executeBatch call,
            // while currBatchSeq restarts at 1 for each call.
            context.setCurrentBatch(context.getCurrentBatch() + 1);
            try {
                // Actions run in createActions order; an exception from any of them stops the rest
                // of this batch and all later batches.
                for (ISingleBatchAction action : actions) {
                    // set singleBatchContext
                    action.setSingleBatchContext(singleBatchContext);
                    action.setSingleBatchResultManager(singleBatchResultManager);
                    // execute
                    action.execute();
                }
            } catch (Exception ex) {
                logger.error("成本计算-分批计算时出现错误", ex);
                throw ex;
            }
        }
    }

    /**
     * Adds the unit to the carried fraction, returns the whole part and stores the fractional part
     * for the next call; e.g. carry 0.5 and unit 22.25 give 22.75, returning 22 and leaving 0.75.
     */
    private static int getCurrBatchProcess(Float[] batchParamArr) {
        float process = batchParamArr[0];
        process += batchParamArr[1];

        int currP = (int) process;
        process -= currP;

        batchParamArr[0] = process;

        return currP;
    }


    /**
     * Builds everything from params instead of reusing a caller's context. Concurrency is set to
     * true, and the calc report is loaded by the id in the input args and set only when found. The
     * task record is loaded or created before any action runs.
     */
    public void executeTask(List<Object> costObjectList, Long manuOrg, CalcTaskActionParam params) {

        // 准备 Context
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(params.getInputArgs());
        context.setTaskType(params.getTaskType());
        context.setIsConcurrency(true);
        // 准备 ResultManager
        CostCalcResultManager resultManager = new CostCalcResultManager();
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
        Object[] rptObjs = BusinessDataServiceHelper.load(new Object[] {context.getInputArgs().getCalcReportId()},
                rptHeadType);
        if (rptObjs != null && rptObjs.length > 0) {
            CalcReportHeader calcRpt = (CalcReportHeader) rptObjs[0];
            resultManager.setCalcReport(calcRpt);
        }
        resultManager.getTaskRecorder().loadOrCreateTaskRecord(context);

        if (manuOrg != null) {
            context.getInputArgs().setManuOrgId(manuOrg);
        }

        List<ISingleBatchAction> actions = createActions(context, params.isProcessCost());
        SingleBatchContext singleBatchContext = new SingleBatchContext(context);
        // The equivalent and object-info maps are emptied so this batch starts with neither.
        singleBatchContext.getEquivalentMap().clear();
        singleBatchContext.getObjectInfosMap().clear();
        // 设置本批次的计算核算对象
        singleBatchContext.setCostObjectIds(costObjectList);
        // 设置本批次号
        singleBatchContext.setCurrBatchSeq(params.getCurrBatchSeq());
        singleBatchContext.setBatchCount(params.getBatchCount());
        // 本批次进度
        singleBatchContext.setBatchProcess(params.getBatchProcess());

        // 是否处理 NpGen
        singleBatchContext.setNeedDealNpGen(params.isNeedDealNpGen());
        SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);
        try {
            for (ISingleBatchAction action : actions) {
                // set singleBatchContext
                action.setSingleBatchContext(singleBatchContext);
                action.setSingleBatchResultManager(singleBatchResultManager);
                // execute
                action.execute();
            }
        } catch (Exception ex) {
            logger.error("成本计算-分批计算时出现错误", ex);
            throw ex;
        }
    }

    /**
     * Returns the ordered action chain; task types other than FinishCalc, RealtimeFinishCalc and
     * PeriodEndCalc get an empty list, so no action runs for that batch.
     */
    private List<ISingleBatchAction> createActions(CostCalcContext context, boolean isProcessCost) {
        List<ISingleBatchAction> actions = new ArrayList<>(10);
        switch (context.getTaskType()) {
            // Both finish task types share one chain that marks expired results first; process
            // batches then run only the process calculation, while product batches run material,
            // manufacturing-fee, summary, save and cost-confirmation steps.
            case FinishCalc:
            case RealtimeFinishCalc:
                actions.add(new MarkExpiredCalcResultAction());
                if (isProcessCost) {
                    actions.add(new ProcessCalcAction());
                } else {
                    // 物资分摊
                    actions.add(new MatAllocAction());
                    // 物资核算
                    actions.add(new MatCalcAction());
                    // 制造费用计算
                    actions.add(new MfgFeeCalcAction());
                    // 物料核算
                    actions.add(new MatFinalCalcAction());
                    // 汇总核算
                    actions.add(new SumAction());
                    // 保存计算结果
                    actions.add(new SaveCalcResultAction());
                    actions.add(new CreateCostConfirmAction());
                }
                break;
            // Period-end process batches delete unconfirmed bills before the process calculation,
            // and product batches delete them after the material final calculation and before
            // summing; both kinds finish by removing results outside the calculation range.
            case PeriodEndCalc:
                actions.add(new MarkExpiredCalcResultAction());
                if (isProcessCost) {
                    actions.add(new DeleteUnConfirmBillAction());
                    actions.add(new ProcessCalcAction());
                    actions.add(new ProcessUnAbsorbFeeCalcAction());
                } else {
                    // 物资分摊
                    actions.add(new MatAllocAction());
                    // 物资核算
                    actions.add(new MatCalcAction());
                    // 制造费用计算
                    actions.add(new MfgFeeCalcAction());
                    // 物料核算
                    actions.add(new MatFinalCalcAction());
                    // 删除未确认单据
                    actions.add(new DeleteUnConfirmBillAction());
                    // 汇总核算
                    actions.add(new SumAction());
                    // 未吸收制造费用计算
                    actions.add(new MfgUnAbsorbFeeCalcAction());
                    // 保存计算结果
                    actions.add(new SaveCalcResultAction());
                    // 保存完工差异
                    actions.add(new SaveFinishDiffAction());
                }
                // 删除不在计算范围内的结果
                actions.add(new DeleteNotinCalcRangeResultAction());
                break;
            default:
                break;
        }

        return actions;
    }

}
