/*
 * Runs a set of reconciliation checks after a cost calculation and records each check that finds a
 * mismatch as a warning item with per-row detail. doExecute creates one task-record item and then
 * runs the checks in one of two ways. By default they run one after another. When the
 * calcDataCheckSwitch parameter is 1, they run as parallel tasks invoked by reflection on a second
 * instance that shares this action's context and result manager. Most checks union several sources
 * with each amount in its own column, sum per cost object, keep non-zero balances, then re-query
 * only those cost objects split by cost center and sub-element before saving a sca_checkdetail
 * record. Each check returns 1 when it saved a record and 0 otherwise, and doExecute sets the item
 * status from the sum.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 计算结果校验
 */
public class CalcDataCheckAction extends AbstractCalcAction {

	private static final Log logger = LogFactory.getLog(CalcDataCheckAction.class);
	/**
	 * 最大生成数量
	 */
	private static final int MAX_ERROR_SIZE = 2000;
	/**
	 * Background parameter read by doExecute with default "1". Only the exact value "0" turns the
	 * whole check step off; any other value, including a missing one, lets the checks run.
	 */
	private static final String CALC_DATA_CHECK_KEY = "ScaCalcDataCheck";
	/**
	 * Background parameter with default "1". Only the exact value "1" runs subAndCompCheck and
	 * processSubAndCompCheck, both in the sequential branch and in the method list built for the
	 * concurrent path, so the two paths stay in step.
	 */
	private static final String CALC_DATA_CHECK_SUBCOM_KEY = "ScaCalcSubComCheck";

	/**
	 * 计算校验多线程参数开关，calcDataCheckSwitch=1：开，其他：关
	 */
	private static final String CALC_DATA_ACTION_CONCURRENCY_SWITCH = "calcDataCheckSwitch";

