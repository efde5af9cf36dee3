/*
 * Records the status of the material allocation step: outside concurrent runs it marks the detail
 * task as processing, then as successful, and sets the calculation polling status, all under one
 * config id chosen by task mode.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;

class MatAllocAction extends AbstractSingleBatchAction {
	protected static final Log logger = LogFactory.getLog(MatAllocAction.class);

	/**
	 * 获取【查询并生成材料分配】的id
	 */
	@Override
	public Long getDetailTaskConfigId() {
        // Finish calculations use the absorbed-fee check id; every other mode uses the period-end
        // material allocation task id.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKABSORBEDFEE;
        } else {
            return TaskHelper.PDENDENTRY_MATALLOC_TASKID;
        }
	}

	@Override
	protected void doExecute() {
        logger.info("材料分配：开始");
        //更新材料分配任务状态为处理中
        if (!getContext().getIsConcurrency()) {
        	upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        logger.info("材料分配：结束");
        //更新材料分配任务状态为成功
        if (!getContext().getIsConcurrency()) {
	        upateTaskRecordDetail(getDetailTaskConfigId(), "4");
	        //更新成本计算任务轮询状态为处理中
	        upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
	}
}
