/*
 * Runs one batch dispatched by CalcPartitionTaskAction inside the scheduler. It reads the JSON
 * param back into a CalcTaskActionParam and stops early when the run's task record is marked
 * interrupted. Otherwise it passes the batch's cost object ids and the whole param to
 * CalcExcuteAction.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.mservice.costcalc.action.CalcExcuteAction;

public class CalcTaskAction extends AbstractTask {

    // 定义log
    private static final Log logger = LogFactory.getLog(CalcTaskAction.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        CalcTaskActionParam originParam = null;
        try {
            originParam = JSONUtils.cast((String) paramMap.get("param"), CalcTaskActionParam.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        Long taskRecordId = originParam.getInputArgs().getTaskRecordId();
        // When the run is interrupted, the job returns normally without calculating anything.
        boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecordId);
        if (interrupt) {
            return;
        }
        List<Object> costObjectList = originParam.getCostObjectIdList();
        try {
            CalcExcuteAction calcExcuteAction = new CalcExcuteAction();
            calcExcuteAction.executeTask(costObjectList, null, originParam);
        } catch (Throwable e) {
            // 任务执行异常
            logger.error("期末成本计算任务出现异常", e);
            // Any Throwable, Errors included, is logged with its stack and rethrown as
            // KDBizException carrying only the message, so the job does not end normally.
            throw new KDBizException(e.getMessage());
        }
    }
}
