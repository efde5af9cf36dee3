/*
 * Runs the data-check step of a cost calculation and turns its outcome into the flag that allows
 * or blocks calculation. doExecute fetches the check actions for the task type, runs them in order
 * or on a thread pool depending on a background parameter, and copies their fail and reminder
 * counts into the shared context. The report id is reused as the check result id. When the check
 * way is 1, the task record is also updated with a status and a link to the report.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

import net.sf.json.JSONObject;

class CheckAction extends AbstractCalcAction{

    private static final Log logger = LogFactory.getLog(CheckAction.class);
    /**
     * Background parameter name: a value of 1 runs the checks concurrently, and any other value,
     * including the default 0, runs them one after another.
     */
    private static final String CHECK_ACTION_CONCURRENCY_SWITCH = "checkActionSwitch";

    /**
     * Levels compared against a failed single check: "1" adds to the reminder count and "2" to the
     * fail count, while a failed check at any other level adds to neither.
     */
    private static final String CHECK_LEVEL_WARN = "1";
    private static final String CHECK_LEVEL_NO_PASS = "2";

    /**
     * Assigned at the start of doExecute from the result manager and used only on the check-way-1
     * path.
     */
    private TaskRecorder taskRecorder;

    @Override
    public Long getDetailTaskConfigId() {
        return FinshCalcCheck.CALCTASKCHECK;
    }

    @Override
    protected void doExecute() {
		logger.info("数据检查：开始");

        taskRecorder = getResultManager().getTaskRecorder();

        // Task record updates happen only when the check way is 1; other check ways run the checks
        // silently.
        if(getContext().getInputArgs().getCheckWay() == 1){
        	taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }

		// 取检查报告id作为检查结果id
		Long checkResultId = getContext().getInputArgs().getCheckReportId();
		getResultManager().setCheckResultId(checkResultId);

		//做检查
		doCheck(checkResultId);
		// doCheck has already written the fail and reminder counts into the context, so the flag
		// below reads this run's totals.
		getContext().getInputArgs().setCheckResultId(checkResultId);

		// 给个结果
		if(getContext().getCheckNoPassCount() > 0) {
			getContext().getInputArgs().setCalc(false);
		} else {
			getContext().getInputArgs().setCalc(true);
		}

		if(getContext().getInputArgs().getCheckWay() == 1){
			taskRecorder.upateTaskRecord(10, null);

			// Status is chosen by priority: failures first ("3"), then reminders ("7"), else "4".
			// For example, 0 failures with 2 reminders gives "7".
			String checkSattus;
			if(getContext().getCheckNoPassCount() > 0){
				checkSattus = "3";
			}else if(getContext().getCheckRemaindCount() > 0){
				checkSattus = "7";
			}else{
				checkSattus = "4";
			}

			taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), checkSattus);
			String detail = ResManager.loadKDString("检查报告", "CheckAction_0", "macc-sca-mservice");
			JSONObject nextPagePara = new JSONObject();
			// The report id goes into the next-page parameters as a string under checkResultId.
			nextPagePara.accumulate("checkResultId", checkResultId.toString());
			taskRecorder.upateTaskRecordDetailPara(getDetailTaskConfigId(), detail, nextPagePara.toString());

		}

		logger.info(String.format("数据检查：结束。 checkResultId: %s", checkResultId));
	}

	private void doCheck(Long checkResultId) {
		CalcTaskType taskType = getContext().getTaskType();
		Date startTime = new Date();
		List<AbstractCalcCheckAction> checkActions = createCheckActions(taskType,checkResultId);

		// Missing parameter reads as 0, so the sequential loop is the default.
		boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CHECK_ACTION_CONCURRENCY_SWITCH, 0) == 1 ;
		if (isConcurrency) {
			doCheckWithConcurrency(checkActions, checkResultId);
		} else {
			for (AbstractCalcCheckAction action : checkActions) {
				action.execute();
			}
		}

		//记录耗时
		getContext().setCusmTimeForCheck(TimeUtils.getSecondTime(startTime,new Date()));

		// Counts come from the first action's context, where the concurrent path writes its
		// totals. With an empty action list, the context counts stay as they were. parseInt on the
		// long's text throws NumberFormatException for a count beyond int range.
		if(!CadEmptyUtils.isEmpty(checkActions)){
			getContext().setCheckNoPassCount(Integer.parseInt
					(String.valueOf(checkActions.get(0).getContext().getFailCount())));
		    getContext().setCheckRemaindCount(Integer.parseInt
					(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
        }
	}

	/**
	 * Submits every action to the thread pool and waits for all of them. A failing action is
	 * logged and counted as a failure, and does not stop the others.
	 */
	private void doCheckWithConcurrency(List<AbstractCalcCheckAction> checkActions, Long checkResultId) {
		if (CadEmptyUtils.isEmpty(checkActions)) {
			return;
		}
		long startConcurrencyMills = System.currentTimeMillis();
		final AtomicInteger remindCount = new AtomicInteger(0);
		final AtomicInteger failCount = new AtomicInteger(0);
		logger.info("doCheckWithConcurrency start checkActions size={}, checkResultId={}"
				,checkActions.size(), checkResultId);
		try {
			// One latch count per action, so await returns only after every submitted task has
			// counted down.
			final CountDownLatch countDownLatch = new CountDownLatch(checkActions.size());
			for (final AbstractCalcCheckAction action : checkActions) {
				final long startMills = System.currentTimeMillis();
				MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("doCheckWithConcurrency cycle start action name={}", action.getClass().getName());
							action.execute();
							// Every action is assumed to be a single check action; a
							// ClassCastException is caught below and, like any error, counts as a
							// failure.
							AbstractSingleCalcCheckAction abstractSingleCalcCheckAction = ((AbstractSingleCalcCheckAction) action);
							SingleCalcCheckContext singleCalcCheckContext = abstractSingleCalcCheckAction.getSingleCheckContext();
							boolean pass = singleCalcCheckContext.isPass();
							if (!pass) {
								if (CHECK_LEVEL_WARN.equals(singleCalcCheckContext.getCheckLevel())) {
									remindCount.incrementAndGet();
								}
								if (CHECK_LEVEL_NO_PASS.equals(singleCalcCheckContext.getCheckLevel())) {
									failCount.incrementAndGet();
								}
							}
						} catch (Exception e) {
							failCount.incrementAndGet();
							logger.error("doCheckWithConcurrency cycle end error action name={}, costTime={},exception="
									, action.getClass().getName(), (System.currentTimeMillis() - startMills), e);
						}finally {
							// Counting down in finally lets the latch reach zero even when an
							// action throws, so await cannot hang on a failed task.
							countDownLatch.countDown();
						}
						logger.info("doCheckWithConcurrency cycle end action name={}, costTime={}"
								,action.getClass().getName(), (System.currentTimeMillis() - startMills));
					}
				}, MaccTaskType.SCA_CALCHECK);
			}
			// An InterruptedException here, like any other error in this block, is logged and
			// rethrown as a KDBizException.
			countDownLatch.await();
			// Totals are written only after all tasks finish; the atomic counters make concurrent
			// increments from pool threads add up correctly.
			checkActions.get(0).getContext().setFailCount(failCount.longValue());
			checkActions.get(0).getContext().setRemindCount(remindCount.longValue());
			logger.info("doCheckWithConcurrency end checkActions size={}, failCount={}, remindCount={} checkResultId={}, costTime={}"
					, checkActions.size(), failCount.intValue(),remindCount.intValue(), checkResultId
					, (System.currentTimeMillis() - startConcurrencyMills));
		} catch (Exception e) {
			logger.error("doCheckWithConcurrency Exception,checkResultId={}, exception=", checkResultId, e);
			throw new KDBizException("doCheckWithConcurrency checkResultId=" + checkResultId + " ,exception=" + e);
		}
	}
}
