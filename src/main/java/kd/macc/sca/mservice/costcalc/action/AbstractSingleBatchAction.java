/*
 * Base class for batch-mode calculation steps: getContext and getResultManager are redirected to
 * the per-batch context and per-batch result manager, so both batch setters must be called before
 * any step uses them. upateTaskRecordProcess hands out the batch's share of task progress step by
 * step and records it. upateTaskRecordDetail records the status of one task-configuration detail.
 * saveHeader inserts result headers with one batched SQL statement.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * <h3>批处理模式计算程序计算处理器辅助类</h3>
 * <b>批处理模式下，计算程序中所有处理器共享的数据应放入此类，供计算处理器使用</b>
 * 
 * @see ISingleBatchAction
 *        
 */
abstract class AbstractSingleBatchAction extends AbstractCalcAction implements ISingleBatchAction {

  private SingleBatchContext singleBatchContext;

  private SingleBatchResultManager singleBatchResultManager;

  /**
   * The 17 placeholders match, in order, the 17 values that saveHeader builds for each header.
   */
  private static final String SQL_SAVE_HEADER = "insert into t_sca_calcresult(fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,"
      + "fmodifytime,fcreatetime,forgid,fcostaccountid,fcostobjectid,fcurrencyid,fbizdate,fcostcenterid,fperiodid,fbizstatus) "
      + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * 获取批处理计算过程中公共的参数
   */
  public CostCalcContext getContext() {
    // This overrides the parent getter, so a context set through setContext is ignored in batch
    // mode.
    return this.getSingleBatchContext().getContext();
  }

  /**
   * 获取总的计算结果，可以计算过程中将批处理计算结果，转换后放入总的计算结果中
   */
  public CostCalcResultManager getResultManager() {
    return this.getSingleBatchResultManager().getResultManager();
  }

  public SingleBatchContext getSingleBatchContext() {
    return this.singleBatchContext;
  }

  public void setSingleBatchContext(SingleBatchContext singleBatchContext) {
    this.singleBatchContext = singleBatchContext;
  }

  public SingleBatchResultManager getSingleBatchResultManager() {
    return this.singleBatchResultManager;
  }

  public void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager) {
    this.singleBatchResultManager = singleBatchResultManager;
  }

  
  /**
   * 计算过程中，处理批处理模式的子批次，计算进度
   * @param detailTaskConfigId
   */
  protected void upateTaskRecordProcess(long detailTaskConfigId,String status) {
    int batchProcess = this.singleBatchContext.getBatchProcess();
    // Once the used progress has reached the batch's share, the method returns early, so no
    // further progress or report is recorded for the batch.
    if (this.singleBatchContext.getUseProcess() >= this.singleBatchContext.getBatchProcess()) {
      return;
    }
    int currProcess=0;
    // 计算每批次可用的进度 完工计算按6个步骤、月末计算按7个步骤分配
    if (this.getContext().isFinishCalc()) {// 完工计算
      // Integer division gives each finish-calculation step an equal unit; for example, a share of
      // 50 gives 8 per step. The final confirm step takes the remainder, 50 minus the 40 used
      // after five steps, which is 10, so the whole share is used.
      int uintprocess = batchProcess / 6;
      if (detailTaskConfigId == FinshCalcCheck.CALCTASKGENCOSTCONFIRM.longValue()) {// 完成最后一步时，将剩余批次进度百分比都加上
        
        currProcess=batchProcess - this.singleBatchContext.getUseProcess();
      } else {
        currProcess=uintprocess;
      }
    } else {// 月末计算
      // Month-end calculation uses the same approach with 7 steps, and the cost-center step
      // receives the remainder.
      int uintprocess = batchProcess / 7;
      if (detailTaskConfigId == TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID.longValue()) {// 完成最后一步时，将剩余批次进度百分比都加上
        
        currProcess= batchProcess - this.singleBatchContext.getUseProcess();
      } else {
        currProcess=uintprocess;
      }
    }
    this.singleBatchContext.setUseProcess(singleBatchContext.getUseProcess()+currProcess);
    // A negative amount of progress is passed as 0, and status "2" is passed as null; the used
    // total was already increased before this call.
    getResultManager().getTaskRecorder().upateTaskRecord(currProcess > 0 ? currProcess : 0, "2".equals(status)?null:status, this.getContext().getCurrentBatch(),
        this.getContext().getTotalBatch(), this.getResultManager().getCheckResultId());
    //每批次计算完成后生成阶段性报告
    if(currProcess > 0) {
      int checkWay= this.getContext().getInputArgs().getCheckWay();
      getResultManager().getTaskRecorder().updateAndSaveCalcReport(checkWay);
    }
  }

  protected void upateTaskRecordDetail(long taskConfigDetailId, String status) {
    getResultManager().getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status,  this.getContext().getCurrentBatch(),
        this.getContext().getTotalBatch());
  }

  /**
   * 保存计算结果表头
   * @param saveCalcResultHeaders 保存当前步骤执行的计算结果，非整个批处理数据的计算结果
   * 
   */
  protected void saveHeader(List<CalcResultHeader> saveCalcResultHeaders)   {
    // A null or empty list returns without touching the database.
    if (CadEmptyUtils.isEmpty(saveCalcResultHeaders)) {
      return;
    }
    Object[] params;
    List<Object[]> paramList = new ArrayList<>(saveCalcResultHeaders.size());
    for (CalcResultHeader header : saveCalcResultHeaders) {
      // Headers without an id get a newly generated one before insertion, and the id is written
      // back to the header object.
      if (CadEmptyUtils.isEmpty(Long.valueOf(header.getId()))) {
        header.setId(ID.genLongId());
      }
      params = new Object[] { header.getId(), header.getBillNo(), header.getBillStatus(), header.getCreator(), header.getModifier(), header.getAuditor(),
          header.getAuditDate(), header.getModifyTime(), header.getCreateTime(), header.getOrg(), header.getCostAccount(), header.getCostObject(),
          header.getCurrency(), header.getBizDate(), header.getCostCenter(), header.getPeriod(), header.getBizStatus() };
      paramList.add(params);
    }
    
    // The insert runs in a separate transaction opened by TX.requiresNew and scoped to this try
    // block, using the cal database route.
    try (TXHandle ts = TX.requiresNew()) {
      DB.executeBatch(DBRoute.of("cal"), SQL_SAVE_HEADER, paramList);
    }
  }


}
