/*
 * Sends each kind of cost-calculation request (finish, automatic finish, period-end, and the
 * check-only forms of finish and period-end) through one shared runner, doCalculate. That runner
 * executes the ordered ICalcAction list for the task type and then runs an AfterCalcAction. Each
 * public entry point builds a CostCalcContext from its arguments and runs doCalculate with a fresh
 * CostCalcResultManager. In its finally block it updates the calculation report from counters the
 * context gathered, and the calculating entry points also record business metrics and release
 * calculation mutexes. A failure is written into the task record's current entry row and returned
 * as a failed result, not thrown. The finish paths also move auto-calculation log entries to a
 * status matching the outcome.
 */
package kd.macc.sca.mservice.costcalc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.common.costcalc.TaskRecordHeader;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.mservice.costcalc.action.AfterCalcAction;
import kd.macc.sca.mservice.costcalc.action.ICalcAction;

/**
 * 成本计算引擎 根据输入参数将调用传递到对应的动作执行，并返回成本计算结果
 * */
public class CostCalcEngine {
    private static final Log logger = LogFactory.getLog(CostCalcEngine.class);

    /**
     * 完工归集计算
     * 
     * @param costCalcArgs
     * @return
     */
    public CostCalcResult finishCalc(CostCalcArgs costCalcArgs) {
        logger.info(buildLogMessage("finishCalc", costCalcArgs));
        // Check way 1 with calc true marks a real calculation run. The check-only entry points set
        // check way 0 and calc false on the same arguments object.
        costCalcArgs.setCheckWay(1);
        costCalcArgs.setCalc(true);
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.FinishCalc);
        context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
        // Report type "2" is also used by finishCalcCheck, so the finish calculation and its check
        // pass the same report type to the context.
        context.setReportType("2");
        CostCalcResultManager resultManager = new CostCalcResultManager();
        CostCalcResult result = new CostCalcResult();
        CostRealtimeCalcBuilder calcBuilder = new CostRealtimeCalcBuilder();
        long start = System.currentTimeMillis();
        // Result code reported to metrics. It stays "00" unless the result status is "3" or an
        // exception is caught. A KDBizException then sets "02" and any other throwable sets "01".
        String resultCode = "00";
        try {
            result = doCalculate(context, resultManager);
            // Auto-calculation logs are only touched when every action succeeded. Status "5" maps
            // to WARN and "4" to SUCCESS; any other status leaves the logs as they are.
            if (result.isAllSuccess()) {
                List<Long> needUpdateLogIds = getNeedUpdateIds(costCalcArgs);
                // A null list (no cost objects, or none linked to a production order) and an empty
                // list (no pending logs) both skip the update.
                if (!CadEmptyUtils.isEmpty(needUpdateLogIds)) {
                    if ("5".equals(result.getStatus())) {
                        // 警告
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.WARN.getValue(),
                                ResManager.loadKDString("计算报告状态为：警告，请联查结算日志。", "CostCalcEngine_19",
                                        "macc-sca-mservice", new Object[] {}),
                                context.getInputArgs().getCalcReportId());
                    } else if ("4".equals(result.getStatus())) {
                        // 成功
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.SUCCESS.getValue(),
                                ResManager.loadKDString("计算报告状态为：成功。", "CostCalcEngine_20", "macc-sca-mservice",
                                        new Object[] {}),
                                context.getInputArgs().getCalcReportId());
                    }
                }
            }
            if ("3".equals(result.getStatus())) {
                resultCode = "02";
            }
            return result;
        } catch (Throwable e) {
            // Catches Throwable, so Errors as well as Exceptions are written to the task record
            // and turned into a failed result instead of propagating to the caller.
            resultCode = (e instanceof KDBizException) ? "02" : "01";
            logger.error("成本计算错误，", e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            // doCalculate rethrows after writing its own error detail. The failed result is
            // therefore built here from the same manager that doCalculate had already given a
            // result to.
            return resultManager.buildResult(false);
        } finally {
            // Runs on success and failure alike. Elapsed time covers doCalculate plus the log
            // updates, and isFinish true selects the finish metric names.
            recordBizMetrics(costCalcArgs, "finishCalc", resultCode, System.currentTimeMillis() - start, true);
            // This entry point releases both the account-level "finish" mutex and the set-based
            // mutexes keyed by the manufacturing orgs. The multi-factory setting of the cost
            // account is passed along to that release.
            CalcMutexHelper.releaseXMutex("finish", costCalcArgs.getCostAccountId());

            Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costCalcArgs.getCostAccountId());
            CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costCalcArgs.getCostAccountId(),
                    manuOrgIds);

            // The counters come from the context as the actions left them. After an early failure,
            // the report gets whatever counts had been gathered up to that point.
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
                    costCalcArgs.getCheckReportId(), context.getCheckNoPassCount(),
                    context.getCheckRemaindCount(), context.getCalcCheckRemaindCount(),
                    context.getCusmTimeForCheck());
        }
    }

    /**
     * Resolves cost objects to production-order entry ids, then looks up pending auto-calculation
     * logs for those entries. It returns null when there are no cost objects or none has a linked
     * order entry.
     */
    private List<Long> getNeedUpdateIds(CostCalcArgs costCalcArgs) {
        Set<Long> entryIds = getEntryId(costCalcArgs);
        if (CadEmptyUtils.isEmpty(entryIds)) {
            return null;
        }
        return getExistLogBill(costCalcArgs, entryIds);
    }

    // 获取生产订单单据体id
    private Set<Long> getEntryId(CostCalcArgs costCalcArgs) {
        // An empty cost-object set returns null. A set whose objects all lack probill returns an
        // empty set, which the caller also treats as nothing to update.
        if (!costCalcArgs.getCostObjectIds().isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
            QFilter filter = new QFilter("id", "in", costCalcArgs.getCostObjectIds());
            DataSet costObjects =
                    QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject", "probill,id",
                            filter.toArray(), null);
            for (Row costObject : costObjects) {
                Long proBill = costObject.getLong("probill");
                // Cost objects with no linked production-order entry add nothing. The set also
                // drops duplicate entries shared by several cost objects.
                if (!CadEmptyUtils.isEmpty(proBill)) {
                    entryIds.add(proBill);
                }
            }
            costObjects.close();
            return entryIds;
        }
        return null;
    }

    // 获取待更新的自动计算日志id
    private List<Long> getExistLogBill(CostCalcArgs costCalcArgs, Collection<Long> mftorderentryids) {
        // Selects only logs for these order entries in the same org and cost account whose status
        // is BUSINESS_FAIL or NOT_EXECUTE. Logs already in any other state are never overwritten
        // by a rerun.
        QFilter filter = new QFilter("orderentryid", "in", mftorderentryids);
        filter.and("org", "=", costCalcArgs.getOrgId());
        filter.and("costaccount", "=", costCalcArgs.getCostAccountId());
        filter.and("status", "in", new String[] {AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
        DataSet ds = QueryServiceHelper.queryDataSet("autocalclog", "sca_autocalclog", "id", filter.toArray(), null);
        List<Long> billIds = new ArrayList<>(10);
        for (Row row : ds) {
            billIds.add(row.getLong("id"));
        }
        ds.close();
        return billIds;
    }

    /**
     * 完工自动计算（磨具完工、工单关闭）
     * 
     * @param orgId
     * @param accountIds
     * @param operType
     * @return
     */
    public String autoFinishCalc(Long orgId, List<Long> accountIds, String operType) {
        logger.info("计算方法ensureFinishCalc传入核算组织ID：{}，成本账簿id：{}", orgId, StringUtils.join(accountIds, ","));
        CostCalcResult result = new CostCalcResult();

        CostRealtimeCalcBuilder calcBuilder = new CostRealtimeCalcBuilder();
        // key:成本账簿id
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap = Maps.newHashMapWithExpectedSize(2);
        // getFinishCalcList fills accountOrderEntryIdMap as a side effect, keyed by cost account.
        // Those per-account values are later handed to calcBuilder.getNeedUpdateIds. A null return
        // is reported below as a mutex error, while an empty list yields an empty calcExec map.
        List<CostCalcArgs> costCalcArgsList =
                calcBuilder.getFinishCalcList(orgId, accountIds, operType, accountOrderEntryIdMap);
        // 用于定时器图形化
        Map<Long, Integer> costaccountExecuteMap = Maps.newHashMapWithExpectedSize(10);
        if (costCalcArgsList != null && !costCalcArgsList.isEmpty()) {
            // Each argument set is calculated on its own. A lock conflict or exception for one is
            // recorded in its logs and the loop moves on to the next.
            for (CostCalcArgs costCalcArgs : costCalcArgsList) {
                logger.info(buildLogMessage("realtimeFinishCalc", costCalcArgs));
                // Same flags as finishCalc, but with task type RealtimeFinishCalc and report type
                // "3" on the context.
                costCalcArgs.setCheckWay(1);
                costCalcArgs.setCalc(true);
                CostCalcContext context = new CostCalcContext();
                context.setInputArgs(costCalcArgs);
                context.setTaskType(CalcTaskType.RealtimeFinishCalc);
                context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
                context.setReportType("3");
                Long coustAccountId = costCalcArgs.getCostAccountId();
                CostCalcResultManager resultManager = new CostCalcResultManager();

                // Unlike finishCalc, this path takes the account-level "finish" mutex itself. A
                // non-empty error string means it could not be taken, so the account's logs are
                // set to FAIL. The account is then skipped with no metrics, no report update and
                // no calcExec entry.
                String lockErr = CalcMutexHelper.checkAndRequireXMutex("finish", coustAccountId);
                if (kd.bos.util.StringUtils.isNotEmpty(lockErr)) {
                    // 获取完工结算锁失败，需要稍后再试。
                    logger.info("完工结算(costAccountId={})仍然在锁状态中，请继续等待....", coustAccountId);
                    List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                    calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(),
                            ResManager.loadKDString("获取完工结算锁失败，需要稍后再试。", "CostCalcEngine_16",
                                    "macc-sca-mservice", new Object[] {}));
                    continue;
                }

                long start = System.currentTimeMillis();
                // Same result-code rule as finishCalc: "02" for status "3" or a KDBizException,
                // "01" for any other exception.
                String resultCode = "00";
                try {
                    result = doCalculate(context, resultManager);
                    if ("3".equals(result.getStatus())) {
                        resultCode = "02";
                    }
                    // calcExec records the number of cost objects calculated per account; for
                    // example, 12 cost objects on an account give an entry of 12. It is only
                    // reached when doCalculate returns, and the catch block writes 0 instead.
                    costaccountExecuteMap.put(costCalcArgs.getCostAccountId(), costCalcArgs.getCostObjectIds().size());
                    logger.info("工单关闭自动结算结果：{}", SerializationUtils.toJsonString(result));
                    // Logs go to WARN for status "5" and SUCCESS for "4", otherwise to
                    // BUSINESS_FAIL. A run that was not all successful, or that produced no
                    // calculation result ids, is also recorded as BUSINESS_FAIL.
                    if (result.isAllSuccess() && !result.getCalcResultIds().isEmpty()) {
                        // 更新自动计算日志
                        List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                        if ("5".equals(result.getStatus())) {
                            // 警告
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.WARN.getValue(),
                                    ResManager.loadKDString("计算报告状态为：警告，请联查结算日志。", "CostCalcEngine_19",
                                            "macc-sca-mservice", new Object[] {}),
                                    context.getInputArgs().getCalcReportId());
                        } else if ("4".equals(result.getStatus())) {
                            // 成功
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.SUCCESS.getValue(),
                                    ResManager.loadKDString("计算报告状态为：成功。", "CostCalcEngine_20", "macc-sca-mservice",
                                            new Object[] {}),
                                    context.getInputArgs().getCalcReportId());
                        } else {
                            // 业务失败
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                                    ResManager.loadKDString("计算报告状态为：错误，请联查结算日志。", "CostCalcEngine_21",
                                            "macc-sca-mservice", new Object[] {}),
                                    costCalcArgs.getCalcReportId());
                        }
                    } else {
                        // 不存在结算结果ID的情况下，写计算日志
                        List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                                ResManager.loadKDString("计算报告状态为：错误，请联查结算日志。", "CostCalcEngine_21",
                                        "macc-sca-mservice", new Object[] {}),
                                costCalcArgs.getCalcReportId());
                    }
                } catch (Exception e) {
                    // Only Exception is caught here, whereas finishCalc catches Throwable. The
                    // logs go to FAIL with the exception message placed into the localized text
                    // through String.format.
                    resultCode = (e instanceof KDBizException) ? "02" : "01";
                    writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
                    // 异常则对应执行数置为0
                    costaccountExecuteMap.put(costCalcArgs.getCostAccountId(), 0);
                    logger.error("自动完工计算调用出现错误：", e);
                    // 更新执行异常的自动计算日志
                    List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                    calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(), String.format(
                            ResManager.loadKDString("完工结算出现错误：%s", "CostCalcEngine_18", "macc-sca-mservice", new Object[] {}),
                            e.getMessage()), costCalcArgs.getCalcReportId());
                } finally {
                    recordBizMetrics(costCalcArgs, "autoFinishCalc", resultCode, System.currentTimeMillis() - start, true);
                    // Releases only the account-level mutex taken above. This path has no
                    // set-based release by manufacturing org.
                    CalcMutexHelper.releaseXMutex("finish", coustAccountId);

                    // Runs once per argument set, so each account's report is updated right after
                    // its own calculation.
                    CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
                            costCalcArgs.getCheckReportId(), context.getCheckNoPassCount(),
                            context.getCheckRemaindCount(), context.getCalcCheckRemaindCount(),
                            context.getCusmTimeForCheck());
                }
            }
        }
        // The returned JSON always carries calcExec, a map of cost account id to executed count.
        // It adds error "mutex" only when getFinishCalcList returned null.
        JSONObject json = new JSONObject();
        json.put("calcExec", costaccountExecuteMap);
        if (costCalcArgsList == null) {
            // 锁错误
            json.put("error", "mutex");
        }
        return json.toString();
    }

    /**
     * 期末计算
     * 
     * @param costCalcArgs
     * @return
     */
    public CostCalcResult periodEndCalc(CostCalcArgs costCalcArgs) {
        logger.info(buildLogMessage("periodEndCalc", costCalcArgs));
        // Check way and calc flags are not set here, so doCalculate sees them exactly as the
        // caller left them on the arguments.
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.PeriodEndCalc);
        context.setTaskConfigId(TaskHelper.PDEND_TASKID);
        context.setReportType("1");
        CostCalcResultManager resultManager = new CostCalcResultManager();
        long start = System.currentTimeMillis();
        String resultCode = "00";
        try {
            CostCalcResult result = doCalculate(context, resultManager);
            // Guards against a null result before reading its status. The result itself is
            // returned unchanged.
            if (result != null && "3".equals(result.getStatus())) {
                resultCode = "02";
            }
            return result;
        } catch (Throwable e) {
            resultCode = (e instanceof KDBizException) ? "02" : "01";
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            // isFinish false selects the wip metric names instead of the finish ones.
            recordBizMetrics(costCalcArgs, "periodEndCalc", resultCode, System.currentTimeMillis() - start, false);

            Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
            boolean enableMulFactory =
                    CostAccountHelper.isEnableMulFactory(Long.valueOf(String.valueOf(costCalcArgs.getCostAccountId())));
            // Releases the "pdend" set-based mutexes only. There is no account-level releaseXMutex
            // call on this path.
            CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory, costCalcArgs.getCostAccountId(), manuOrgIds);

            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
                    costCalcArgs.getCheckReportId(), context.getCheckNoPassCount(),
                    context.getCheckRemaindCount(), context.getCalcCheckRemaindCount(),
                    context.getCusmTimeForCheck());
        }
    }

    /**
     * Runs the finish check without calculating: check way 0, calc false, start time stamped now.
     * No task config id is set on the context, and no metrics or mutex release happen. Errors are
     * written to the task record as in finishCalc.
     */
    public CostCalcResult finishCalcCheck(CostCalcArgs costCalcArgs) {
        logger.info(buildLogMessage("finishCalcCheck", costCalcArgs));
        costCalcArgs.setCheckWay(0);
        costCalcArgs.setCalc(false);
        costCalcArgs.setStartTime(new Date());
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.FinishCalcCheck);
        context.setReportType("2");
        CostCalcResultManager resultManager = new CostCalcResultManager();
        try {
            return doCalculate(context, resultManager);
        } catch (Throwable e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
                    costCalcArgs.getCheckReportId(), context.getCheckNoPassCount(),
                    context.getCheckRemaindCount(), context.getCalcCheckRemaindCount(),
                    context.getCusmTimeForCheck());
        }
    }

    /**
     * Check-only flow for period end. Unlike finishCalcCheck it sets the period-end task config id
     * and report type "1", and it does not stamp a start time.
     */
    public CostCalcResult periodEndCalcCheck(CostCalcArgs costCalcArgs) {
        logger.info(buildLogMessage("periodEndCalcCheck", costCalcArgs));
        costCalcArgs.setCheckWay(0);
        costCalcArgs.setCalc(false);
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.PeriodEndCalcCheck);
        context.setTaskConfigId(TaskHelper.PDEND_TASKID);
        context.setReportType("1");
        CostCalcResultManager resultManager = new CostCalcResultManager();
        try {
            return doCalculate(context, resultManager);
        } catch (Throwable e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
                    costCalcArgs.getCheckReportId(), context.getCheckNoPassCount(),
                    context.getCheckRemaindCount(), context.getCalcCheckRemaindCount(),
                    context.getCusmTimeForCheck());
        }
    }

    /**
     * Builds metric labels from the org, cost account and period names, the cost-object count,
     * result code, method name and elapsed milliseconds. Names that cannot be loaded become empty
     * strings. Any exception is logged and swallowed, so a metrics failure inside a caller's
     * finally block never replaces the calculation result.
     */
    private void recordBizMetrics(CostCalcArgs costCalcArgs, String methodName, String resultCode, long elapsed,
            boolean isFinish) {
        try {
            Map<String, String> labels = new HashMap<>();
            String orgName = "";
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(costCalcArgs.getOrgId(), "bos_org");
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }
            labels.put("orgName", orgName);
            String costAccountName = "";
            DynamicObject costAccountDyn =
                    kd.macc.sca.algox.utils.CostAccountHelper.getCostAccount(costCalcArgs.getCostAccountId());
            if (costAccountDyn != null) {
                costAccountName = costAccountDyn.getString("name");
            }
            labels.put("costAccountName", costAccountName);
            String periodName = "";
            DynamicObject periodDyn =
                    BusinessDataServiceHelper.loadSingleFromCache(costCalcArgs.getPeriodId(), "bd_period");
            if (periodDyn != null) {
                periodName = periodDyn.getString("name");
            }
            labels.put("periodName", periodName);
            // A null cost-object set counts as 0. The same count is written to both
            // costObjectCount and dataCount.
            int count = costCalcArgs.getCostObjectIds() != null ? costCalcArgs.getCostObjectIds().size() : 0;
            labels.put("costObjectCount", String.valueOf(count));
            labels.put("resultCode", resultCode);
            labels.put("method", methodName);
            labels.put("dataCount", String.valueOf(count));
            labels.put("cost", String.valueOf(elapsed));
            MaccBizMetricsServiceHelper.record("sca", isFinish ? "sca_finishcalwizards" : "sca_wipcalwizards",
                    isFinish ? "sca_finishcal" : "sca_wipcal", new Date(), labels, elapsed);
        } catch (Exception e) {
            logger.error("recordBizMetrics error", e);
        }
    }

    /**
     * Builds a one-line summary of the arguments for the log. Cost centers are listed in full up
     * to 10 and cost objects up to 50; beyond that only the size is written, so 60 cost objects
     * give "costObjects.size=60".
     */
    private String buildLogMessage(String mothedName, CostCalcArgs costCalcArgs) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("成本计算-", "CostCalcEngine_12", "macc-sca-mservice", new Object[] {})).append(mothedName)
                .append(": ");
        sb.append("isCalc=").append(costCalcArgs.isCalc()).append(", ");
        sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
        sb.append("matCal='").append(costCalcArgs.getMatCalType()).append("', ");
        sb.append("mfgCal='").append(costCalcArgs.getMfgCalType()).append("', ");
        sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
        sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
        sb.append("costtype=").append(costCalcArgs.getCostTypeId()).append(", ");
        sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
        sb.append("manuOrgId=").append(costCalcArgs.getManuOrgId()).append(", ");
        // Null and empty cost-center sets both log as "costCenters=null".
        if (costCalcArgs.getCostCenterIds() != null && !costCalcArgs.getCostCenterIds().isEmpty()) {
            if (costCalcArgs.getCostCenterIds().size() <= 10) {
                sb.append("costCenters=[")
                        .append(StringUtils.join(costCalcArgs.getCostCenterIds().toArray(), ","))
                        .append("], ");
            } else {
                sb.append("costCenters.size=").append(costCalcArgs.getCostCenterIds().size()).append(", ");
            }
        } else {
            sb.append("costCenters=null, ");
        }

        if (costCalcArgs.getCostObjectIds() != null && !costCalcArgs.getCostObjectIds().isEmpty()) {
            if (costCalcArgs.getCostObjectIds().size() <= 50) {
                sb.append("costObjects=[")
                        .append(StringUtils.join(costCalcArgs.getCostObjectIds().toArray(), ","))
                        .append("]");
            } else {
                sb.append("costObjects.size=").append(costCalcArgs.getCostObjectIds().size());
            }
        } else {
            sb.append("costObjects=null, ");
        }

        return sb.toString();
    }

    /**
     * Runs each action created for the task type in order, handing every one the same context and
     * result manager. It stops early when the task record is flagged as interrupted or an action
     * sets skip-next on the manager.
     */
    private CostCalcResult doCalculate(CostCalcContext context, CostCalcResultManager resultManager) {
        // A fresh result is registered on the manager before any action runs, so the actions and
        // the final buildResult work on this call's result.
        CostCalcResult result = new CostCalcResult();
        resultManager.setResult(result);
        boolean isSuccess = true;
        List<ICalcAction> actions = ICalcAction.create(context.getTaskType());
        try {
            for (ICalcAction action : actions) {
                // 检查任务是否中断
                TaskRecordHeader taskRecord = resultManager.getTaskRecorder().getTaskRecord();
                if (taskRecord != null) {
                    boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                    if (interrupt) {
                        // Marks the record with status "99" and stops. AfterCalcAction in finally
                        // still runs, and the result is then built with isSuccess still true.
                        resultManager.getTaskRecorder().getTaskRecord().setStatus("99");
                        break;
                    }
                }
                // 设置上下文以及结果管理器
                action.setContext(context);
                action.setResultManager(resultManager);
                // 执行操作
                action.execute();
                // 判断是否跳过循环的余下内容
                if (resultManager.isSkipNextAction()) {
                    // An action can end the sequence without an exception by setting the skip
                    // flag. AfterCalcAction still runs afterwards.
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error("成本计算出现错误：{}", ex.getMessage());
            // errMsg starts as the cause message plus the full stack trace. A KDBizException with
            // a non-empty message uses just that message. The text is written against the
            // recorder's current detail row, then the exception is rethrown so the entry point can
            // also mark the task record.
            isSuccess = false;
            // 异常消息内容
            String errMsg = getExceptionErrorInfo(ex);
            if (ex instanceof KDBizException) {
                if (!StringUtils.isEmpty(ex.getMessage())) {
                    errMsg = ex.getMessage();
                }
            }
            // 写计算错误
            long currentDetailId = resultManager.getTaskRecorder().getCurrentTaskRecordDetail();
            resultManager.getTaskRecorder().insertCalcErrorInfo(currentDetailId, 0L, errMsg);
            throw ex;
        } finally {
            // AfterCalcAction runs in finally after success, break and failure alike. If it
            // throws, its exception replaces any exception already in flight.
            ICalcAction action = new AfterCalcAction();
            action.setContext(context);
            action.setResultManager(resultManager);
            action.execute();
        }
        // Reached only when no exception escaped the loop, so isSuccess is true whenever this line
        // runs.
        return resultManager.buildResult(isSuccess);
    }

    /**
     * Writes nothing when the task record id or the throwable is null. A KDBizException with a
     * message uses that message for both texts; otherwise both texts carry the cause message plus
     * the stack trace.
     */
    private void writeErroToTaskRecord(Long taskRecordId, Throwable ex) {
        if (taskRecordId == null) {
            return;
        }
        if (ex == null) {
            return;
        }
        String errormsg = null;
        String errInfo = getExceptionErrorInfo(ex);
        if (ex instanceof KDBizException && !StringUtils.isEmpty(ex.getMessage())) {
            errormsg = ex.getMessage();
            errInfo = ex.getMessage();
        } else {
            errormsg = errInfo;
        }

        writeErroToTaskRecord(taskRecordId, ex, errInfo, errormsg);
    }

    /**
     * Loads the task record by id and marks it finished with progress 100 and status "3". The
     * elapsed time is computed in seconds from its start time. One entry row is marked as failed
     * with the error, and the record is then saved.
     */
    private void writeErroToTaskRecord(Long taskRecordId, Throwable ex, String errInfo, String errMsg) {
        QFilter filter = new QFilter("id", "=", taskRecordId);
        DynamicObject[] records =
                BusinessDataServiceHelper.load("sca_taskrecord",
                        "id,progress,time,starttime,status,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.subparam_tag",
                        new QFilter[] {filter}, "starttime desc");
        // A task record id with no stored record leaves nothing to mark, so the method returns
        // without saving.
        if (records == null || records.length == 0) {
            // 未找到任务，直接返回
            return;
        }
        DynamicObject record = records[0];
        record.set("progress", 100);
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        record.set("status", "3");
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        DynamicObject doingEntry = null;
        // 找执行中的，其次找第一个等待中的
        for (DynamicObject entry : entrys) {
            // A row with substatus "2" is taken at once. A row with "1" is kept only while nothing
            // has matched yet, so the first such row wins unless a later "2" row appears.
            if ("2".equals(entry.getString("substatus"))) {
                doingEntry = entry;
                break;
            }
            if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
                doingEntry = entry;
            }
        }
        if (doingEntry == null) {
            // Without a matching row, the last existing row receives the error.
            if (!entrys.isEmpty()) {
                doingEntry = entrys.get(entrys.size() - 1);
            } else {
                // entrys列表为空时新增一行，避免任务一直处于执行中
                doingEntry = entrys.addNew();
                doingEntry.set("subname",
                        ResManager.loadKDString("计算过程调度", "CostCalcEngine_13", "macc-sca-mservice", new Object[] {}));
            }
        }
        if (doingEntry != null) {
            // A row that never started (subtime 0) gets a start time of now and subtime 1, so it
            // shows as having run.
            if (doingEntry.getInt("subtime") == 0) {
                doingEntry.set("substarttime", new Date());
                doingEntry.set("subtime", "1");
            }
            doingEntry.set("substatus", "3");
            // detail keeps at most the first 255 characters; a 4000-character stack trace, for
            // example, keeps only its opening 255. The uncut text goes to subparam_tag.
            doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
            // subparam_tag记录异常信息
            doingEntry.set("subparam_tag", errMsg);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Leads with the cause's message when a cause exists, otherwise with the throwable's localized
     * message or an empty string. A newline and the full stack trace follow. A cause with a null
     * message appends the text "null".
     */
    private String getExceptionErrorInfo(Throwable ex) {
        StringBuilder erroStr = new StringBuilder();
        String errormsg =
                ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
                        : ex.getCause().getMessage();
        erroStr.append(errormsg).append("\n");
        erroStr.append(toStackTrace(ex));
        return erroStr.toString();
    }

    /**
     * Prints the stack trace, including any causes, into an in-memory writer and returns it as a
     * string. It returns an empty string if printing throws.
     */
    private String toStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e1) {
            logger.error("失败", e1);
            return "";
        }
    }

}
