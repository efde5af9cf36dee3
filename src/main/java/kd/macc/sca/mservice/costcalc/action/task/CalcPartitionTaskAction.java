/*
 * Splits a cost calculation run into batches of cost objects, dispatches each batch as a scheduled
 * background job, and blocks until every job has ended. partitionTask groups the run's cost
 * objects by production org, or under key 0 when no org is chosen. When process costing is enabled
 * it separates process cost objects from plain ones, then cuts each group by batchsize. Each batch
 * becomes a CalcTaskActionParam that sendTask serializes and hands to the scheduler to run
 * CalcTaskAction. The method then polls the sch_task table every five seconds, pushes progress,
 * step details and the calc report through the result manager's task recorder, and throws if any
 * job ended without COMPLETED.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.ProcessCalcDataInputFactory;

/**
 * 期末成本异步计算按核算对象分批发起
 */

public class CalcPartitionTaskAction {

    // 定义log
    private static final Log logger = LogFactory.getLog(CalcTaskAction.class);

    // 任务失败状态
    public static final String TASK_STATUS_FAILED = "FAILED";

    // 任务完成状态
    public static final Set<String> completedTaskStatus = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            // These are the statuses the polling loop treats as finished, whether or not the job
            // succeeded. Only COMPLETED counts as success in the later failure check.
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
    };

    /**
     * Blocks the caller until every dispatched job reaches a status in completedTaskStatus.
     * batchsize sets how many cost objects go into each job, and costCalcResultManager receives
     * all progress updates. As side effects it rewrites the shared input args' manuOrgId for each
     * org, and it may set the unabsorbed org set on the context.
     */
    public void partitionTask(CostCalcContext costCalcContext, int batchsize,
                              CostCalcResultManager costCalcResultManager) {
        long taskStartTime = System.currentTimeMillis();
        String taskName = null;
        String pcTaskName = null;
        // The finish or period-end flag picks both labels: taskName for plain batches and
        // pcTaskName for process batches. The same flag also decides which sub-steps are updated
        // later.
        if (costCalcContext.isFinishCalc()) {
            taskName = ResManager.loadKDString("完工成本计算", "CalcPartitionTaskAction_0", "macc-sca-mservice");
            pcTaskName = ResManager.loadKDString("工序完工成本计算", "CalcPartitionTaskAction_3", "macc-sca-mservice");
        } else {
            taskName = ResManager.loadKDString("期末成本计算", "CalcPartitionTaskAction_1", "macc-sca-mservice");
            pcTaskName = ResManager.loadKDString("工序期末成本计算", "CalcPartitionTaskAction_4", "macc-sca-mservice");
        }

        // 获取生产组织
        Set<Long> manuOrgs = costCalcContext.getInputArgs().getManuOrgIds();
        // 每个生产组织的核算对象列表
        Map<Long, List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
        // These are the run's cost object ids. They are copied into new lists below and are not
        // changed here.
        Set<Long> costObjectList = costCalcContext.getInputArgs().getCostObjectIds();

        // 每个生产组织分批次
        Map<Long, List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
        // Process batches are kept in their own map so they can be dispatched with
        // processCost=true and their own label.
        Map<Long, List<List<Object>>> manuOrgPCBatchMap = new HashMap<>(16);

        // 勾选生产组织时，按组织分批发起任务
        if (CadEmptyUtils.isEmpty(manuOrgs)) {
            // 未勾选生产组织，所有核算对象按批次发起任务
            manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjectList));
        } else {
            // Each cost object is grouped by the manuorg stored on its own record, so the map keys
            // are the orgs found on the cost objects.
            QFilter filter = new QFilter("id", "in", costObjectList);
            DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject",
                    "id,manuorg", filter.toArray(), null);
            for (Row row : ds) {
                manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t -> new ArrayList<>())
                        .add(row.getLong("id"));
            }
            // Closes the DataSet once iteration is done, releasing it before the long polling
            // phase.
            ds.close();
            // As in CalcAction's serial mode: orgs without a cost object of the run get their unabsorbed fees from
            // DealUnAbsorbCalcAction.
            Set<Long> unAbsorbManuOrgs = new HashSet<>(manuOrgs);
            // Example: orgs {A,B,C} are chosen and cost objects exist only under A and B. C is
            // left over and handed to the context. When every chosen org has a cost object, the
            // context is not touched.
            unAbsorbManuOrgs.removeAll(manuOrgCostObjectsMap.keySet());
            if (!unAbsorbManuOrgs.isEmpty()) {
                costCalcContext.setUnAbsorbManuorgs(unAbsorbManuOrgs);
            }
        }

        //计算批次
        float totalbatch = 0;
        // totalbatch counts every plain and process batch across all orgs. The per-batch share of
        // progress below is derived from it.
        boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(costCalcContext.getInputArgs().getCostAccountId());
        for (Map.Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
            List<Long> pbCbIds = entry.getValue();
            List<Long> processCbIds = null;
            if (enableProcessCost) {
                // These are the org's process cost objects; the rest of its ids become plain ones.
                // Without process costing, processCbIds stays null and every id is plain.
                Set<Long> cbIds = ProcessCalcDataInputFactory.getPcCostobjectIds(pbCbIds);
                processCbIds = new ArrayList<>(cbIds);
                // 工序核算对象之外的为普通核算对象
                Set<Long> cbSet = new HashSet<>(entry.getValue());
                cbSet.removeAll(cbIds);
                pbCbIds = new ArrayList<>(cbSet);
            }
            // An org can end up with only plain batches, only process batches, or both. A kind
            // with no ids gets no map entry, so an org with neither kind is skipped by both
            // dispatch loops.
            if (!pbCbIds.isEmpty()) {
                // Each sublist becomes one job, and the log below reports batchsize as the size of
                // each batch.
                List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(pbCbIds), batchsize);
                totalbatch += splitLists.size();
                manuOrgBatchMap.put(entry.getKey(), splitLists);
            }
            if (!CadEmptyUtils.isEmpty(processCbIds)) {
                List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(processCbIds), batchsize);
                totalbatch += splitLists.size();
                manuOrgPCBatchMap.put(entry.getKey(), splitLists);
            }
        }

        int batchIndex = 1;
        Set<String> taskIds = new HashSet<>(16);
        // The calendar is captured before any dispatch, so every job of this run has a runtime
        // after the cutoff. Because Calendar is lenient by default, hour 0 minus 1 rolls to 23:00
        // of the previous day.
        Calendar calendar = Calendar.getInstance();
        //失败任务时间段判断，当前时间-1小时，忽略历史的失败任务
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        // With no batches at all, this keeps the division below from producing infinity.
        if (totalbatch == 0) {
            totalbatch = 1;
        }
        // The 89 points between 10 and 99 are spread over all batches. For example, 4 batches get
        // 22.25 points each.
        float batchunit = (99 - 10) / totalbatch;
        // Slot 0 carries the leftover fraction and slot 1 holds the per-batch share. Both loops
        // share this array, so fractions carry across orgs and across batch kinds.
        Float[] batchParamArr = new Float[]{0F, batchunit};
        for (Map.Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {
            List<List<Object>> splitLists = entry.getValue();
            // 每一批的任务
            int costobjctSize = manuOrgCostObjectsMap.get(entry.getKey()).size();
            // inputArgs is one shared object. Its manuOrgId must be set before sendTask serializes
            // params, because serialization fixes this org into each job's JSON.
            costCalcContext.getInputArgs().setManuOrgId(entry.getKey());
            logger.info(String.format("分批计算：开始，生产组织-%s,共%s张成本核算对象，分成%s批，每批%s张",
                    entry.getKey(), costobjctSize, splitLists.size(), batchsize));

            // Restarts for each org and, like currBatchSeq, starts at 1.
            batchIndex = 1;
            for (int i = 0; i < splitLists.size(); i++) {
                List<Object> singleCostObjectList = splitLists.get(i);
                StringBuilder coIdstr = new StringBuilder();
                for (Object costObjectId : singleCostObjectList) {
                    coIdstr.append(costObjectId).append(",");
                }
                logger.info("this-task-is: " + taskName + " total task currBatchDm:" + coIdstr);
                CalcTaskActionParam params = new CalcTaskActionParam();
                params.setInputArgs(costCalcContext.getInputArgs());
                params.setCostObjectIdList(singleCostObjectList);
                params.setTaskType(costCalcContext.getTaskType());
                // currBatchSeq and batchIndex both run from 1 to n within an org, so they hold the
                // same value.
                params.setCurrBatchSeq(i + 1);
                params.setBatchCount(splitLists.size());
                // Each batch consumes one share. With 4 batches the values are 22, 22, 22 and 23.
                params.setBatchProcess(getCurrBatchProcess(batchParamArr));

                //普通成本计算
                params.setProcessCost(false);
                //同一个生产组织同时存在工序与非工序批次时只处理一次
                params.setNeedDealNpGen(!manuOrgPCBatchMap.containsKey(entry.getKey()));
                // The returned job id is collected for the polling loop. A batch whose dispatch
                // throws aborts the whole method, even if earlier jobs were already sent.
                taskIds.add(sendTask(taskName, params, splitLists.size(), batchIndex++));
            }
        }

        for (Map.Entry<Long, List<List<Object>>> entry : manuOrgPCBatchMap.entrySet()) {
            List<List<Object>> splitLists = entry.getValue();
            // 每一批的任务
            int costobjctSize = manuOrgCostObjectsMap.get(entry.getKey()).size();
            // This overwrites the org set by the plain loop and, as there, must be set before
            // sendTask serializes params.
            costCalcContext.getInputArgs().setManuOrgId(entry.getKey());
            logger.info(String.format("工序分批计算：开始，生产组织-%s,共%s张成本核算对象，分成%s批，每批%s张",
                    entry.getKey(), costobjctSize, splitLists.size(), batchsize));

            // Numbering restarts for process batches, so an org with both kinds has two series
            // that each start at 1.
            batchIndex = 1;
            for (int i = 0; i < splitLists.size(); i++) {
                List<Object> singleCostObjectList = splitLists.get(i);
                StringBuilder coIdstr = new StringBuilder();
                for (Object costObjectId : singleCostObjectList) {
                    coIdstr.append(costObjectId).append(",");
                }
                logger.info("this-task-is: " + pcTaskName + " total task currBatchDm:" + coIdstr);
                CalcTaskActionParam params = new CalcTaskActionParam();
                params.setInputArgs(costCalcContext.getInputArgs());
                params.setCostObjectIdList(singleCostObjectList);
                params.setTaskType(costCalcContext.getTaskType());
                params.setCurrBatchSeq(i + 1);
                params.setBatchCount(splitLists.size());
                params.setBatchProcess(getCurrBatchProcess(batchParamArr));

                //工序计算
                params.setProcessCost(true);
                // Process batches take the org's other non-process cost objects, also when the org
                // has plain batches, which don't.
                params.setNeedDealNpGen(true);
                taskIds.add(sendTask(pcTaskName, params, splitLists.size(), batchIndex++));
            }
        }

        logger.info("partitionTask  taskName={}, taskIds size={}, taskId={}", taskName, taskIds.size(), taskIds);

        // The loop exits only when every job id has a finished status, or through the exception
        // below. An interrupted sleep is logged and polling continues.
        while (true) { // 轮询查任务是否完成、成功
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection completedTasks = QueryServiceHelper.query("sch_task",
                    "id", completedFilter.toArray());
            // executedNum also counts failed, timed-out, aborted and skipped jobs, so progress can
            // reach 100 before the failure check throws.
            int executedNum = completedTasks.size();
            int totalNum = taskIds.size();
            // A null status is passed, so only the counts and the progress increment change the
            // overall record.
            updateTaskRecord(costCalcResultManager, null, executedNum,
                    totalNum);
            updateTaskRecordDetail(costCalcContext, costCalcResultManager, "4",
                    executedNum, totalNum);
            // 定时保存计算进度和各环节计算结果。每轮询一次，保存一次。（5秒一次）
            updateAndSaveCalcReport(costCalcContext, costCalcResultManager);

            // All jobs have finished; only now does the code decide between success and failure.
            if (executedNum == totalNum) {
                // 筛选失败任务
                QFilter failTaskFilter = new QFilter("id", "in", taskIds);
                // Any job not COMPLETED whose runtime is no earlier than one hour before the run
                // started fails the whole calculation.
                failTaskFilter.and("status", "!=", "COMPLETED");
                failTaskFilter.and("runtime", ">=", calendar.getTime());
                DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",
                        failTaskFilter.toArray());
                if (!CadEmptyUtils.isEmpty(failTasks)) {
                    throw new KDBizException(taskName + "task，" + "PartitionTaskService.execute failed。");
                }
                // 计算成功，填补交互流程时间
                upateTaskRecordDetailSubTime(costCalcContext, costCalcResultManager,
                        System.currentTimeMillis() - taskStartTime);
                // 更新子步骤进度
                updateTaskRecordDetail(costCalcContext, costCalcResultManager, "4",
                        executedNum, totalNum);
                break;
            }

            // 结束此轮询
            try {
                // Five seconds is also the interval at which the calc report is saved.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }

    }

    /**
     * Saves the recorder's calc report on every poll and passes along the run's check way.
     */
    private void updateAndSaveCalcReport(CostCalcContext costCalcContext,
                                         CostCalcResultManager costCalcResultManager) {
        int checkWay = costCalcContext.getInputArgs().getCheckWay();
        // 定时保存计算进度和各环节计算结果
        costCalcResultManager.getTaskRecorder().updateAndSaveCalcReport(checkWay);
    }

    /**
     * Moves the overall task record forward by the increment only. A zero or negative increment
     * leaves the record unchanged, so stored progress never goes backward.
     */
    private void updateTaskRecord(CostCalcResultManager costCalcResultManager, String status,
                                  int executedNum, int totalNum) {
        // 获取当前获取的进度, 减去之前进度，获取增量
        int increProgress = getIncrementProgess(costCalcResultManager, executedNum, totalNum);
        if (increProgress <= 0) {
            return;
        }
        costCalcResultManager.getTaskRecorder().upateTaskRecord(increProgress, status, executedNum,
                totalNum, costCalcResultManager.getCheckResultId());
    }

    /**
     * Divides executed by total, rounds half-up to two decimals, multiplies by 100 and subtracts
     * the stored progress. Example: 2 of 3 jobs gives 0.67, so 67; with 40 stored it returns 27.
     * It returns 0 when either count is zero.
     */
    private int getIncrementProgess(CostCalcResultManager costCalcResultManager, int executedNum,
                                    int totalNUm) {
        if (executedNum > 0 && totalNUm > 0) {
            int progress = costCalcResultManager.getTaskRecorder().getTaskRecord().getProgress();
            BigDecimal executed = new BigDecimal(Integer.toString(executedNum));
            BigDecimal total = new BigDecimal(Integer.toString(totalNUm));
            return executed.divide(total, 2, BigDecimal.ROUND_HALF_UP)
                    .multiply(new BigDecimal(Integer.toString(100))).intValue() - progress;
        }
        return 0;
    }

    /**
     * Writes the same status and counts to each sub-step of the run. That is the clear-results
     * step plus five finish steps, or plus six period-end steps.
     */
    private void updateTaskRecordDetail(CostCalcContext costCalcContext,
                                        CostCalcResultManager costCalcResultManager, String status, int currentCount, int totalCount) {
        costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, status, currentCount, totalCount);
        if (costCalcContext.isFinishCalc()) {
            // 完工
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKABSORBEDFEE, status, currentCount, totalCount);
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKGETBEGINFEE, status, currentCount, totalCount);
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALFINISHFEE, status, currentCount, totalCount);
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALCALCRESULT, status, currentCount, totalCount);
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, status, currentCount, totalCount);
        } else {
            // 期末
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATALLOC_TASKID, status,
                    currentCount, totalCount);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATCALC_TASKID, status,
                    currentCount, totalCount);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGCALC_TASKID, status,
                    currentCount, totalCount);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGALLOC_TASKID, status,
                    currentCount, totalCount);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(
                    TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, status, currentCount, totalCount);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(
                    TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, status, currentCount, totalCount);
        }
    }

    /**
     * Spreads the measured wall time evenly over the sub-steps, rounding up: 6 steps for finish
     * and 7 for period-end. Example: 10000 ms over 7 steps gives 1429 ms each.
     */
    private void upateTaskRecordDetailSubTime(CostCalcContext costCalcContext,
                                              CostCalcResultManager costCalcResultManager, long cosTime) {
        if (costCalcContext.isFinishCalc()) {
            // 完工
            long averageCostTime = (long) Math.ceil(cosTime * 1.0 / 6);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKCLEARCALCRES, averageCostTime);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKABSORBEDFEE,
                    averageCostTime);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKGETBEGINFEE,
                    averageCostTime);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKTOTALFINISHFEE,
                    averageCostTime);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    FinshCalcCheck.CALCTASKTOTALCALCRESULT, averageCostTime);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    FinshCalcCheck.CALCTASKGENCOSTCONFIRM, averageCostTime);
        } else {
            // 期末
            long averageCostTime = (long) Math.ceil(cosTime * 1.0 / 7);
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKCLEARCALCRES, averageCostTime);
            // 材料分配
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_MATALLOC_TASKID, averageCostTime);
            // 材料计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_MATCALC_TASKID, averageCostTime);
            // 人工制费计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_MFGCALC_TASKID, averageCostTime);
            // 人工制费分配
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_MFGALLOC_TASKID, averageCostTime);
            // 成本中心结转
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, averageCostTime);
            // 成本差异结转
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(
                    TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, averageCostTime);
        }
    }

    /**
     * Adds the carried fraction to the per-batch share, returns the integer part and stores the
     * new fraction back in slot 0. With a share of 22.25: 22.25 gives 22 (keep .25), 22.5 gives 22
     * (keep .5), 22.75 gives 22 (keep .75), and 23.0 gives 23. The four sum to 89.
     */
    private static int getCurrBatchProcess(Float[] batchParamArr) {
        //上一批剩余的小数进度+每一批占的进度=当前批次的进度,小数部分留给下一批,防止小数的丢失
        float process = batchParamArr[0];
        process += batchParamArr[1];
        //取整
        int currP = (int) process;
        process -= currP;
        batchParamArr[0] = process;
        return currP;
    }

    /**
     * 发起一个分批计算任务，返回任务ID
     */
    private String sendTask(String taskName, CalcTaskActionParam params, int totalBatch, int currbatch) {
        // batchInfo and the serialized params are the job's only inputs, and CalcTaskAction reads
        // param back from this map.
        Map<String, Object> jobParams = new HashMap<>();
        // The first of three batches shows as 1/3.
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        try {
            // Serializing here captures the shared inputArgs as they stand at dispatch time. A
            // serialization failure surfaces as KDBizException carrying only its message.
            jobParams.put("param", JSONUtils.toString(params));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // 查看是否设置了实时队列执行任务
        boolean jobTypeRealTime = CadBgParamUtils.getCadParamForInt("jobTypeRealTime", 0) == 1;

        // 任务类型
        JobType jobType = JobType.BIZ;
        // The background parameter jobTypeRealTime set to 1 sends the job to the real-time queue;
        // any other value, including the default 0, keeps BIZ.
        if (jobTypeRealTime) {
            jobType = JobType.REALTIME;
        }

        // 生成时间戳
        long timestamp = System.currentTimeMillis();

        // 业务任务
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String OpName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "CalcPartitionTaskAction_2",
                "macc-sca-mservice");
        // The job name combines the task label, trace id and timestamp, the batch position and the
        // user name. For example, the second of five batches shows 2/5.
        OpName = MessageFormat.format(OpName, taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
                currbatch + "/" + totalBatch, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setJobType(jobType);
        job.setParams(jobParams);
        job.setAppId("sca");
        // The job runs CalcTaskAction by class name, under the current user and language.
        job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.CalcTaskAction");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        // The returned job id is what the polling loop matches against sch_task ids.
        return JobClient.dispatch(job);
    }
}