	/**
	 * Entry point of the action. It returns without creating any record when the input is not a
	 * calculation run or the check parameter is "0". Otherwise it creates one task-record item and
	 * runs the checks. It then sets that item to "3" when any check saved a mismatch record or an
	 * exception occurred, and to "4" when every check returned 0.
	 */
	@Override
	protected void doExecute() {
		if (!getContext().getInputArgs().isCalc()) {
			logger.info("分批计算：退出，isCalc = false");
			return;
		}
		// The parameter is read as a string with default "1", so only the literal "0" reaches the
		// early return below.
		String para = CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_KEY, "1");
		if ("0".equals(para)) {
			logger.info("成本计算后检查，不检查数据");
			return;
		}
		// The top-level item is created before any check runs, so an exception from a check can
		// still be written against it. Each check that fails adds its own separate item through
		// getItemId.
		String curItem = ResManager.loadKDString("计算后数据检查","CalcDataCheckAction_23","macc-sca-mservice", new Object[0]);
		long itemId = getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);

		// The cost object set from ScaCalcHelper.getMainJoinSideCostObjectIds is resolved once and
		// passed to factCalcDataCheck and finshDiffCheck. The other checks use the input cost
		// object ids directly. This call sits before the try block, so an exception thrown here is
		// not caught by doExecute and leaves the item without a status update.
		Set<Long> calcMainJoinSideCostObjectSet = ScaCalcHelper.getMainJoinSideCostObjectIds(
				getContext().getInputArgs().getOrgId(),
				getContext().getInputArgs().getCostAccountId(),
				getContext().getInputArgs().getCostObjectIds(),
				getContext().getInputArgs().isExtMarkup(),
				getContext().getInputArgs().getGroupAccountType());

		// warnSize counts checks, not rows. Each check returns 0 or 1, so with every check enabled
		// for a PeriodEndCalc run the sum ranges from 0 to 12, and only its sign matters for the
		// final status.
		int warnSize = 0;
		try {
			//开关打开，使用多线程执行，否则使用单线程执行
			boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CALC_DATA_ACTION_CONCURRENCY_SWITCH, 0) == 1;
			// The switch is read with getCadParamForInt and default 0, unlike the two string
			// parameters. Only the value 1 selects the concurrent path; any other value, or a
			// missing parameter, runs the checks sequentially.
			if (isConcurrency) {
				// The concurrent path runs the same checks as the branch below, listed by
				// getProcessMethodNameList from the task type. It throws KDBizException if any of
				// them failed, which lands in the catch below.
				warnSize = doCalcDataCheckWithConcurrency(calcMainJoinSideCostObjectSet, getContext().getTaskType().getValue());
			} else {
				// In this branch the checks run in a fixed order, and the first exception skips
				// all later checks and goes straight to the catch. start is reset before each
				// check so every log line reports the time of that check alone.
				long start = System.currentTimeMillis();
				warnSize = matCalcDataCheck(); // 检查本期投入领料的吸收成本与材料耗用分配是否一致
				logger.info("检查本期投入领料的吸收成本与材料耗用分配是否一致-耗时：{}", (System.currentTimeMillis() - start));

				start = System.currentTimeMillis();
				warnSize += mfgfeeCalcDataCheck(); // 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致
				logger.info("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致-耗时：{}", (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				warnSize += factCalcDataCheck(calcMainJoinSideCostObjectSet); // 检查本期完工的标准成本与完工入库数量归集单是否一致
				logger.info("检查本期完工的标准成本与完工入库数量归集单是否一致-耗时：{}", (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				warnSize += prePeriodComCurPeriodCheck(); // 检查期初在产品成本与上期期末在产品成本是否一致
				logger.info("检查期初在产品成本与上期期末在产品成本是否一致-耗时：{}", (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();

				// 分项和综合是否一致
				if ("1".equals(CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_SUBCOM_KEY, "1"))) {
					// Both sub-element-versus-summary checks run only when ScaCalcSubComCheck is
					// "1". The elapsed-time log after this block is written either way, so it
					// shows a near-zero time when they are skipped.
					warnSize += subAndCompCheck();

					warnSize += processSubAndCompCheck();
				}
				logger.info("检查分项和综合成本是否一致-耗时：{}", (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				warnSize += finshDiffDataCheck(); // 检查“本期投入金额-本期完工金额=完工结算差异金额”
				logger.info("检查“本期投入金额-本期完工金额=完工结算差异金额”-耗时：{}", (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				warnSize += finshDiffCheck(calcMainJoinSideCostObjectSet); // 检查生成完工结算差异单金额正确
				logger.info("检查生成完工结算差异单金额正确-耗时：{}", (System.currentTimeMillis() - start));
				// The four unabsorbed-cost checks run only for the PeriodEndCalc task type.
				// getProcessMethodNameList applies the same rule for the concurrent path, and
				// finshDiffDataCheck also reads the task type to pick its balance formula.
				if (getContext().getTaskType().getValue() == CalcTaskType.PeriodEndCalc.getValue()) {
					start = System.currentTimeMillis();
					warnSize += unAbsorbCalcCheck(); // 检查“成本中心内分配费用-吸收费用=未吸收费用”
					logger.info("检查“成本中心内分配费用-吸收费用=未吸收费用”-耗时：{}", (System.currentTimeMillis() - start));
					start = System.currentTimeMillis();
					warnSize += unAbsorbCalcDataCheck(); // 检查“期初+本期未吸收=期末在产+本期差异转出”
					logger.info("检查“期初+本期未吸收=期末在产+本期差异转出”-耗时：{}", (System.currentTimeMillis() - start));
					start = System.currentTimeMillis();
					warnSize += unAbsorbPrePeriodComCurPeriodCheck(); // 检查期初未吸收费用差异与上期期末在产未吸收费用差异存在差异
					logger.info("检查期初未吸收费用差异与上期期末在产未吸收费用差异存在差异-耗时：{}", (System.currentTimeMillis() - start));
					start = System.currentTimeMillis();
					warnSize += unAbsorbBillCheck(); // 检查生成未吸收费用差异单金额正确
					logger.info("检查生成未吸收费用差异单金额正确-耗时：{}", (System.currentTimeMillis() - start));
				}
			}
		} catch (Exception ex) {
			// Any exception from either path ends here, including the KDBizException raised when a
			// concurrent check failed. The item gets status "3" with the message and stack trace
			// from wrapExceptionErrorInfo, and the final status update below is skipped by the
			// return.
			logger.info("成本计算-计算结果检查出现错误:" + ex.getMessage(), ex);
			String errorInfo = wrapExceptionErrorInfo(ex);
			getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3",
					ResManager.loadKDString("检查项存在异常任务。","CalcDataCheckAction_24","macc-sca-mservice", new Object[0]), errorInfo);
			return;
		}
		// Reached only when no exception occurred. A positive warnSize means at least one check
		// saved a detail record and created its own item through getItemId.
		getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId,
				(warnSize > 0 ? "3" : "4"));
	}

	/**
	 * Builds the ordered list of check method names for the concurrent path, mirroring the
	 * sequential branch of doExecute. It holds eight names when the sub/comp parameter is "1" (six
	 * otherwise), plus four more for PeriodEndCalc, so at most twelve. Each name must match a
	 * public method of this class exactly, because it is resolved by name with Class.getMethod;
	 * renaming a check means renaming it here too.
	 */
	private List<String> getProcessMethodNameList(int taskType) {
		List<String> methodNameList = new ArrayList<>(7);
		methodNameList.add("matCalcDataCheck");
		methodNameList.add("mfgfeeCalcDataCheck");
		methodNameList.add("factCalcDataCheck");
		methodNameList.add("prePeriodComCurPeriodCheck");

		// 分项和综合是否一致
		if ("1".equals(CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_SUBCOM_KEY, "1"))) {
			methodNameList.add("subAndCompCheck");
			methodNameList.add("processSubAndCompCheck");
		}

		methodNameList.add("finshDiffDataCheck");
		methodNameList.add("finshDiffCheck");

		// Task types other than PeriodEndCalc return here, so the unabsorbed checks are never
		// queued for them.
		if (taskType != CalcTaskType.PeriodEndCalc.getValue()) {
			return methodNameList;
		}

		methodNameList.add("unAbsorbCalcCheck");
		methodNameList.add("unAbsorbCalcDataCheck");
		methodNameList.add("unAbsorbPrePeriodComCurPeriodCheck");
		methodNameList.add("unAbsorbBillCheck");
		return methodNameList;
	}
	/**
	 * Names of the checks that take the Set<Long> cost object argument. The concurrent path looks
	 * these up with a Set parameter type and every other name with no parameters. A check that
	 * gains or loses a parameter must be added to or removed from this list, or the lookup fails.
	 */
	private List<String> getProcessArgsMethodList(){
		List<String> hasArgsMethodList = new ArrayList(2);
		hasArgsMethodList.add("factCalcDataCheck");
		hasArgsMethodList.add("finshDiffCheck");
		return hasArgsMethodList;
	}

	/**
	 * Runs each listed check as a separate task, waits for all of them, and returns the sum of
	 * their 0 or 1 results. An exception inside a task is logged and counted. After all tasks
	 * finish, a non-zero count, or any other exception here, is rethrown as KDBizException, so
	 * doExecute records the step as failed rather than using a partial count.
	 */
	private int doCalcDataCheckWithConcurrency(Set<Long> calcMainJoinSideCostObjectSet, int taskType) {
		logger.info("doCalcDataCheckWithConcurrency start");
		long startConcurrencyMills = System.currentTimeMillis();

		// Atomic counters, because the tasks update them from different threads.
		AtomicInteger warnSize = new AtomicInteger(0);
		AtomicInteger exceptionCount = new AtomicInteger(0);
		try {
			List<String> methodNameList = getProcessMethodNameList(taskType);
			// One count per queued check. Each task counts down in its finally block, so await
			// returns even when checks throw.
			CountDownLatch countDownLatch = new CountDownLatch(methodNameList.size());
			// The checks run on a fresh instance created reflectively, which needs a public
			// no-argument constructor. It receives this action's context and result manager, so
			// all tasks share one context and one instance, and getItemId's synchronized lock is
			// held on that shared instance.
			Class clazz = Class.forName("kd.macc.sca.mservice.costcalc.action.CalcDataCheckAction");
			CalcDataCheckAction calcDataCheckAction = (CalcDataCheckAction) clazz.newInstance();
			calcDataCheckAction.setContext(getContext());
			calcDataCheckAction.setResultManager(getResultManager());

			logger.info("doCalcDataCheckWithConcurrency execute methodNameList size={},methodNameList={}", methodNameList.size(), methodNameList);
			for (String methodName : methodNameList) {
				// startMills is taken when the task is submitted, so the logged costTime includes
				// any time the task waited before it started running.
				long startMills = System.currentTimeMillis();
				// Each check is handed to MaccThreadHelper under the SCA_CALCHECK task type. The
				// anonymous Runnable captures methodName, clazz, the shared instance, the cost
				// object set and the counters.
				MaccThreadHelper.execute(new Runnable() {
					public void run() {
						try {
							logger.info("doCalcDataCheckWithConcurrency cycle start methodName={}", methodName);
							Method method = null;
							Object result = null;
							List<String> hasArgsMethodList = getProcessArgsMethodList();
							if (hasArgsMethodList.contains(methodName)) {
								// Class.getMethod finds only public methods and throws
								// NoSuchMethodException rather than returning null. A name with no
								// matching public method therefore ends in the catch below and
								// counts as an exception.
								method = clazz.getMethod(methodName, Set.class);
								if (method == null) {
									return;
								}
								result = method.invoke(calcDataCheckAction, calcMainJoinSideCostObjectSet);
							} else {
								method = clazz.getMethod(methodName);
								if (method == null) {
									return;
								}
								result = method.invoke(calcDataCheckAction);
							}
							// Each check returns an int, boxed by Method.invoke into an Integer of
							// 0 or 1, which is added to the shared warning count.
							if (result != null){
								warnSize.addAndGet((Integer) result);
							}
							logger.info("doCalcDataCheckWithConcurrency cycle methodName={}, result={}",methodName, result);
						} catch (Exception e) {
							// Failures are logged and counted but not rethrown, so the other
							// checks keep running; the count is examined only after await returns.
							logger.error("doCalcDataCheckWithConcurrency cycle invoke error,methodName={},Exception=",
									methodName, e);
							exceptionCount.incrementAndGet();
						}
						finally {
							// Counting down in finally keeps the latch from waiting forever when a
							// check throws.
							countDownLatch.countDown();
						}
						// Runs after the finally block on both the normal and the exception paths,
						// but not after the early returns above, which leave the method from
						// inside try.
						logger.info("doCalcDataCheckWithConcurrency cycle end methodName={}, costTime={}",methodName,System.currentTimeMillis()-startMills);
					}
				}, MaccTaskType.SCA_CALCHECK);
			}

			// Blocks the calling thread with no timeout until every queued check has counted down
			// once.
			countDownLatch.await();
			if (exceptionCount.intValue() > 0) {
				throw new KDBizException("doCalcDataCheckWithConcurrency error, exceptionCount > 0");
			}

			logger.info("doCalcDataCheckWithConcurrency end. warnSize={}, costTime={}",warnSize.intValue(),System.currentTimeMillis()-startConcurrencyMills);
			return warnSize.intValue();
		} catch (Exception e) {
			// The KDBizException thrown above is also caught here and wrapped again, so doExecute
			// receives a message that embeds the text of the first exception.
			logger.error("doCalcDataCheckWithConcurrency exception={}",e.getMessage());
			throw new KDBizException("doCalcDataCheckWithConcurrency error, Exception="+e);
		}
	}

	/**
	 * 检查本期投入领料的吸收成本与材料耗用分配是否一致
	 */
	public int matCalcDataCheck() {
		// Compares, per cost object, accounted sca_matalloc amounts created by sca with the
		// current-period amount of sca_calcresult rows of datatype 1, caltype 1 or 3 and difftype
		// 1. For example, allocations of 300 and 200 against a calculated 480 give 500 - 480 = 20,
		// so that cost object goes on to the detail stage.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());

		// Each source fills only its own amount column and writes 0.0 in the other. After the
		// union, a single group-by therefore yields both totals side by side for every cost
		// object.
		String selectFields = "entryentity.costobejctentry costobject,entryentity.amount matAmount,0.0 calcAmount";
		QFilter filter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		filter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		filter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		filter.and(new QFilter("allocstatus", QCP.equals, "2")); // 已核算
		filter.and(new QFilter("appnum", QCP.equals, "sca"));// 成本计算生成，非实际分配
		// InFilterHelper.queryDataSetIn takes the IN condition on the named field and the id list
		// separately from the other filter conditions, which are passed as one QFilter.
		DataSet matDs = InFilterHelper.queryDataSetIn("sca_matalloc", selectFields, filter, "entryentity.costobejctentry", costobjectInIds);
		String reaultSelectFields = "entryentity.obj costobject,0.0 matAmount,entryentity.pdcurramount calcAmount";
		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype", QCP.equals, "1"); // 成本对象
		resultFilter.and("entryentity.caltype", QCP.in, new String[] { "1", "3" });// 原材料、辅助材料
		resultFilter.and("entryentity.difftype", QCP.equals, "1"); // 差异类型为材料耗用-原材料
		resultFilter.and("entryentity.pdcurramount", QCP.not_equals, BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject", costobjectInIds);
		// Summing after the union means a cost object present in only one source still gets a row,
		// with the other total at zero. The case expressions below turn null sums into 0.0 so the
		// subtraction in the filter is defined.
		DataSet resultDs = matDs.union(calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("matAmount").sum("calcAmount").finish();
		compareDs = compareDs.select(
				"costobject,case when matAmount is null then 0.0 else matAmount end matAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("matAmount-calcAmount!=0");
		// No cost object differs in total, so no record is written and the check reports 0 without
		// querying the detail.
		if (compareDs.isEmpty()) {
			logger.info("matCalcDataCheck-nodiff");

			return 0;
		}
		logger.info("matCalcDataCheck-hasdiff");
		// Only cost objects with a gap are re-queried, which keeps the detail stage small. The
		// detail queries use a plain QFilter IN condition on this set instead of InFilterHelper.
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

		// The detail stage adds cost center and sub-element to both selects and groups by all
		// three, so a total gap is pinned to the exact sub-element. Gaps that cancel across
		// sub-elements of one cost object show no total gap and are never examined here.
		selectFields = "entryentity.costobejctentry.costcenter costcenter,entryentity.costobejctentry costobject,entryentity.subelemententry subelement,entryentity.amount matAmount,0.0 calcAmount";
		filter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		filter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		filter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		filter.and("entryentity.costobejctentry", QCP.in, costobjectIds);
		filter.and(new QFilter("allocstatus", QCP.equals, "2")); // 已核算
		filter.and(new QFilter("appnum", QCP.equals, "sca"));// 成本计算生成，非实际分配
		matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_matalloc", selectFields, filter.toArray(), "");
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 matAmount,entryentity.pdcurramount calcAmount";
		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", QCP.in, costobjectIds);
		resultFilter.and("entryentity.datatype", QCP.equals, "1"); // 成本对象
		resultFilter.and("entryentity.caltype", QCP.in, new String[] { "1", "3" });// 原材料、辅助材料
		resultFilter.and("entryentity.difftype", QCP.equals, "1"); // 差异类型为材料耗用-原材料
		resultFilter.and("entryentity.pdcurramount", QCP.not_equals, BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		resultDs = matDs.union(calcResultDs);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("matAmount").sum("calcAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when matAmount is null then 0.0 else matAmount end matAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("matAmount-calcAmount!=0");

		// When no row is left after the split, nothing is saved and the check reports 0.
		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查本期投入领料的吸收成本与材料耗用分配是否一致。","CalcDataCheckAction_0","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("本期投入材料的吸收成本与材料耗用分配存在差异。","CalcDataCheckAction_25","macc-sca-mservice", new Object[0]);
		// getItemId creates the warning item; its id becomes the id of the sca_checkdetail record
		// built next, which links the two records.
		long itemId = getItemId(curItem, detail);
		// Sub-element number and name are joined in for the message text and for sorting. Ordering
		// by cost center, cost object and sub-element number decides which rows survive the entry
		// cap.
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			// The cap is tested before adding, so at most 2001 entries (seq 0 to 2000) are saved,
			// and later rows are dropped without notice.
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message comes from a localized template and is cut to 250 characters by
			// tipSubStr. Amounts pass through getBigDecimalStr, so 12.3400 prints as 12.34 and
			// null prints as 0.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】本期投领料的吸收成本为【%3$s】，材料耗用分配金额为【%4$s】，存在差异。","CalcDataCheckAction_26","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("matAmount")),
							getBigDecimalStr(row.getBigDecimal("calcAmount")))));
			newEntry.set("seq", seq++);
		}
		// One save writes the header and all its entries. The 1 returned below counts this check
		// once in warnSize, however many entries it wrote.
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * 检查本期完工的标准成本与完工产量归集单是否一致
	 */
	public int factCalcDataCheck(Set<Long> calcMainJoinSideCostObjectSet) {
		// Compares the calculated completion amount with audited cad_factnedoutputbill amounts
		// booked between the input start and end dates, corrected by offset finish-difference
		// bills. It is scoped by the cost object set from doExecute rather than the input ids. The
		// output bills are filtered through ScaCalcHelper.getGroupOrgCostaccountQFilter instead of
		// a plain org condition, plus the cost account on the cost entries.
		List<Object> costobjectInIds = new ArrayList<>(calcMainJoinSideCostObjectSet);

		String selectFields = "entryentity.costobject costobject,entrycost.amount factAmount,0.0 calcAmount";
		QFilter filter = ScaCalcHelper.getGroupOrgCostaccountQFilter(getContext().getInputArgs(), "cad_factnedoutputbill");
		filter.and("entrycost.costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		filter.and("bookdate", QCP.large_equals, getContext().getInputArgs().getStartDate());
		filter.and("bookdate", QCP.less_equals, getContext().getInputArgs().getEndDate());
		filter.and("billstatus", QCP.equals, "C");
		DataSet factDs = InFilterHelper.queryDataSetIn("cad_factnedoutputbill", selectFields, filter, "entryentity.costobject", costobjectInIds);
		String reaultSelectFields = "entryentity.obj costobject,0.0 factAmount,entryentity.pdcompanount calcAmount";
		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		// The first stage reads calc result rows of datatype 99 and 98. The detail stage below
		// reads datatype 2 rows with caltype other than 5, so the totals and the breakdown come
		// from different row kinds of sca_calcresult.
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "99", "98" });
		resultFilter.and("entryentity.pdcompanount", QCP.not_equals, BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject", costobjectInIds);

		QFilter finishDiffFilter = new QFilter("period", QCP.in, getContext().getInputArgs().getPeriodId());
		finishDiffFilter.and("org", QCP.equals, getContext().getInputArgs().getOrgId());
		finishDiffFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		finishDiffFilter.and(new QFilter("offsetdiff", QFilter.equals, true));// 仅抵消差异
		// In the first stage, the offset difference amount is added into factAmount, so the
		// balance is fact + offset - calc. For example, output bills of 1000, an offset of -20 and
		// a calculated 980 give 0 and pass.
		String finishDiffSelect = "costobject,entryentity.amount factAmount,0.0 calcAmount";
		DataSet costDiffDs = InFilterHelper.queryDataSetIn("sca_finishdiffbill", finishDiffSelect, finishDiffFilter, "costobject", costobjectInIds);
		// Three sources are unioned with the same three columns, so one group-by sums them per
		// cost object.
		DataSet resultDs = factDs.union(calcResultDs).union(costDiffDs);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("factAmount").sum("calcAmount").finish();
		compareDs = compareDs.select(
				"costobject,case when factAmount is null then 0.0 else factAmount end factAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("factAmount-calcAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("factCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("factCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

		// The detail stage keeps the offset amount in its own diffAmt column so the message can
		// show it separately. The filter below applies the same balance as fact + diffAmt - calc.
		selectFields = "entryentity.costobject.costcenter costcenter,entryentity.costobject costobject,entrycost.subelement subelement,"
				+ "entrycost.amount factAmount,0.0 calcAmount,0.0 diffAmt";
		filter = ScaCalcHelper.getGroupOrgCostaccountQFilter(getContext().getInputArgs(), "cad_factnedoutputbill");
		filter.and("entrycost.costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		filter.and("bookdate", QCP.large_equals, getContext().getInputArgs().getStartDate());
		filter.and("bookdate", QCP.less_equals, getContext().getInputArgs().getEndDate());
		filter.and("entryentity.costobject", QCP.in, costobjectIds);
		filter.and("billstatus", QCP.equals, "C");
		factDs = QueryServiceHelper.queryDataSet("queryFactDataSet", "cad_factnedoutputbill", selectFields, filter.toArray(), "");

		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,"
				+ "0.0 factAmount,entryentity.pdcompanount calcAmount,0.0 diffAmt";
		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.obj", QCP.in, costobjectIds);
		resultFilter.and("entryentity.datatype", QCP.equals, "2");
		resultFilter.and("entryentity.caltype", QCP.not_equals, "5");
		resultFilter.and("entryentity.pdcompanount", QCP.not_equals, BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");

		finishDiffFilter = new QFilter("period", QCP.in, getContext().getInputArgs().getPeriodId());
		finishDiffFilter.and("org", QCP.equals, getContext().getInputArgs().getOrgId());
		finishDiffFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		finishDiffFilter.and(new QFilter("offsetdiff", QFilter.equals, true));// 仅抵消差异
		finishDiffFilter.and("costobject", QCP.in, costobjectIds);
		finishDiffSelect = "costobject.costcenter costcenter,costobject,entryentity.subelement subelement,0.0 factAmount,0.0 calcAmount,entryentity.amount diffAmt";
		costDiffDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_finishdiffbill", finishDiffSelect, finishDiffFilter.toArray(), "");
		resultDs = factDs.union(calcResultDs).union(costDiffDs);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("factAmount").sum("calcAmount").sum("diffAmt").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when factAmount is null then 0.0 else factAmount end factAmount,"
						+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when diffAmt is null then 0.0 else diffAmt end diffAmt");
		compareDs = compareDs.filter("factAmount+diffAmt-calcAmount!=0");

		// Because the breakdown reads datatype 2 rows instead of 98 and 99, it can come out empty
		// even when the totals differed. The check then saves nothing and returns 0.
		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查本期完工的标准成本与完工产量归集单是否一致。","CalcDataCheckAction_27","macc-sca-mservice",
				new Object[0]);
		String detail = ResManager.loadKDString("本期完工的标准成本与完工产量归集单标准成本存在差异。","CalcDataCheckAction_28","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message lists the calculated amount first, then the output bill amount, then the
			// offset difference.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】 本期完工的标准成本为【%3$s】，"
									+ "完工产量归集单标准成本为【%4$s】+工序抵消差异【%5$s】，存在差异。","CalcDataCheckAction_70","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("calcAmount")),
							getBigDecimalStr(row.getBigDecimal("factAmount")),
							getBigDecimalStr(row.getBigDecimal("diffAmt")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * ANDs the array's filters into one. The first non-null element becomes the result, and each
	 * later non-null element is added to it with and, which changes that first QFilter object in
	 * place. A caller that reuses the first filter afterwards therefore sees the added conditions.
	 * Null elements are skipped, and an array of only nulls, or an empty array, returns null.
	 */
	private QFilter getQFilterToArr(QFilter[] arr) {
		QFilter filter = null;
		for (QFilter f : arr) {
			if (filter == null) {
				filter = f;
			} else if (f != null) {
				filter.and(f);
			}
		}
		return filter;
	}

	/**
	 * 检查期初在产品成本与上期期末在产品成本是否一致
	 */
	public int prePeriodComCurPeriodCheck() {
		// Checks that each cost object's opening amount this period equals its closing amount last
		// period, both from sca_calcresult rows of datatype 99 and 98. The prior period's
		// pdendamount fills endAmount and the current period's pdstartamount fills startAmount.
		// For example, a closing 800 and an opening 800 net to zero, while an opening 780 leaves
		// -20 and sends the object to the detail stage.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());

		// 上期期末
		String reaultSelectFields = "entryentity.obj costobject,entryentity.pdendamount endAmount,0.0 startAmount";
		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "99", "98" });
		// Prior-period rows go into endAmount and current-period rows into startAmount, each from
		// its own query, so the union lets one group-by compare them per cost object.
		DataSet preResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields,
				getQFilterToArr(new QFilter[] { resultFilter, new QFilter("period" , QCP.equals,  getContext().getInputArgs().getPrePeriodId()),
						new QFilter("entryentity.pdendamount" , QCP.not_equals, BigDecimal.ZERO)}),
				"costobject", costobjectInIds);
		// 本期期初
		reaultSelectFields = "entryentity.obj costobject,0.0 endAmount,entryentity.pdstartamount startAmount";
		DataSet currResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields,
				getQFilterToArr(new QFilter[] { resultFilter, new QFilter("period" , QCP.equals, getContext().getInputArgs().getPeriodId()),
						new QFilter("entryentity.pdstartamount" , QCP.not_equals, BigDecimal.ZERO)}),
				"costobject", costobjectInIds);
		DataSet resultDs = preResultDs.union(currResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("endAmount").sum("startAmount")
				.finish();
		compareDs = compareDs.select(
				"costobject,case when endAmount is null then 0.0 else endAmount end endAmount,case when startAmount is null then 0.0 else startAmount end startAmount");
		// The balance is start - end. A cost object found in only one of the periods keeps its
		// amount against zero and is reported.
		compareDs = compareDs.filter("startAmount-endAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("prePeriodComCurPeriodCheck-nodiff");
			return 0;
		}
		logger.info("prePeriodComCurPeriodCheck-hasdiff");

		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,"
				+ "entryentity.pdendamount endAmount,0.0 startAmount";
		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		// The detail stage reads datatype 2 rows instead of 99 and 98. It passes three filters as
		// an array straight to QueryServiceHelper: the shared one, the period, and the non-zero
		// amount for that period.
		resultFilter.and("costobject", QCP.in, costobjectIds);
		resultFilter.and("entryentity.datatype", QCP.equals, "2");
		preResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				new QFilter[] { resultFilter, new QFilter("period" , QCP.equals,  getContext().getInputArgs().getPrePeriodId()),
							new QFilter("entryentity.pdendamount" , QCP.not_equals, BigDecimal.ZERO)}, "");
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,"
				+ "0.0 endAmount,entryentity.pdstartamount startAmount";
		currResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				new QFilter[] { resultFilter, new QFilter("period" , QCP.equals, getContext().getInputArgs().getPeriodId()),
						       new QFilter("entryentity.pdstartamount" , QCP.not_equals, BigDecimal.ZERO)}, "");
		resultDs = preResultDs.union(currResultDs);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("endAmount")
				.sum("startAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when endAmount is null then 0.0 else endAmount end endAmount,"
						+ "case when startAmount is null then 0.0 else startAmount end startAmount");
		// The same start - end test is applied per cost center, cost object and sub-element.
		compareDs = compareDs.filter("startAmount-endAmount!=0");

		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查期初在产品成本与上期期末在产品成本是否一致。","CalcDataCheckAction_30","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初在产品成本与上期期末在产品成本存在差异。","CalcDataCheckAction_31","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message shows this period's opening amount first and last period's closing
			// amount second.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】期初在产品成本为【%3$s】，上期期末在产品成本为【%4$s】，存在差异。","CalcDataCheckAction_32","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("startAmount")),
							getBigDecimalStr(row.getBigDecimal("endAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致
	 */
	public int mfgfeeCalcDataCheck() {
		// Checks that the difftype 2 amount absorbed by each cost object in the calculation equals
		// audited sca_absorbadjust amounts plus sca_resourceabsorb amounts with
		// isotherprofitcenter 0. For example, an adjustment of 50 and absorbed resources of 950
		// against a calculated 1000 give 50 + 950 - 1000 = 0 and pass.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());
		String selectFields = "costobject,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
		List<QFilter> filters = new ArrayList<>();
		// The period and org conditions for both bill types come from the context's filter builder
		// rather than being built here, so they follow what that builder derives from the input
		// arguments.
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
		filters.add(new QFilter("billstatus", QCP.equals, "C"));// 已审核
		// The list is merged into one filter by getQFilterToArr, because InFilterHelper takes a
		// single QFilter besides the id list.
		DataSet absorbCostDs = InFilterHelper.queryDataSetIn("sca_absorbadjust", selectFields,
				getQFilterToArr(filters.toArray(new QFilter[] {})), "costobject", costobjectInIds);

		String absorbSelectFields = "costobject,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
		List<QFilter> resAbsoubFilters = new ArrayList<>();
		getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
		resAbsoubFilters.add(new QFilter("isotherprofitcenter", QCP.equals, "0"));
		DataSet resAbsorbDs = InFilterHelper.queryDataSetIn("sca_resourceabsorb", absorbSelectFields,
				getQFilterToArr(resAbsoubFilters.toArray(new QFilter[] {})), "costobject", costobjectInIds);

		String reaultSelectFields = "entryentity.obj as costobject,0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype", QCP.equals, "1"); // 成本对象
		resultFilter.and("entryentity.difftype", QCP.equals, "2"); // 差异类型为制造费耗用
		// Only rows whose costlevel is a single space or "2" count toward the calculated amount,
		// in both stages.
		resultFilter.and("entryentity.costlevel", QCP.in, new String[] { " ", "2" });
		resultFilter.and("entryentity.pdcurramount", QCP.not_equals, BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter,
				"costobject", costobjectInIds);

		// union with several arguments appends all three sources at once, each carrying three
		// amount columns with zeros in the ones it does not fill.
		DataSet resultDs = absorbCostDs.union(resAbsorbDs, calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("adjuestAmount").sum("absobAmount")
				.sum("calcAmount").finish();
		compareDs = compareDs.select(
				"costobject,case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,case when absobAmount is null then 0.0 else absobAmount end absobAmount,"
						+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		// The balance is adjustment + absorbed - calculated, per cost object.
		compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("mfgfeeCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("mfgfeeCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		// The detail queries add cost center and sub-element. They use QueryServiceHelper directly
		// with the list turned into an array, restricted to the cost objects that showed a gap.
		selectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
		filters = new ArrayList<>();
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
		filters.add(new QFilter("costobject", QCP.in, costobjectIds));
		filters.add(new QFilter("billstatus", QCP.equals, "C"));// 已审核
		absorbCostDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_absorbadjust", selectFields,
				filters.toArray(new QFilter[] {}), null);

		absorbSelectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement subelement,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
		resAbsoubFilters = new ArrayList<>();
		getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
		resAbsoubFilters.add(new QFilter("costobject", QCP.in, costobjectIds));
		resAbsoubFilters.add(new QFilter("billstatus", QCP.equals, "C"));// 已审核
		resAbsoubFilters.add(new QFilter("isotherprofitcenter", QCP.equals, "0"));
		resAbsorbDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_resourceabsorb", absorbSelectFields,
				resAbsoubFilters.toArray(new QFilter[] {}), null);

		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj as costobject,entryentity.subelement subelement,"
				+ "0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", QCP.in, costobjectIds);
		resultFilter.and("entryentity.datatype", QCP.equals, "1"); // 成本对象
		resultFilter.and("entryentity.difftype", QCP.equals, "2"); // 差异类型为制造费耗用
		resultFilter.and("entryentity.costlevel", QCP.in, new String[] { " ", "2" });// 普通类型
		resultFilter.and("entryentity.pdcurramount", QCP.not_equals, BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				resultFilter.toArray(), "");

		resultDs = absorbCostDs.union(resAbsorbDs, calcResultDs);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("adjuestAmount")
				.sum("absobAmount").sum("calcAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,"
						+ "case when absobAmount is null then 0.0 else absobAmount end absobAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		// The same balance per cost center, cost object and sub-element decides which rows are
		// reported.
		compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");

		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致。","CalcDataCheckAction_3","macc-sca-mservice",
				new Object[0]);
		String detail = ResManager.loadKDString("本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单存在差异。","CalcDataCheckAction_33","macc-sca-mservice",
				new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message lists the calculated amount, then the resource absorb amount, then the
			// adjustment amount.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】本期投入资源的吸收成本为【%3$s】，"
									+ "资源费用吸收成本单为【%4$s】、吸收成本调整单为【%5$s】，存在差异。","CalcDataCheckAction_34","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("calcAmount")),
							getBigDecimalStr(row.getBigDecimal("absobAmount")),
							getBigDecimalStr(row.getBigDecimal("adjuestAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * 检查“成本中心内分配费用-吸收费用=未吸收费用”
	 */
	public int unAbsorbCalcCheck() {
		// doExecute runs this check only for PeriodEndCalc. Per cost object, the amount allocated
		// in accounted cad_mfgfeeallocco bills, minus the absorbed amount, must equal the
		// unabsorbed amount in sca_calcresult. For example, an allocation of 1000, absorption of
		// 700 plus an adjustment of 100, and an unabsorbed 200 give 1000 - 800 - 200 = 0.
		String totalSelect = "entryentity.costobject as costobject,entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
		QFilter totalFeeFilter = ScaCalcHelper.getGroupOrgCostaccountQFilter(getContext().getInputArgs(), "cad_mfgfeeallocco");
		totalFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		// Manufacturing org and cost center conditions are added only when the input lists are
		// non-empty; an empty or null list leaves that dimension unrestricted. The same pattern
		// repeats for each source below.
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			totalFeeFilter.and("entryentity.costobject.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			totalFeeFilter.and("entryentity.costobject.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		totalFeeFilter.and("allocstatus", QCP.equals, "2"); // 已核算
		totalFeeFilter.and("entryentity.costobject.isactfeenocal", QCP.equals, "0");
		totalFeeFilter.and("isotherprofitcenter", QCP.equals, "0");
		DataSet totalDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadTotalMfgFeeal"), "cad_mfgfeeallocco", totalSelect,
				totalFeeFilter.toArray(), null);

		String absorbSelect = "entryentity.obj as costobject,0.0 totalAmount,entryentity.pdcurramount as absoubAmount,0.0 unAbsoubAmount";
		QFilter absobFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		absobFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		absobFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			absobFeeFilter.and("entryentity.obj.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			absobFeeFilter.and("entryentity.obj.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		// In the first stage, absorbed amounts come from calc result rows of caltype 2 or 4 and
		// datatype 3. Audited sca_absorbadjust amounts land in the same absoubAmount column and so
		// add to it.
		absobFeeFilter.and("entryentity.caltype", QCP.in, new String[] { "2", "4" }); // 制造-人工、制造-非人工
		absobFeeFilter.and("entryentity.datatype", QCP.in, "3"); // 归集对象
		absobFeeFilter.and("entryentity.pdcurramount", QCP.not_equals, BigDecimal.ZERO);
		DataSet absorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult", absorbSelect,
				absobFeeFilter.toArray(), null);

		String adjustSelect = "costobject,0.0 totalAmount,entryentity.amount as absoubAmount,0.0 unAbsoubAmount";
		QFilter adjustFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		adjustFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		adjustFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		adjustFeeFilter.and("billstatus", QCP.equals, "C");
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			adjustFeeFilter.and("costobject.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			adjustFeeFilter.and("costobject.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		DataSet adjustDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_absorbadjust", adjustSelect,
				adjustFeeFilter.toArray(), null);

		String unAbsorbSelect = "unabsorbentry.mfgobj as costobject,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
		QFilter unAbsoubFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		unAbsoubFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		unAbsoubFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			unAbsoubFeeFilter.and("unabsorbentry.mfgobj.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			unAbsoubFeeFilter.and("unabsorbentry.mfgobj.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		// First-stage unabsorbed rows use mfgtype 5 and must have a non-zero current amount.
		unAbsoubFeeFilter.and("unabsorbentry.mfgtype", QCP.equals, "5"); // 类型:制造费用
		unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt", QCP.not_equals, BigDecimal.ZERO);
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"), "sca_calcresult", unAbsorbSelect,
				unAbsoubFeeFilter.toArray(), null);
		// Four sources are unioned, each filling one amount column and leaving zeros in the
		// others, then summed per cost object.
		DataSet resultDs = totalDataSet.union(absorbDataSet, unAbsorbDataSet, adjustDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("totalAmount").sum("absoubAmount")
				.sum("unAbsoubAmount").finish();
		compareDs = compareDs.select(
				"costobject,case when totalAmount is null then 0.0 else totalAmount end totalAmount,case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,"
						+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		// The balance is total - absorbed - unabsorbed.
		compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("unAbsorbCalcCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbCalcCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		// The detail stage has no manufacturing org or cost center conditions, because it is
		// already limited to the cost objects found above. Its allocation rows also carry the
		// header sub-element.
		totalSelect = "entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,subelement,entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
		totalFeeFilter = ScaCalcHelper.getGroupOrgCostaccountQFilter(getContext().getInputArgs(), "cad_mfgfeeallocco");
		totalFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		totalFeeFilter.and("entryentity.costobject", QCP.in, costobjectIds);
		totalFeeFilter.and("allocstatus", QCP.equals, "2"); // 已核算
		totalFeeFilter.and("entryentity.costobject.isactfeenocal", QCP.equals, "0");
		totalFeeFilter.and("isotherprofitcenter", QCP.equals, "0");
		totalDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadTotalMfgFeeal"), "cad_mfgfeeallocco", totalSelect,
				totalFeeFilter.toArray(), null);

		// In the detail stage, absorbed amounts come from sca_resourceabsorb instead of
		// sca_calcresult, and unabsorbed rows use mfgtype 1. Its rows therefore come from
		// different sources than the totals, and an empty result returns 0.
		absorbSelect = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,0.0 totalAmount,entryentity.amount as absoubAmount,0.0 unAbsoubAmount";
		absobFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		absobFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		absobFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		absobFeeFilter.and("costobject", QCP.in, costobjectIds);
		absobFeeFilter.and("isotherprofitcenter", QCP.equals, "0");
		absorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_resourceabsorb", absorbSelect,
				absobFeeFilter.toArray(), null);

		adjustSelect = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,0.0 totalAmount,entryentity.amount as absoubAmount,0.0 unAbsoubAmount";
		adjustFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		adjustFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		adjustFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		adjustFeeFilter.and("billstatus", QCP.equals, "C");
		adjustFeeFilter.and("costobject", QCP.in, costobjectIds);
		adjustDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_absorbadjust", adjustSelect,
				adjustFeeFilter.toArray(), null);

		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj as costobject,unabsorbentry.mfgsubelement as subelement,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
		unAbsoubFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		unAbsoubFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		unAbsoubFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		unAbsoubFeeFilter.and("costobject", QCP.in, costobjectIds);
		unAbsoubFeeFilter.and("unabsorbentry.mfgtype", QCP.equals, "1"); // 类型:人工
		unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt", QCP.not_equals, BigDecimal.ZERO);
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"), "sca_calcresult", unAbsorbSelect,
				unAbsoubFeeFilter.toArray(), null);

		resultDs = totalDataSet.union(absorbDataSet, unAbsorbDataSet, adjustDataSet);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("totalAmount")
				.sum("absoubAmount").sum("unAbsoubAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when totalAmount is null then 0.0 else totalAmount end totalAmount,"
						+ "case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,"
						+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		// The same three-way balance is tested per cost center, cost object and sub-element.
		compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");

		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查“成本中心内分配费用-吸收费用=未吸收费用”","CalcDataCheckAction_35","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("“本期实际制造费用-吸收费用=本期未吸收费用差异”存在差异。","CalcDataCheckAction_36","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message lists the total, the absorbed amount and the unabsorbed amount in that
			// order.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】不满足“本期实际制造费用【%3$s】-吸收费用【%4$s】=本期未吸收费用差异【%5$s】”。","CalcDataCheckAction_37","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("totalAmount")),
							getBigDecimalStr(row.getBigDecimal("absoubAmount")),
							getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * 检查期初未吸收费用差异与上期期末在产未吸收费用差异是否存在差异
	 */
	public int unAbsorbPrePeriodComCurPeriodCheck() {
		// 本期期初
		String unAbsorbSelect = "unabsorbentry.mfgobj costobject,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
		// Period-end check that each cost object's opening unabsorbed amount equals last period's
		// closing unabsorbed amount, both from unabsorbentry rows of sca_calcresult. qFilter is
		// shared by both queries, and each passes its own period and non-zero amount condition
		// alongside it in the array.
		QFilter qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			qFilter.and("unabsorbentry.mfgobj.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			qFilter.and("unabsorbentry.mfgobj.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "5"); // 类型:制造费用
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, new QFilter[] {qFilter, new QFilter("period", QCP.equals, getContext().getInputArgs().getPeriodId()),
						new QFilter("unabsorbentry.mfgpdstartamt" , QCP.not_equals,  BigDecimal.ZERO)}, null);
		// 上期期末
		unAbsorbSelect = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";
		DataSet unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, new QFilter[] {qFilter, new QFilter("period", QCP.equals, getContext().getInputArgs().getPrePeriodId()),
						new QFilter("unabsorbentry.mfgpdendamt" , QCP.not_equals,  BigDecimal.ZERO)}, null);
		DataSet resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("endamt").sum("startamt").finish();
		compareDs = compareDs.select(
				"costobject,case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
		// The balance is start - end. An opening of 150 against a closing of 150 passes; an
		// opening of 150 against a closing of 120 leaves 30 and goes on to the detail stage.
		compareDs = compareDs.filter("startamt-endamt!=0");
		if (compareDs.isEmpty()) {
			logger.info("unAbsorbPrePeriodComCurPeriodCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbPrePeriodComCurPeriodCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

		// 本期期初
		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
		// The detail filter is rebuilt with the cost object IN condition and uses mfgtype 1 where
		// the first stage used 5. It has no manufacturing org or cost center conditions.
		qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		qFilter.and("costobject", QCP.in, costobjectIds);
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "1"); // 类型:人工
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, new QFilter[] {qFilter, new QFilter("period", QCP.equals, getContext().getInputArgs().getPeriodId()),
						new QFilter("unabsorbentry.mfgpdstartamt" , QCP.not_equals,  BigDecimal.ZERO)}, null);
		// 上期期末
		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";
		unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, new QFilter[] {qFilter, new QFilter("period", QCP.equals, getContext().getInputArgs().getPrePeriodId()),
						new QFilter("unabsorbentry.mfgpdendamt" , QCP.not_equals,  BigDecimal.ZERO)}, null);
		resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("endamt")
				.sum("startamt").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt,"
						+ "case when startamt is null then 0.0 else startamt end startamt");
		// An empty breakdown returns 0 even when the totals differed.
		compareDs = compareDs.filter("startamt-endamt!=0");
		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查期初未吸收费用差异与上期期末在产未吸收费用差异是否一致。","CalcDataCheckAction_38","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初未吸收费用差异与上期期末在产未吸收费用差异存在差异。","CalcDataCheckAction_39","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message shows this period's opening unabsorbed amount first and last period's
			// closing amount second.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】期初未吸收费用差异为【%3$s】，上期期末在产未吸收费用差异为【%4$s】存在差异。","CalcDataCheckAction_40","macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("startamt")),
							getBigDecimalStr(row.getBigDecimal("endamt")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * 检查生成未吸收费用差异单金额正确
	 */
	public int unAbsorbBillCheck() {
		// Period-end check that generated sca_unabsorbdiff bills of difftype 4, with
		// isotherprofitcenter 0, match the unabsorbed difference mfgpddiffamt in sca_calcresult
		// per cost object. For example, a bill of 120 against a calculated difference of 120
		// passes; 120 against 100 leaves 20.
		String unAbsorbSelect = "costobject,0.0 calcAmount,entryentity.amount as unAbsoubAmount";
		QFilter unAbsoubFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		unAbsoubFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		unAbsoubFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			unAbsoubFeeFilter.and("costobject.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			unAbsoubFeeFilter.and("costobject.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		unAbsoubFeeFilter.and("difftype", QCP.equals, "4"); // 差异类型：费用差异
		unAbsoubFeeFilter.and("isotherprofitcenter", QCP.equals, "0");
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"), "sca_unabsorbdiff",
				unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);

		String unAbsorbCalcSelect = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
		// The calc-result query applies manufacturing org and cost center through the header
		// costobject, and keeps only mfgtype 5 rows with a non-zero difference.
		QFilter qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		qFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			qFilter.and("costobject.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			qFilter.and("costobject.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "5"); // 类型:制造费用
		qFilter.and("unabsorbentry.mfgpddiffamt", QCP.not_equals, BigDecimal.ZERO);
		DataSet unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbCalcSelect, qFilter.toArray(), null);
		DataSet resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("calcAmount").sum("unAbsoubAmount")
				.finish();
		compareDs = compareDs.select(
				"costobject,case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
						+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		// The balance is calculated - bill amount.
		compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("unAbsorbBillCheck-nodiff");
			return 0;
		}

		logger.info("unAbsorbBillCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		unAbsorbSelect = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,0.0 calcAmount,entryentity.amount as unAbsoubAmount";
		unAbsoubFeeFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		unAbsoubFeeFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		unAbsoubFeeFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		unAbsoubFeeFilter.and("costobject", QCP.in, costobjectIds);
		unAbsoubFeeFilter.and("difftype", QCP.equals, "4"); // 差异类型：费用差异
		unAbsoubFeeFilter.and("isotherprofitcenter", QCP.equals, "0");
		// The detail bill query is limited to the cost objects with a gap and needs no org-unit
		// conditions.
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"), "sca_unabsorbdiff",
				unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
		unAbsorbCalcSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
		qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		qFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		// The detail calc query matches on unabsorbentry.mfgobj and uses mfgtype 1, while the
		// first stage used mfgtype 5.
		qFilter.and("unabsorbentry.mfgobj", QCP.in, costobjectIds);
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "1"); // 类型:人工
		qFilter.and("unabsorbentry.mfgpddiffamt", QCP.not_equals, BigDecimal.ZERO);
		unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbCalcSelect, qFilter.toArray(), null);
		resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);

		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("calcAmount")
				.sum("unAbsoubAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
						+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");

		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查生成未吸收费用差异单金额正确。","CalcDataCheckAction_41","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("未吸收费用差异单金额与计算结果单未吸收费用差异，存在差异。","CalcDataCheckAction_42","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message shows the bill amount first and the calculated amount second.
			newEntry.set("checkdetail",
					tipSubStr(String.format(ResManager.loadKDString("未吸收费用差异单【%1$s/%2$s】为【%3$s】，计算结果单为【%4$s】，不相等。","CalcDataCheckAction_43","macc-sca-mservice",
									new Object[0]),
							row.getString("subelementNo"), row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")),
							getBigDecimalStr(row.getBigDecimal("calcAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * 检查“期初+本期未吸收=期末在产+本期差异转出”
	 */
	public int unAbsorbCalcDataCheck() {
		// Period-end check that the unabsorbed amounts in sca_calcresult roll forward. Grouped by
		// bizstatus and cost object, groups with bizstatus A must satisfy start + current - end -
		// diff = 0, and groups with bizstatus B must satisfy start + current - diff = 0, leaving
		// the end amount out. One query feeds each stage, so no zero-column union is needed before
		// grouping.
		String unAbsorbSelect = "bizstatus,costobject,unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
		QFilter qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		qFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			qFilter.and("costobject.manuorg", QCP.in, getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			qFilter.and("costobject.costcenter", QFilter.in, getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "5"); // 类型:制造费用
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, qFilter.toArray(), null);
		// bizstatus is part of the group key, so a cost object with rows in both statuses is
		// tested once per status.
		DataSet compareDs = unAbsorbDataSet.groupBy(new String[] { "bizstatus", "costobject" })
				.sum("startamt").sum("currentamt").sum("endamt").sum("diffamt").finish();
		compareDs = compareDs.select(
				"bizstatus,costobject,case when startamt is null then 0.0 else startamt end startamt,"
						+ "case when currentamt is null then 0.0 else currentamt end currentamt,case when endamt is null then 0.0 else endamt end endamt,"
						+ "case when diffamt is null then 0.0 else diffamt end diffamt");
		// For example, an A group with start 100, current 50, end 30 and diff 120 gives 100 + 50 -
		// 30 - 120 = 0 and passes. A B group with start 100, current 50 and diff 140 leaves 10 and
		// is kept. Groups with any other bizstatus pass neither filter and are never reported.
		DataSet compareDsA = compareDs.filter(
				"bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
		DataSet compareDsB = compareDs.filter(
				"bizstatus='B' and (startamt+currentamt-diffamt)<>0");
		// The two filtered sets are unioned back, so one emptiness test and one id set cover both
		// statuses.
		compareDs = compareDsA.union(compareDsB);
		if (compareDs.isEmpty()) {
			logger.info("unAbsorbCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

		unAbsorbSelect = "bizstatus,costobject.costcenter costcenter,costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
		qFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId());
		qFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		// The detail query adds cost center and sub-element and uses mfgtype 1 where the first
		// stage used 5. It has no org-unit conditions.
		qFilter.and("costobject", QCP.in, costobjectIds);
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "1"); // 类型:人工
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult",
				unAbsorbSelect, qFilter.toArray(), null);
		compareDs = unAbsorbDataSet.groupBy(new String[] { "bizstatus", "costcenter", "costobject", "subelement" })
				.sum("startamt").sum("currentamt").sum("endamt").sum("diffamt").finish();
		compareDs = compareDs.select(
				"bizstatus,costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt,"
						+ "case when currentamt is null then 0.0 else currentamt end currentamt,case when endamt is null then 0.0 else endamt end endamt,"
						+ "case when diffamt is null then 0.0 else diffamt end diffamt");
		compareDsA = compareDs.filter(
				"bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
		compareDsB = compareDs.filter(
				"bizstatus='B' and (startamt+currentamt-diffamt)<>0");
		// The same A and B split is applied per cost center, cost object and sub-element.
		compareDs = compareDsA.union(compareDsB);
		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查“期初+本期未吸收=期末在产+本期差异转出”","CalcDataCheckAction_20","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初+本期未吸收=期末在产+本期差异转出”存在差异。","CalcDataCheckAction_44","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			String bizstatus = row.getString("bizstatus");
			// The message follows the same split: A rows use the template that includes the end
			// amount, and every other status uses the template without it.
			if("A".equals(bizstatus)) {
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=期末在产【%5$s】+本期差异转出【%6$s】”。","CalcDataCheckAction_45","macc-sca-mservice",
										new Object[0]),
								row.getString("subelementNo"), row.getString("subelementName"),
								getBigDecimalStr(row.getBigDecimal("startamt")),
								getBigDecimalStr(row.getBigDecimal("currentamt")),
								getBigDecimalStr(row.getBigDecimal("endamt")),
								getBigDecimalStr(row.getBigDecimal("diffamt")))));
			}else {
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=本期差异转出【%5$s】”。","CalcDataCheckAction_46","macc-sca-mservice", new Object[0]),
								row.getString("subelementNo"), row.getString("subelementName"),
								getBigDecimalStr(row.getBigDecimal("startamt")),
								getBigDecimalStr(row.getBigDecimal("currentamt")),
								getBigDecimalStr(row.getBigDecimal("diffamt")))));
			}
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * 检查“本期投入金额-本期完工金额=完工结算差异金额”
	 */
	public int finshDiffDataCheck() {
		// Checks the cost roll-forward of each cost object in sca_calcresult rows of datatype 98
		// and 99: opening + input - completion - finish difference must be zero. For PeriodEndCalc
		// the closing amount is subtracted too. For example, outside period end, opening 200,
		// input 800, completion 950 and difference 50 give 0. At period end, completion 850 with
		// difference 50 and closing 100 gives 0.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());

		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "98", "99" });
		String reaultSelectFields = "costobject,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter,
				"costobject", costobjectInIds);
		// All five amounts come from one query, so grouping by cost object sums them directly
		// without a zero-column union.
		DataSet compareDs = calcResultDs.groupBy(new String[] { "costobject" })
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount")
				.finish();
		compareDs = compareDs.select(
				"costobject,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,"
						+ "case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,case when pdendamount is null then 0.0 else pdendamount end pdendamount,"
						+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		// The task type decides the balance: only PeriodEndCalc includes pdendamount. The detail
		// stage below repeats the same choice.
		if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
		} else {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
		}
		if (compareDs.isEmpty()) {
			logger.info("finshDiffDataCheck-nodiff");
			return 0;
		}
		logger.info("finshDiffDataCheck-hasdiff");

		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", QCP.in, costobjectIds);
		// The detail stage reads datatype 2 rows whose caltype is not 5, split by cost center and
		// sub-element.
		resultFilter.and("entryentity.caltype", QCP.not_equals, "5");
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "2" });
		reaultSelectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				resultFilter.toArray(), "");
		compareDs = calcResultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" })
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount")
				.finish();
		compareDs = compareDs.select(
				"costcenter,costobject,subelement,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,"
						+ "case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,case when pdendamount is null then 0.0 else pdendamount end pdendamount,"
						+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
		} else {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
		}
		if (compareDs.isEmpty()) {
			return 0;
		}

		// The item title and detail text also follow the task type. The per-row message below uses
		// a single template that always lists the closing amount.
		String curItem = "";
		if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			curItem = ResManager.loadKDString("检查“期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额”","CalcDataCheckAction_16","macc-sca-mservice", new Object[0]);
		} else {
			curItem = ResManager.loadKDString("检查“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”","CalcDataCheckAction_47","macc-sca-mservice", new Object[0]);
		}
		String detail = "";
		if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+完工结算差异”存在差异。","CalcDataCheckAction_48","macc-sca-mservice", new Object[0]);
		} else {
			detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”存在差异。","CalcDataCheckAction_49","macc-sca-mservice", new Object[0]);
		}
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			newEntry.set("checkdetail", tipSubStr(String.format(
					ResManager.loadKDString("【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期完工【%5$s】+完工结算差异【%6$s】+期末在产【%7$s】”。","CalcDataCheckAction_50","macc-sca-mservice", new Object[0]),
					row.getString("subelementNo"), row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("pdstartamount")),
					getBigDecimalStr(row.getBigDecimal("pdcurramount")),
					getBigDecimalStr(row.getBigDecimal("pdcompanount")),
					getBigDecimalStr(row.getBigDecimal("diffAmount")),
					getBigDecimalStr(row.getBigDecimal("pdendamount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * 检查生成完工结算差异单金额正确
	 */
	public int finshDiffCheck(Set<Long> calcMainJoinSideCostObjectSet) {
		// Checks that generated sca_finishdiffbill amounts match the finish difference
		// entryentity.diff in sca_calcresult. In the first stage, only bills with offsetdiff false
		// count, and they are restricted by the cost object set from doExecute. The calc rows of
		// datatype 98 and 99 with a non-zero diff are restricted by the input cost object ids
		// instead.
		List<Object> costobjectInIds = new ArrayList<>(calcMainJoinSideCostObjectSet);

		String selectFields = "costobject,0.0 calcAmount,entryentity.amount diffAmount";
		List<QFilter> filters = new ArrayList<>();
		// QCP.in is given a single period id, so only that period's bills are read.
		filters.add(new QFilter("period", QCP.in, getContext().getInputArgs().getPeriodId()));
		filters.add(new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId()));
		filters.add(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		filters.add(new QFilter("offsetdiff", QFilter.equals, false));// 非抵消差异
		DataSet costDiffDs = InFilterHelper.queryDataSetIn("sca_finishdiffbill", selectFields,
				getQFilterToArr(filters.toArray(new QFilter[] {})), "costobject", costobjectInIds);

		// costobjectInIds is reassigned here; the bill query above has already used the set from
		// doExecute.
		costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());
		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "98", "99" });
		resultFilter.and("entryentity.diff", QCP.not_equals, BigDecimal.ZERO);
		String reaultSelectFields = "entryentity.obj costobject,entryentity.diff as calcAmount,0.0 diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter,
				"costobject", costobjectInIds);

		DataSet resultDs = costDiffDs.union(calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("calcAmount").sum("diffAmount")
				.finish();
		compareDs = compareDs.select(
				"costobject,case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		// The balance is calculated difference - bill amount, per cost object.
		compareDs = compareDs.filter("calcAmount-diffAmount!=0");
		if (compareDs.isEmpty()) {
			logger.info("finshDiffCheck-nodiff");
			return 0;
		}
		logger.info("finshDiffCheck-hasdiff");

		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		// The detail stage also groups by difftype, so each difference type of a sub-element is
		// compared on its own and named in the message through getDiffType.
		selectFields = "costobject.costcenter costcenter,costobject,entryentity.difftype as difftype,entryentity.subelement as subelement,0.0 calcAmount,entryentity.amount diffAmount";
		filters = new ArrayList<>();
		filters.add(new QFilter("period", QCP.in, getContext().getInputArgs().getPeriodId()));
		filters.add(new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId()));
		filters.add(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		filters.add(new QFilter("costobject", QCP.in, costobjectIds));
		costDiffDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjust", "sca_finishdiffbill", selectFields,
				filters.toArray(new QFilter[] {}), null);

		resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.obj", QCP.in, costobjectIds);
		// Detail calc rows are datatype 2 with a non-zero diff, matched on entryentity.obj.
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "2" });
		resultFilter.and("entryentity.diff", QCP.not_equals, BigDecimal.ZERO);
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.difftype as difftype,entryentity.subelement as subelement,"
				+ "entryentity.diff as calcAmount,0.0 diffAmount";
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				resultFilter.toArray(), "");
		resultDs = costDiffDs.union(calcResultDs);
		compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "difftype", "subelement" })
				.sum("calcAmount").sum("diffAmount").finish();

		compareDs = compareDs.select(
				"costcenter,costobject,difftype,subelement,case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
						+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		compareDs = compareDs.filter("calcAmount-diffAmount!=0");

		if (compareDs.isEmpty()) {
			return 0;
		}

		String curItem = ResManager.loadKDString("检查生成完工结算差异单金额正确。","CalcDataCheckAction_51","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("完工结算差异单金额与计算结果单分项完工结算差异，存在差异。","CalcDataCheckAction_52","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message lists the difference type label, the sub-element number and name, the
			// bill amount and the calculated amount.
			newEntry.set("checkdetail", tipSubStr(String.format(
					ResManager.loadKDString("完工结算差异单【%1$s】【%2$s/%3$s】为【%4$s】，计算结果单为【%5$s】，不相等。","CalcDataCheckAction_53","macc-sca-mservice", new Object[0]),
					getDiffType(row.getString("difftype")), row.getString("subelementNo"), row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("diffAmount")), getBigDecimalStr(row.getBigDecimal("calcAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });

		return 1;
	}

	/**
	 * 工序成本分项和综合是否一致
	 */
	public int processSubAndCompCheck() {
		// Compares process amounts in the processentry rows of sca_calcresult. Rows with
		// pcdatatype 1 are compared with rows with pcdatatype 5 for the same cost center, cost
		// object, process entry and operation number, on three amounts: end, difference and stock
		// difference. Unlike most checks it has a single stage, and it writes one entry for each
		// amount that differs.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());

		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("processentry.pcdatatype", QCP.in, new String[] { "1", "5" });
		String reaultSelectFields = "processentry.pccostcenter costcenter,processentry.pcrelacostobject costobject,processentry.pcprocessentryid processentry,"
				+ "processentry.pcprocessentryid.oprno oprno,processentry.pcdatatype datatype,"
				+ "processentry.pcendamt as endamt,processentry.pcdiffamt as diffamt,processentry.pcstockdiffamt as stockdiffamt";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter,
				"costobject", costobjectInIds);
		// The first group-by sums rows within each datatype. The two filters then pivot datatype 1
		// into cp columns and datatype 5 into to columns, with zeros in the other side's columns.
		calcResultDs = calcResultDs.groupBy(
				new String[] { "costcenter", "costobject", "processentry", "oprno", "datatype" }).sum("endamt")
				.sum("diffamt").sum("stockdiffamt").finish();
		DataSet comDs = calcResultDs.filter("datatype='1'").select(
				"costcenter,costobject,processentry,oprno,endamt cpendamt,diffamt cpdiffamt,stockdiffamt cpstockdiffamt,0.0 toendamt,0.0 todiffamt,0.0 tostockdiffamt");
		DataSet totalDs = calcResultDs.filter("datatype='5'").select(
				"costcenter,costobject,processentry,oprno,0.0 cpendamt,0.0 cpdiffamt,0.0 cpstockdiffamt,endamt toendamt,diffamt todiffamt,stockdiffamt tostockdiffamt");
		// The second group-by merges the pivoted halves into one row per operation. A process
		// entry present under only one datatype still yields a row, with the other side's amounts
		// at zero.
		calcResultDs = comDs.union(totalDs);
		calcResultDs = calcResultDs
				.groupBy(new String[] { "costcenter", "costobject", "processentry", "oprno" }).sum("cpendamt")
				.sum("cpdiffamt").sum("cpstockdiffamt").sum("toendamt").sum("todiffamt").sum("tostockdiffamt")
				.finish();
		DataSet compareDs = calcResultDs.select(
				"costcenter,costobject,processentry,oprno,"
						+ "case when cpendamt is null then 0.0 else cpendamt end cpendamt,case when cpdiffamt is null then 0.0 else cpdiffamt end cpdiffamt,"
						+ "case when cpstockdiffamt is null then 0.0 else cpstockdiffamt end cpstockdiffamt,case when toendamt is null then 0.0 else toendamt end toendamt,"
						+ "case when todiffamt is null then 0.0 else todiffamt end todiffamt,case when tostockdiffamt is null then 0.0 else tostockdiffamt end tostockdiffamt");

		compareDs = compareDs
				.filter("cpendamt-toendamt!=0 or cpdiffamt-todiffamt!=0 or cpstockdiffamt-tostockdiffamt!=0");
		// No relaSubElementData join is done here, because these rows carry no sub-element;
		// entries are written in the dataset's own order.
		if (compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查工序成本 “分项成本合计=综合成本合计”","CalcDataCheckAction_65", 
				"macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("工序成本“分项成本合计等于综合成本合计” 存在差异。","CalcDataCheckAction_66",
				"macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			// The cap is tested once per row, but a row can add up to three entries, so up to 2003
			// entries can be saved.
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			Long costcenter = row.getLong("costcenter");
			Long costobject = row.getLong("costobject");
			String oprno = row.getString("oprno");
			BigDecimal cpendamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("cpendamt"));
			BigDecimal cpdiffamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("cpdiffamt"));
			BigDecimal cpstockdiffamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("cpstockdiffamt"));
			BigDecimal toendamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("toendamt"));
			BigDecimal todiffamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("todiffamt"));
			BigDecimal tostockdiffamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("tostockdiffamt"));
			// compareTo ignores scale, so values such as 1.0 and 1.00 count as equal.
			if (!(cpendamt.compareTo(toendamt) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				// In each template, the first amount is the datatype 5 total and the second is the
				// datatype 1 value.
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("工序号“%1$s”不满足期末在产差异成本：分项成本合计“%2$s”等于综合成本合计“%3$s”。","CalcDataCheckAction_67","macc-sca-mservice", new Object[0]),
								oprno, getBigDecimalStr(toendamt), getBigDecimalStr(cpendamt))));
				newEntry.set("seq", seq++);
			}

			if (!(cpdiffamt.compareTo(todiffamt) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("工序号“%1$s”不满足工序合格未入库差异成本：分项成本合计“%2$s”等于综合成本合计“%3$s”。","CalcDataCheckAction_68","macc-sca-mservice", new Object[0]),
								oprno, getBigDecimalStr(todiffamt), getBigDecimalStr(cpdiffamt))));
				newEntry.set("seq", seq++);
			}

			if (!(cpstockdiffamt.compareTo(tostockdiffamt) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("工序号“%1$s”不满足工序入库差异成本：分项成本合计“%2$s”等于综合成本合计“%3$s”。","CalcDataCheckAction_69","macc-sca-mservice", new Object[0]),
								oprno, getBigDecimalStr(tostockdiffamt), getBigDecimalStr(cpstockdiffamt))));
				newEntry.set("seq", seq++);
			}
		}

		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * 分项和综合是否一致
	 */
	public int subAndCompCheck() {
		// Compares, per cost center and cost object, the sum of the sub-element rows (datatype 2)
		// with the summary rows (datatype 1) on five amounts: opening, input, completion, closing
		// and finish difference. Rows with caltype 5 are left out. For example, sub-element
		// openings of 300 and 200 against a summary opening of 480 produce an opening entry
		// showing 500 and 480.
		List<Object> costobjectInIds = new ArrayList<>(getContext().getInputArgs().getCostObjectIds());

		QFilter resultFilter = new QFilter("org", QCP.equals, getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", QCP.equals, getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", QCP.equals, getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.caltype", QCP.not_equals, "5");
		resultFilter.and("entryentity.datatype", QCP.in, new String[] { "1", "2" });
		String reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.datatype datatype,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter,
				"costobject", costobjectInIds);
		// Grouping by datatype first gives one sub-element total row and one summary total row per
		// cost object.
		calcResultDs = calcResultDs.groupBy(new String[] { "costcenter", "costobject", "datatype" })
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount")
				.finish();
		// copy() is taken before the datatype 2 filter, and the datatype 1 filter below reads the
		// grouped result itself. The sub-element totals keep the plain column names, and the
		// summary totals get the com-prefixed names.
		DataSet subResultDs = calcResultDs.copy().filter("datatype='2'").select(
				"costcenter,costobject,pdstartamount,pdcurramount,pdcompanount,pdendamount,diffAmount,"
						+ "0.0 as compdstartamount,0.0 as compdcurramount,0.0 as compdcompanount,0.0 as compdendamount,0.0 as comdiffAmount");
		DataSet compResultDs = calcResultDs.filter("datatype='1'").select(
				"costcenter,costobject,0.0 as pdstartamount,0.0 as pdcurramount,0.0 as pdcompanount,0.0 as pdendamount,0.0 as diffAmount,"
						+ "pdstartamount as compdstartamount,pdcurramount as compdcurramount,pdcompanount as compdcompanount,"
						+ "pdendamount as compdendamount,diffAmount as comdiffAmount");
		DataSet compareDs = subResultDs.union(compResultDs);
		compareDs = compareDs.groupBy(new String[] { "costcenter", "costobject" }).sum("pdstartamount")
				.sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount").sum("compdstartamount")
				.sum("compdcurramount").sum("compdcompanount").sum("compdendamount").sum("comdiffAmount").finish();
		compareDs = compareDs.select(
				"costcenter,costobject,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,"
						+ "case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,"
						+ "case when pdendamount is null then 0.0 else pdendamount end pdendamount,case when diffAmount is null then 0.0 else diffAmount end diffAmount,"
						+ "case when compdstartamount is null then 0.0 else compdstartamount end compdstartamount,case when compdcurramount is null then 0.0 else compdcurramount end compdcurramount,"
						+ "case when compdcompanount is null then 0.0 else compdcompanount end compdcompanount,case when compdendamount is null then 0.0 else compdendamount end compdendamount,"
						+ "case when comdiffAmount is null then 0.0 else comdiffAmount end comdiffAmount");

		// A row is kept when any of the five pairs differs; the loop below then writes a separate
		// entry for each differing pair.
		compareDs = compareDs
				.filter("compdstartamount-pdstartamount!=0 or compdcurramount-pdcurramount!=0 or compdcompanount-pdcompanount!=0 or compdendamount-pdendamount!=0 or comdiffAmount-diffAmount!=0");
		if (compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查成本 “分项成本合计=综合成本合计”","CalcDataCheckAction_54","macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("成本“分项成本合计=综合成本合计” 存在差异。","CalcDataCheckAction_55","macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;

		for (Row row : compareDs) {
			// A row can add up to five entries while the cap is tested once per row, so up to 2005
			// entries can be saved.
			if (seq > MAX_ERROR_SIZE) {
				break;// 最多2000条错误信息
			}
			Long costcenter = row.getLong("costcenter");
			Long costobject = row.getLong("costobject");
			BigDecimal compdstartamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdstartamount"));
			BigDecimal compdcurramount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcurramount"));
			BigDecimal compdcompanount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcompanount"));
			BigDecimal compdendamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdendamount"));
			BigDecimal comdiffAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comdiffAmount"));

			BigDecimal pdstartamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartamount"));
			BigDecimal pdcurramount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurramount"));
			BigDecimal pdcompanount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompanount"));
			BigDecimal pdendamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdendamount"));
			BigDecimal diffAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("diffAmount"));
			if (!(compdstartamount.compareTo(pdstartamount) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				// Each template shows the sub-element total first and the summary total second.
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("不满足期初在产品成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_56","macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdstartamount), getBigDecimalStr(compdstartamount))));
				newEntry.set("seq", seq++);
			}

			if (!(compdcurramount.compareTo(pdcurramount) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("不满足本期投入成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_57","macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdcurramount), getBigDecimalStr(compdcurramount))));
				newEntry.set("seq", seq++);
			}

			if (!(compdcompanount.compareTo(pdcompanount) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("不满足本期完工成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_58","macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdcompanount), getBigDecimalStr(compdcompanount))));
				newEntry.set("seq", seq++);
			}
			if (!(compdendamount.compareTo(pdendamount) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("不满足期末在产品成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_59","macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdendamount), getBigDecimalStr(compdendamount))));
				newEntry.set("seq", seq++);
			}

			if (!(comdiffAmount.compareTo(diffAmount) == 0)) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(ResManager.loadKDString("不满足完工结算差异：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_60","macc-sca-mservice", new Object[0]),
								getBigDecimalStr(diffAmount), getBigDecimalStr(comdiffAmount))));
				newEntry.set("seq", seq++);
			}
		}

		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}

	/**
	 * Builds the error text saved on the task item. It uses the cause's message when there is a
	 * cause, otherwise the exception's localized message, or an empty string if that is null. A
	 * newline and the full stack trace from ExceptionUtils.getStackTrace follow. A cause with a
	 * null message is appended as the text null.
	 */
	private String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = ex.getCause() == null
				? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
				: ex.getCause().getMessage();
		erroStr.append(errormsg).append('\n');
		erroStr.append(ExceptionUtils.getStackTrace(ex));
		return erroStr.toString();
	}

	/**
	 * Formats an amount for messages: null becomes "0"; otherwise trailing zeros are stripped and
	 * the plain, non-scientific form is used, so 1500.00 prints as 1500 and 0.0500 as 0.05.
	 */
	private String getBigDecimalStr(BigDecimal val) {
		if (val == null) {
			return "0";
		}
		return val.stripTrailingZeros().toPlainString();
	}

	/**
	 * Creates one warning item per failing check. The item is created, set to status "3" at once,
	 * counted through the context's setCalcCheckRemaindCountAdd, and given the detail text.
	 * synchronized serializes these steps; in the concurrent path every check runs on one shared
	 * instance, so this single lock covers them all.
	 */
	private synchronized long getItemId(String curItem, String detail) {
		long itemId = getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);
		getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3");// 添加完，状态立即更新
		getContext().setCalcCheckRemaindCountAdd();
		getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
		return itemId;
	}

	/**
	 * Maps a difftype code to its localized label for finshDiffCheck messages. "1", "2" and "5"
	 * have their own labels, and every other value, including null, falls through to the last
	 * label.
	 */
	private String getDiffType(String diffType) {
		if ("1".equals(diffType)) {
			return ResManager.loadKDString("材料耗用差异","CalcDataCheckAction_61","macc-sca-mservice", new Object[0]);
		} else if ("2".equals(diffType)) {
			return ResManager.loadKDString("制造费耗用差异","CalcDataCheckAction_62","macc-sca-mservice", new Object[0]);
		} else if("5".equals(diffType)) {
			return ResManager.loadKDString("工序抵消差异","CalcDataCheckAction_64","macc-sca-mservice", new Object[0]);
		}else {
			return ResManager.loadKDString("成本更新差异","CalcDataCheckAction_63","macc-sca-mservice", new Object[0]);
		}
	}

	/**
	 * Builds an unsaved sca_checkdetail header whose id is the task item id. It carries the org,
	 * cost account, period, currency, check title and current time; callers add entries and save
	 * it. The cost center multi-select is filled only when input cost center ids are present, with
	 * one row per id set through fbasedataid_id.
	 */
	private DynamicObject createCheckDetailDyn(long itemId, String curItem) {
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
		checkDetail.set("id", itemId);
		checkDetail.set("org", getContext().getInputArgs().getOrgId());
		checkDetail.set("costaccount", getContext().getInputArgs().getCostAccountId());
		checkDetail.set("period", getContext().getInputArgs().getPeriodId());
		checkDetail.set("currency", getContext().getInputArgs().getCurrencyId());
		checkDetail.set("checkitemdesc", curItem);
		checkDetail.set("calcdate", TimeServiceHelper.now());
		if (getContext().getInputArgs().getCostCenterIds() != null
				&& !getContext().getInputArgs().getCostCenterIds().isEmpty()) {
			DynamicObjectCollection costcenterDyns = checkDetail.getDynamicObjectCollection("costcenter");
			for (Long costcenter : getContext().getInputArgs().getCostCenterIds()) {
				DynamicObject obj = costcenterDyns.addNew();
				obj.set("fbasedataid_id", costcenter);
			}
		}
		return checkDetail;
	}

	/**
	 * Cuts a message to its first 250 characters. StringUtils.substring returns null for a null
	 * input and leaves shorter strings unchanged.
	 */
	private String tipSubStr(String tip) {
		return StringUtils.substring(tip, 0, 250);
	}

	/**
	 * Left-joins the rows with cad_subelement records on subelement = id, keeping every existing
	 * column and adding subelementNo and subelementName. A row whose sub-element has no match
	 * keeps its values with both added fields null, so String.format prints null for them in the
	 * message.
	 */
	private DataSet relaSubElementData(DataSet ds) {
		// The sub-element query has no filter, so the whole table is read on each call, once per
		// check that reaches the detail output.
		DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement", "id, number subelementNo,name subelementName", null, "");
		return ds.leftJoin(subElementDs).on("subelement", "id")
				 .select(ds.getRowMeta().getFieldNames(), new String[]{"subelementNo","subelementName"}).finish();
	}

}
