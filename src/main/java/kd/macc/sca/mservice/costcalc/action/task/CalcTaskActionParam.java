/*
 * Holds one batch's arguments. CalcPartitionTaskAction fills it and serializes it to JSON, and
 * CalcTaskAction rebuilds it through these getters and setters.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.util.List;

import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

public class CalcTaskActionParam {

    /**
     * These are the run's arguments, including the task record id and the batch's manuOrgId, as
     * they stood when the batch was serialized.
     */
    private CostCalcArgs inputArgs;
    /**
     * 一个任务对应的多张核算对象
     */
    private List<Object> costObjectIdList;

    /**
     * Every batch of a run gets the context's task type.
     */
    private CalcTaskType taskType;
    /**
     * 当前批次号
     */
    private int currBatchSeq = 1;
    /**
     * 总批次数
     */
    private int batchCount;
    /**
     * 批次进度
     */
    private int batchProcess = 0;

    /**
     * 是否为工序任务
     */
    private boolean processCost = false;

    /**
     * 是否处理行项目提前行转生产成本
     */
    private boolean needDealNpGen = false;

    public CostCalcArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(CostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public List<Object> getCostObjectIdList() {
        return costObjectIdList;
    }

    public void setCostObjectIdList(List<Object> costObjectIdList) {
        this.costObjectIdList = costObjectIdList;
    }

    public CalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(CalcTaskType taskType) {
        this.taskType = taskType;
    }

    public int getCurrBatchSeq() {
        return currBatchSeq;
    }

    public void setCurrBatchSeq(int currBatchSeq) {
        this.currBatchSeq = currBatchSeq;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public int getBatchProcess() {
        return batchProcess;
    }

    /**
     * Receives one integer share of the 10 to 99 progress span. The shares of all batches in a run
     * add up to about 89.
     */
    public void setBatchProcess(int batchProcess) {
        this.batchProcess = batchProcess;
    }

    public boolean isProcessCost() {
        return processCost;
    }

    public void setProcessCost(boolean processCost) {
        this.processCost = processCost;
    }

    public boolean isNeedDealNpGen() {
        return needDealNpGen;
    }

    /**
     * The flag is true for every process batch, and for plain batches only when their org has no
     * process batches.
     */
    public void setNeedDealNpGen(boolean needDealNpGen) {
        this.needDealNpGen = needDealNpGen;
    }
}
