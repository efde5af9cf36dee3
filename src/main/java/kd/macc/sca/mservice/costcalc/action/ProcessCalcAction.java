/*
 * Runs one batch of process-level standard cost calculation for a set of main cost objects, either
 * as a period-end run or as a finish calculation, chosen by the context flag. calcStartInit must
 * run first: it fills inputArgs, isFinishCalc and processCalcParam, which every later step reads.
 * doExecute then inserts result headers and builds one AlgoX job that merges fee absorption and
 * adjustment, material allocation, previous results and standard product costs into per-process
 * rows. That job runs the in-calculation and per-object functions and is committed. Afterwards it
 * writes quantity-only rows for cost objects with no detail, then saves completion differences in
 * a period-end run or builds cost confirmation bills in a finish run, and marks the task record
 * entries.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcReportExpEntryRow;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ProcessStructInfo;
import kd.macc.sca.common.costcalc.TaskRecordEntryRow;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffGenFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffMapFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcFactAmtColFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcFactTailDiffFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcHelper;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcInCalcFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcKeycolDealFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcMatFeeDealFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcMfgfeeDealFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcPbResultSaveFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcRepDealFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcRepTotalMapFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcSaveFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessMatchProcessFunction;
import kd.macc.sca.mservice.costcalc.function.ScaCalcDataSetLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 工序成本计算
 * */
public class ProcessCalcAction extends AbstractSingleBatchAction {
	private static final Log logger = LogFactory.getLog(ProcessCalcAction.class);
    /**
     * Key of a detailed result row. The merged data is grouped on these fields so that each
     * combination of main cost object, cost center, process entry, element, material dimensions
     * and key column ends up as one row.
     */
    private static final String[] GROUP_FIELD = new String[]{"maincostobject", "datatype","costobject", "costcenter","processentryid","difftype","element", "subelement", "resource","costlevel","calcbasis","material","auxpty","matversion","keycolid"};
    /**
     * GROUP_FIELD without costcenter and processentryid. Grouping on it rolls all process rows of
     * one cost object dimension into a single process-independent summary row.
     */
    private static final String[] PBGROUP_FIELD = new String[]{"maincostobject", "datatype","costobject","difftype","element", "subelement", "resource","costlevel","calcbasis","material","auxpty","matversion","keycolid"};
    /**
     * Key used to sum stock differences before they are matched against completion output bills.
     */
    private static final String[] DIFFGROUP_FIELD = new String[]{"maincostobject", "costobject", "costcenter","processentryid","difftype","element", "subelement"};
    /**
     * Thirty placeholders. genNoDetailResult builds its parameter arrays in exactly this column
     * order, so the two must change together.
     */
    private static final String INSERT_PBCALCRESULTSQL = "insert into t_sca_calcresultentry(fid,fentryid,fcaltype,fdatatype,fdifftype,fcostobjectid,fproducttype,felementid,fsubelementid,fresourceid,fcostlevel,fcalcbasis,fmaterialid,fauxpty,fmatversionid,fkeycolid,fpdstartqty,fpdstartamount,fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,fdiffqty,fdiff,ftotalqty,ftotalamount,fstdqty,fstdamount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Schema of the leading key columns in rows built by the deal functions. It follows
     * GROUP_FIELD but adds matprecision before keycolid, and that column is carried through the
     * groupings with max.
     */
    private static final Field[] groupFields = new Field[]{new Field("maincostobject", DataType.LongType), new Field("datatype", DataType.StringType),new Field("costobject", DataType.LongType), new Field("costcenter", DataType.LongType),new Field("processentryid", DataType.LongType),new Field("difftype", DataType.StringType),
            new Field("element", DataType.LongType), new Field("subelement", DataType.LongType), new Field("resource", DataType.LongType),new Field("costlevel", DataType.StringType),new Field("calcbasis", DataType.StringType),new Field("material", DataType.LongType),new Field("auxpty", DataType.LongType),new Field("matversion", DataType.LongType),new Field("matprecision", DataType.IntegerType),new Field("keycolid", DataType.LongType)};
    /**
     * Completion, stock, end-standard and total-completion quantity and amount pairs. Rows that
     * lack them get zeros in this order before the union, so the zero array must keep the same
     * length and order.
     */
    private static final Field[] factFields = new Field[]{new Field("comqty", DataType.BigDecimalType), new Field("comamt", DataType.BigDecimalType),new Field("stockqty", DataType.BigDecimalType), new Field("stockamt", DataType.BigDecimalType),new Field("endstdqty", DataType.BigDecimalType), new Field("endstdamt", DataType.BigDecimalType),new Field("totalcomqty", DataType.BigDecimalType), new Field("totalcomamt", DataType.BigDecimalType)};
    /**
     * Current-period quantity and amount, the measure columns of the manufacturing fee and
     * material allocation rows.
     */
    private static final Field[] currFields = new Field[]{new Field("currqty", DataType.BigDecimalType), new Field("curramt", DataType.BigDecimalType)};
    /**
     * Opening quantity and amount. Like sumFields below, these are added as zeros to fee and
     * material rows so that every source shares one schema.
     */
    private static final Field[] startFields = new Field[]{new Field("startqty", DataType.BigDecimalType), new Field("startamt", DataType.BigDecimalType)};
    private static final Field[] sumFields = new Field[]{new Field("sumqty", DataType.BigDecimalType), new Field("sumamt", DataType.BigDecimalType)};
    /**
     * Computed columns (carry, end, diff and stock diff), added as zeros just before the
     * in-calculation reduce, which receives their names through getFieldsArr.
     */
    private static final Field[] calcFields = new Field[]{new Field("carryqty", DataType.BigDecimalType), new Field("carryamt", DataType.BigDecimalType), new Field("endqty", DataType.BigDecimalType), new Field("endamt", DataType.BigDecimalType), new Field("diffqty", DataType.BigDecimalType), new Field("diffamt", DataType.BigDecimalType), new Field("stockdiffqty", DataType.BigDecimalType), new Field("stockdiffamt", DataType.BigDecimalType)};
    /**
     * Total and standard quantity and amount of the summary rows. They are zero for the current
     * rows and get their values from the previous summary results merged in by the union.
     */
    private static final Field[] totalFields = new Field[]{new Field("totalqty", DataType.BigDecimalType), new Field("totalamount", DataType.BigDecimalType), new Field("stdqty", DataType.BigDecimalType), new Field("stdamount", DataType.BigDecimalType)};
    /**
     * Task record entries set to status "2" at the start and "4" at the end of a finish
     * calculation, but only when the context is not concurrent.
     */
    private static  Long[] finishTaskEntrys = new Long[]{FinshCalcCheck.CALCTASKABSORBEDFEE,FinshCalcCheck.CALCTASKGETBEGINFEE,FinshCalcCheck.CALCTASKTOTALFINISHFEE,FinshCalcCheck.CALCTASKTOTALCALCRESULT,FinshCalcCheck.CALCTASKGENCOSTCONFIRM};
    /**
     * Same as finishTaskEntrys, but used when the run is not a finish calculation.
     */
    private static Long[] endTaskEntrys = new Long[]{TaskHelper.PDENDENTRY_MATALLOC_TASKID,TaskHelper.PDENDENTRY_MATCALC_TASKID,TaskHelper.PDENDENTRY_MFGCALC_TASKID,TaskHelper.PDENDENTRY_MFGALLOC_TASKID,TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID};
    /**
     * Set by calcStartInit. Null until then, so no other method may run before it.
     */
    private CostCalcArgs inputArgs;
    private boolean isFinishCalc = false;
    /**
     * Parameter object passed to the data factory and to nearly every AlgoX function. It carries
     * org, period, precision, task ids and the debug cost object.
     */
    private ProcessInCalcParam processCalcParam = null;

    public ProcessCalcAction() {
    }
    /**
     * Picks the task config by the finish flag. calcStartInit makes the same choice when it looks
     * up the task entry whose ids go into processCalcParam.
     */
    @Override
    public Long getDetailTaskConfigId() {
    	if(getContext().isFinishCalc()){
    		return FinshCalcCheck.CALCTASKTOTALFINISHFEE;
    	}else{
    		return TaskHelper.PDENDENTRY_MFGCALC_TASKID;
    	}
      
    }
    @Override
    protected void doExecute() {
    	logger.info("工序成本计算：开始，第 {} / {}批，共 {} 张", new Object[]{getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()});
        // Must come first, because inputArgs and processCalcParam are read by every step below.
        this.calcStartInit();
        List<Object> costobjectIds = new ArrayList(this.getSingleBatchContext().getCostObjectIds());
        // Process structure per cost object id. This map is shared by almost every AlgoX function
        // below and by the debug print.
        Map<Long, List<ProcessStructInfo>> cbProcessinfo = ProcessCalcDataInputFactory.getProcessInfoMapAddQty(processCalcParam,costobjectIds);
        // Output parameter. processInfoPeriodDeal adds product group ids to it. If it stays empty,
        // the grade group lookup in the difference branch is skipped.
        Set<Long> productgroupIds = new HashSet(10);
        ProcessCalcDataInputFactory.processInfoPeriodDeal(cbProcessinfo,this.getSingleBatchContext().getObjectInfosMap(),processCalcParam,productgroupIds);
        // Only a period-end run publishes the process structure into the batch context.
        if(!this.isFinishCalc) {
            this.getSingleBatchContext().setCbProcessinfo(cbProcessinfo);
        }
        printProcessInfo(cbProcessinfo);
        // Cost object id to {matcostinfoid, keycolid}. The standard cost ids are read from its
        // first element and the whole map is passed to the representative deal function.
        Map<Long, Long[]> costobjectCostIdMap = this.getCostobjectMatStdPriceInfo();

        // Headers are written before the job runs, so the result ids in cbCalcresultIdMap already
        // exist as rows when the save functions and genNoDetailResult use them.
        this.generateCalcresult();
        // Every DataSetX below only describes the job. Nothing is computed until session.commit,
        // and outputs are read back from the same session afterwards.
        JobSession session = AlgoX.createSession("ProcessCalcAction");
        DataSetX feeAbsourbDsX = session.fromInput(ProcessCalcDataInputFactory.getFeeAbsourbDs(this.inputArgs,costobjectIds));
        DataSetX feeAdjustDsX = session.fromInput(ProcessCalcDataInputFactory.getFeeAdjustDs(this.inputArgs,costobjectIds));
        // Adjustments are unioned before the flatMap, so both sources are turned into groupFields
        // plus currFields rows by the same manufacturing fee function.
        feeAbsourbDsX = feeAbsourbDsX.union(feeAdjustDsX);
        feeAbsourbDsX = this.logDataSetX(feeAbsourbDsX,"feeAbsourbDsX");
        feeAbsourbDsX= feeAbsourbDsX.flatMap(new ProcessCalcMfgfeeDealFunction(ProcessCalcHelper.unionFields(groupFields, currFields),cbProcessinfo,this.getContext().getMatSubElement()));
        DataSetX matallocDsX = ProcessCalcDataInputFactory.getMatAllocDs(session,this.inputArgs,costobjectIds);
        // Allocation rows are grouped per entryid. Each group is reduced to groupFields plus
        // currFields rows, with amounts at the currency amount scale.
        matallocDsX = matallocDsX.groupBy(new String[]{"entryid"}).reduceGroup(new ProcessCalcMatFeeDealFunction(ProcessCalcHelper.unionFields(groupFields, currFields),this.getContext().getMatSubElement(),cbProcessinfo,this.getContext().getCurrencyAmtScale()));
        matallocDsX = this.logDataSetX(matallocDsX,"matallocDsX");
        DataSetX lastResultDsX = session.fromInput(ProcessCalcDataInputFactory.getLastCalcresult(this.inputArgs,costobjectIds));
        // May be null. The previous process-independent results are unioned only when an input
        // exists.
        OrmInput lastPbToPcResultOrm = ProcessCalcDataInputFactory.getLastPbToPcCalcresult(this.inputArgs,costobjectIds);
        if(lastPbToPcResultOrm!=null)
        {
        	DataSetX lastPbToPcResultDsx = session.fromInput(lastPbToPcResultOrm);
        	lastResultDsX = lastResultDsX.union(lastPbToPcResultDsx);
        }        
        // Previous results are grouped per main cost object, cost center and process entry, and
        // matched against the current process structure.
        lastResultDsX = lastResultDsX.groupBy(new String[]{"maincostobject","costcenter","processentryid"}).reduceGroup(new ProcessMatchProcessFunction(cbProcessinfo));
        DataSetX pbLastResutDsx = session.fromInput(ProcessCalcDataInputFactory.getLastPbCalcresult(this.inputArgs,costobjectIds));
        DataSetX pbCalckeycolLastResutDsx = session.fromInput(ProcessCalcDataInputFactory.getLastCalcKeycol(this.inputArgs,costobjectIds));
        DataSetX pbCalckeycolCurMatDsx = session.fromInput(ProcessCalcDataInputFactory.getCurMatCalcKeycol(this.inputArgs,costobjectIds));
        // Key-column quantities of the current material and of the previous result are merged.
        // They are summed per calckeycol, then each material key (without calckeycol) is reduced
        // to one row whose keycoljson is joined onto the summary rows later.
        pbCalckeycolCurMatDsx = pbCalckeycolCurMatDsx.union(pbCalckeycolLastResutDsx);
        pbCalckeycolCurMatDsx = pbCalckeycolCurMatDsx.groupBy(new String[]{"maincostobject","subelement","material","auxpty","keycolid","calckeycol"}).sum("subcurrqty");
        pbCalckeycolCurMatDsx = pbCalckeycolCurMatDsx.groupBy(new String[]{"maincostobject","subelement","material","auxpty","keycolid"}).reduceGroup(new ProcessCalcKeycolDealFunction());
        
        Set<Long> productCostIds = new HashSet(10);
        // Only the matcostinfoid, element 0 of each array, is needed to load the standard sub-item
        // data.
        for(Map.Entry<Long,Long[]> entry : costobjectCostIdMap.entrySet()){
        	productCostIds.add(entry.getValue()[0]);
        }
        DataSet productCostDs = ProcessCalcDataInputFactory.getMatSubItemStdDataSet(productCostIds,new String[]{"2","3","4"});
        DataSetX productCostDsX = session.fromInput(new DataSetInput(productCostDs));
        productCostDsX = this.logDataSetX(productCostDsX,"productCostDsX-1");
        // Standard sub-item rows are grouped per eid and expanded into groupFields plus factFields
        // rows. The function receives the process structure, the cost id map, and the allocation
        // standard and equivalent maps of the batch.
        productCostDsX = productCostDsX.groupBy(new String[]{"eid"}).reduceGroup(new ProcessCalcRepDealFunction(ProcessCalcHelper.unionFields(groupFields, factFields),cbProcessinfo,costobjectCostIdMap,this.getContext().getMatSubElement(),this.processCalcParam,this.getSingleBatchContext().getProAllocStdMap(),this.getSingleBatchContext().getEquivalentMap()));
        productCostDsX = this.logDataSetX(productCostDsX,"productCostDsX-2");
        // Finished actual amounts per sub-element for both main and side cost objects, reduced per
        // cost object into a factamt column.
        DataSetX finishSubelementDsx = session.fromInput(new DataSetInput(ProcessCalcDataInputFactory.getFactSubelementAmt(this.inputArgs,this.getSingleBatchContext().getMainSideCostObjectIds())));
        finishSubelementDsx =  finishSubelementDsx.groupBy(new String[]{"costobject"}).reduceGroup(new ProcessCalcFactAmtColFunction(cbProcessinfo));
        finishSubelementDsx = this.logDataSetX(finishSubelementDsx,"finishSubelementDsx");
        // Collapses the expanded rows to one per GROUP_FIELD key before the join, so each key
        // meets at most one factamt match.
        productCostDsX = productCostDsX.groupBy(GROUP_FIELD).sum("comqty").sum("comamt").sum("stockqty").sum("stockamt").sum("endstdqty").sum("endstdamt").sum("totalcomqty").sum("totalcomamt").max("matprecision");
        // Left join keeps every product cost row. factamt is null where no row matches on cost
        // object, data type, process entry and sub-element.
        productCostDsX = productCostDsX.leftJoin(finishSubelementDsx).on("costobject", "costobject")
        		.on("datatype", "datatype")
        		.on("processentryid","processentryid")
        		.on("subelement", "subelement")
        		.select(productCostDsX.getRowMeta().getFieldNames(),new String[]{"factamt"});
        // Tail difference against the actual amount is handled per cost object and process entry.
        productCostDsX = productCostDsX.groupBy(new String[]{"costobject","processentryid"}).reduceGroup(new ProcessCalcFactTailDiffFunction(this.processCalcParam));
        productCostDsX = this.logDataSetX(productCostDsX,"productCostDsX");
        DataSetX totalFactDsx = productCostDsX.map(new ProcessCalcRepTotalMapFunction());
        // Total rows produced by the map are appended beside the detail rows, not in place of
        // them.
        productCostDsX = productCostDsX.union(totalFactDsx);

        DataSetX resultDataSetX = feeAbsourbDsX;
        resultDataSetX = resultDataSetX.union(matallocDsX);
        // Fee and material rows lack the fact, start and sum columns. Twelve zeros (8 + 2 + 2) are
        // added in that order so their schema can be merged with the product cost and previous
        // result rows.
        resultDataSetX = resultDataSetX.addFields(ProcessCalcHelper.unionFields(factFields,startFields,sumFields),new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, productCostDsX);
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, lastResultDsX);
        // After the merge, each GROUP_FIELD key has a single row whose measures are the sums over
        // all sources. For example, a fee row with curramt 50 and a previous row with startamt 20
        // on the same key become one row with curramt 50 and startamt 20.
        resultDataSetX = resultDataSetX.groupBy(GROUP_FIELD).sum("startqty").sum("startamt").sum("sumqty").sum("sumamt").sum("currqty").sum("curramt").sum("totalcomqty").sum("totalcomamt").sum("comqty").sum("comamt").sum("stockqty").sum("stockamt").sum("endstdqty").sum("endstdamt").max("matprecision");
        resultDataSetX = this.logDataSetX(resultDataSetX,"resultDataSetX");
        resultDataSetX = resultDataSetX.addFields(calcFields, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // Allocation weights between main and joint cost objects, built from the object info map
        // of the batch.
        Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap = ProcessCalcHelper.getMainJoinAllocWeight(this.getSingleBatchContext().getObjectInfosMap());
        // Each main cost object is calculated in one group, so its joint objects, all processes
        // and all elements are seen together. The field name array must match the columns added
        // above.
        resultDataSetX = resultDataSetX.groupBy(new String[]{"maincostobject"}).reduceGroup(new ProcessCalcInCalcFunction(cbProcessinfo,
                GROUP_FIELD, ProcessCalcHelper.getFieldsArr(factFields, currFields, startFields, sumFields, calcFields),
                cbMainJoinWeightMap, this.getSingleBatchContext().getProAllocStdMap(), this.getSingleBatchContext().getEquivalentMap(), processCalcParam));
        resultDataSetX = this.logDataSetX(resultDataSetX,"resultDataSetX-ProcessCalcInCalcFunction");
        // Process-independent summary. Only the summed measures carry over, so carry, diff,
        // completion and sum columns do not reach the summary rows.
        DataSetX pbResultDataSetX = resultDataSetX.groupBy(PBGROUP_FIELD).sum("startqty").sum("startamt").sum("currqty").sum("curramt").sum("stockqty").sum("stockamt").sum("endstdqty").sum("endstdamt").sum("endqty").sum("endamt").sum("stockdiffqty").sum("stockdiffamt");
        pbResultDataSetX = pbResultDataSetX.addFields(totalFields,new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // The zero totals added above give the current rows the same columns as the previous
        // summary results, so both can be summed on PBGROUP_FIELD below.
        pbResultDataSetX = DataSetXHelper.unionIfRowDiff(pbResultDataSetX,pbLastResutDsx);
        pbResultDataSetX = pbResultDataSetX.groupBy(PBGROUP_FIELD).sum("startqty").sum("startamt").sum("currqty").sum("curramt").sum("stockqty").sum("stockamt").sum("endstdqty").sum("endstdamt").sum("endqty").sum("endamt").sum("stockdiffqty").sum("stockdiffamt").sum("totalqty").sum("totalamount").sum("stdqty").sum("stdamount");

        // Built only in a period-end run. In a finish run it stays null and no difference output
        // is registered.
        DataSetX factDiffDataSetX = null;
        if(!this.isFinishCalc){
        	  Set<String> gradeFields= null;
        	  Map<Long,String> groupFieldMap =null;
        	  Map<String,BigDecimal> groupWeightMap=null;
              // Without product groups, gradeFields, groupFieldMap and groupWeightMap stay null
              // and are passed on as null.
              if(!productgroupIds.isEmpty()){
            	  groupFieldMap = new HashMap(10);
            	  groupWeightMap = new HashMap(10);
            	  gradeFields = ProcessCalcDataInputFactory.getGradeGroupFields(productgroupIds,groupFieldMap,groupWeightMap);
              }
              // Only rows with datatype '2' and a non-zero stock difference take part, with
              // stockdiffamt and stockamt summed per DIFFGROUP_FIELD key.
              factDiffDataSetX = resultDataSetX.filter("datatype='2' and stockdiffamt<>0").groupBy(DIFFGROUP_FIELD).sum("stockdiffamt","stockamt");
              factDiffDataSetX = this.logDataSetX(factDiffDataSetX,"factDiffDataSetX");
              DataSetX factDataSetX = session.fromInput(new DataSetInput(ProcessCalcDataInputFactory.getFactnedoutBillDs(this.processCalcParam,this.getSingleBatchContext().getMainJoinCostObjectIds(),gradeFields)));
              // Full join keeps differences without a matching output bill and bills without a
              // difference. The match is on cost object to factcostobject and process entry to
              // factpcentryid.
              factDiffDataSetX = factDiffDataSetX.fullJoin(factDataSetX).on("costobject","factcostobject").on("processentryid","factpcentryid").select(factDiffDataSetX.getRowMeta().getFieldNames(),factDataSetX.getRowMeta().getFieldNames());
              factDiffDataSetX = factDiffDataSetX.map(new ProcessCalcDiffMapFunction());
              // Difference rows are generated per cost object, with "stockamt" passed as the
              // column name the function uses, along with the grade group maps.
              factDiffDataSetX = factDiffDataSetX.groupBy(new String[]{"costobject"}).reduceGroup(new ProcessCalcDiffGenFunction(cbProcessinfo,this.processCalcParam,"stockamt",groupFieldMap,groupWeightMap));
              factDiffDataSetX = this.logDataSetX(factDiffDataSetX,"factDiffDataSetX-2");
        }
        
        // The per-object function gets the result id map, so each main cost object's rows go under
        // its header inserted by generateCalcresult.
        resultDataSetX = resultDataSetX.groupBy(new String[]{"maincostobject"})
        		.reduceGroup(new ProcessCalcSaveFunction(cbProcessinfo,this.getSingleBatchContext().getCbCalcresultIdMap(),this.processCalcParam));

        // Main cost objects that have at least one summary row. This set is read back after the
        // commit to find objects that got no detail.
        DataSetX costobjectDsx = pbResultDataSetX.distinct(new String[]{"maincostobject"});

        // Left join adds keycoljson from the key-column rows; it is null where a summary row has
        // no key-column match.
        pbResultDataSetX = pbResultDataSetX.leftJoin(pbCalckeycolCurMatDsx).on("maincostobject", "maincostobject")
                .on("subelement", "subelement")
                .on("material", "material")
                .on("auxpty", "auxpty")
                .on("keycolid", "keycolid")
                .select(pbResultDataSetX.getRowMeta().getFieldNames(), new String[]{"keycoljson"});

        pbResultDataSetX = pbResultDataSetX.groupBy(new String[]{"maincostobject"}).reduceGroup(
                new ProcessCalcPbResultSaveFunction(this.getSingleBatchContext().getObjectInfosMap(),
                this.getSingleBatchContext().getCbCalcresultIdMap(), this.processCalcParam));
        DataSetOutput costobjectrsSet = new DataSetOutput(costobjectDsx.getRowMeta());
        // Both reduce pipelines are sent to IgnoreOutput. Their rows are discarded, and they run
        // only for the work done inside their functions.
        resultDataSetX.output(new IgnoreOutput());
        pbResultDataSetX.output(new IgnoreOutput());
        costobjectDsx.output(costobjectrsSet);
        DataSetOutput factdiffresultSet=null;
        // factDiffDataSetX is always set when the run is not a finish calculation, so this branch
        // depends only on the finish flag.
        if(!this.isFinishCalc && factDiffDataSetX!=null){
        	factdiffresultSet = new DataSetOutput(factDiffDataSetX.getRowMeta());
        	factDiffDataSetX.output(factdiffresultSet);
        }
        try {
            long start = System.currentTimeMillis();
            // Runs the whole job graph with a 120-minute limit. On failure the error is logged and
            // rethrown, so no rows are filled in, no confirmation or difference bills are saved,
            // and the task entries are not set to "4".
            session.commit(120, TimeUnit.MINUTES); // Algo执行并指定超时时间
          logger.info("标准成本计算-工序成本计算耗时：{}", System.currentTimeMillis() - start);
          }catch(Exception e){
        	  logger.error("标准成本计算-工序成本计算出错：", e);
        	  throw e;
          }
        DataSet costobjectDs = session.readDataSet(costobjectrsSet.getId());
        Set<Long> cbHasDetailIds = ScaCalcHelper.getLongIdSetFromDs(costobjectDs, "maincostobject", false);
        // Cost objects of the batch that are missing from this set get quantity-only rows.
        this.genNoDetailResult(cbHasDetailIds);
        // factdiffresultSet is non-null only in a period-end run. The else branch therefore runs
        // exactly for a finish calculation.
        if(!this.isFinishCalc && factdiffresultSet!=null){
        	//将差异分析生成差异处理单
        	CalcDiffSaveHelper.saveFinishDiff(processCalcParam,this.getSingleBatchContext().getMainJoinCostObjectIds(),
        			this.inputArgs.getCurrencyId(),session.readDataSet(factdiffresultSet.getId()));
        }else{
        	this.createConfim();
        }
       // Reached only when every step above succeeded.
       this.calcEndDeal();
    }

    /**
     * Writes one summary row with caltype "5" and datatype "99" for each object info of a main
     * cost object that produced no detail. Quantities come from the object info and all amounts
     * are zero. Example: batch objects A, B and C with detail only for A give rows for B and C.
     */
    private void genNoDetailResult(Set<Long> cbHasDetailIds) {
        // Copies the key set, so removeAll does not change the batch context map.
        final Set<Long> currObjectIds = new HashSet(this.getSingleBatchContext().getObjectInfosMap().keySet());
        currObjectIds.removeAll(cbHasDetailIds);
        if(currObjectIds.isEmpty()) {
            return;
        }
        List<Object[]> paramList = new ArrayList(10);
        for(Long cbId : currObjectIds) {
            Long resultId = this.getSingleBatchContext().getCbCalcresultIdMap().get(cbId);
            Map<Long, CalcResultObjectInfo> cbInfoMap = this.getSingleBatchContext().getObjectInfosMap().get(cbId);
            // Objects without a result id or without info are skipped, since the row would have no
            // header to reference.
            if(cbInfoMap!=null && !CadEmptyUtils.isEmpty(resultId)) {
                for (Map.Entry<Long, CalcResultObjectInfo> entry : cbInfoMap.entrySet()) {
                    CalcResultObjectInfo cbinfo = entry.getValue();
                    // Values follow INSERT_PBCALCRESULTSQL column order. The zeros and empty
                    // strings fill the element, sub-element, resource, cost level, calc basis,
                    // material, aux property, version and key column columns.
                    paramList.add(new Object[]{
                            resultId,
                            ID.genLongId(),	//entryid
                            "5",	//caltype
                            "99",	//datatype
                            "",	//difftype
                            Long.valueOf(entry.getValue().getCostObjectId()),	//costobject
                            entry.getValue().getProductType(),	//producttype
                            0L,	//element
                            0L,
                            0L,
                            "",
                            "",
                            0L,
                            0L,
                            0L,
                            0L,
                            cbinfo.getStartQty(),
                            BigDecimal.ZERO,
                            cbinfo.getPlanQty(),
                            BigDecimal.ZERO,
                            cbinfo.getFinishQty(),
                            BigDecimal.ZERO,
                            cbinfo.getEndQty(this.isFinishCalc),
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            cbinfo.getTotalQty(), BigDecimal.ZERO,
                            cbinfo.getStdQty(),BigDecimal.ZERO
                    });
                }
            }
        }
        // Called even when every object was skipped, so it receives an empty list in that case.
        ProcessCalcHelper.executeBatch(INSERT_PBCALCRESULTSQL,paramList,this.processCalcParam.getOrgId(),this.processCalcParam.getPeriodId());

    }

    /**
     * Builds or updates one cost confirmation bill per main cost object that has its own info.
     * Totals come from the calc result, and an exception row is added to the calc report when the
     * difference rate is outside the configured bounds. Bills are saved first and then confirmed.
     */
    private void createConfim() {
        final Map<Long, DynamicObject> existCostConFirmObjs = this.loadExistCostConfirm();
        final CalcReportHeader rpt = getResultManager().getCalcReport();
        List<CalcReportExpEntryRow> rptExpEntryRows = new ArrayList(10);
        List<DynamicObject> costConfirBills = new ArrayList(10);
        Set<Long> confirmIds = new HashSet(10);
        Map<Long,BigDecimal[]> cbResultMap = ProcessCalcDataInputFactory.getCalcresultTotalAmt(this.inputArgs,this.getSingleBatchContext().getCbCalcresultIdMap().values());
        for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> entry : this.getSingleBatchContext().getObjectInfosMap().entrySet()) {
            DynamicObject costConfirmBill;
            // The inner map must hold the main object itself. Entries holding only other objects
            // get no bill.
            CalcResultObjectInfo objinfo = entry.getValue().get(entry.getKey());
            if(objinfo == null) {
                continue;
            }
            // An existing bill for the same cost object and period is reused. Otherwise a new bill
            // gets a global id, so a rerun updates rather than duplicates.
            costConfirmBill = existCostConFirmObjs.get(entry.getKey());
            if (costConfirmBill == null) {
                costConfirmBill = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
                costConfirmBill.set("id", DBServiceHelper.genGlobalLongId());
            }
            Long confirmId = (Long) costConfirmBill.getPkValue();
            costConfirmBill.set("org", this.inputArgs.getOrgId());
            costConfirmBill.set("costaccount", this.inputArgs.getCostAccountId());
            costConfirmBill.set("costcenter", objinfo.getCostCenterId());
            costConfirmBill.set("period", this.inputArgs.getPeriodId());
            costConfirmBill.set("costobject", entry.getKey());
            costConfirmBill.set("material", objinfo.getMaterialId());
            costConfirmBill.set("bomversion", objinfo.getMatversion());
            costConfirmBill.set("auxpty", objinfo.getAuxpty());
            costConfirmBill.set("currency", this.inputArgs.getCurrencyId());
            BigDecimal[] cbTotalAmtArr = cbResultMap.get(entry.getKey());  // 0 实际成本  1 标准成本
            BigDecimal diffRate = BigDecimal.ZERO;
            BigDecimal totalamount = (cbTotalAmtArr!=null)?cbTotalAmtArr[0]:BigDecimal.ZERO;
            BigDecimal totalstdamount = (cbTotalAmtArr!=null)?cbTotalAmtArr[1]:BigDecimal.ZERO;
            // A missing total array gives zero actual and zero standard amounts, and so a zero
            // difference.
            BigDecimal diffAmount = totalamount.subtract(totalstdamount);
            // Scale 4, rounding half up. The rate stays zero when standard cost is
            // zero. For example, actual 110 and standard 100 give diff 10 and rate 0.1000.
            if(diffAmount!=null && totalstdamount!=null && BigDecimal.ZERO.compareTo(totalstdamount)!=0){
                diffRate = diffAmount.divide(totalstdamount,4,RoundingMode.HALF_UP);
            }
            costConfirmBill.set("absorbamount",totalamount);
            costConfirmBill.set("stdamount",totalstdamount);
            costConfirmBill.set("diff", diffAmount);
            costConfirmBill.set("diffrate",diffRate);
            costConfirmBill.set("bizstatus","A");
            costConfirmBill.set("srcbill", this.getSingleBatchContext().getCbCalcresultIdMap().get(entry.getKey()));
            costConfirBills.add(costConfirmBill);
            // Both bounds are inclusive. With bounds -0.05 and 0.05, a rate of 0.1000 is outside
            // and adds an exception row, while 0.0500 does not.
            if (diffRate.compareTo(this.inputArgs.getMinDiffRate()) < 0 || diffRate.compareTo(this.inputArgs.getMaxDiffRate()) > 0) {
                CalcReportExpEntryRow expEntryRow = rpt.addNewExpEntryRow();
                expEntryRow.setCostObject(entry.getKey());
                expEntryRow.setActualCost(totalamount);
                expEntryRow.setStandardCost(totalstdamount);
                expEntryRow.setDifferentMoney(diffAmount);
                expEntryRow.setDifferentRatio(diffRate);
                rptExpEntryRows.add(expEntryRow);
            }
            confirmIds.add(confirmId);
        }
        // Bills must be saved before op_confirm, which works on the stored ids.
        SaveServiceHelper.save(costConfirBills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(CalcReportExpEntryRow.getDataEntityType(), rptExpEntryRows.toArray());
        // The operation is skipped when no bill was built, for example when no entry had its own
        // info.
        if (!confirmIds.isEmpty()) {
            OperationServiceHelper.executeOperate("op_confirm", "sca_costconfirm", confirmIds.toArray(), OperateOption.create());
        }
    }

    /**
     * Loads the confirmation bills of this period for the batch cost objects, keyed by cost object
     * id. If two bills share a cost object, the one loaded later replaces the earlier one.
     */
    private Map<Long, DynamicObject> loadExistCostConfirm() {
        Map<Long, DynamicObject> costConFirmMap = new HashMap(10);
        List<QFilter> qfList = new ArrayList(10);
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        filterBuilder.warpQFilter4Period(qfList, "org", true, this.inputArgs);
        filterBuilder.wrapQFilter4CostObjects(qfList, "costobject", this.getSingleBatchContext().getCostObjectIds());
        List<Object> costConfirmIds = QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", qfList.toArray(new QFilter[0]), null, -1);
        DynamicObject[] costConfirmLoads = BusinessDataServiceHelper.load(costConfirmIds.toArray(), MetadataServiceHelper.getDataEntityType("sca_costconfirm"));
        for (DynamicObject costConfirmLoad : costConfirmLoads) {
            costConFirmMap.put(costConfirmLoad.getLong("costobject.id"), costConfirmLoad);
        }
        return costConFirmMap;
    }

    /**
     * Copies the context arguments into fields and into a new ProcessInCalcParam, locates the task
     * entry, and sets the start status on the task entries.
     */
    private void calcStartInit() {
        this.inputArgs = getContext().getInputArgs();
        this.isFinishCalc = getContext().isFinishCalc();
        Long manuOrgId = this.getSingleBatchContext().getContext().getInputArgs().getManuOrgId();
        this.processCalcParam = new ProcessInCalcParam();
        this.processCalcParam.setAmtPricision(this.getContext().getCurrencyAmtScale());
        this.processCalcParam.setCostaccountId(this.inputArgs.getCostAccountId());
        this.processCalcParam.setFinishCalc(this.isFinishCalc);
        this.processCalcParam.setManuorgId(manuOrgId);
        this.processCalcParam.setPeriodId(this.inputArgs.getPeriodId());
        this.processCalcParam.setOrgId(this.inputArgs.getOrgId());
        this.processCalcParam.setPrePeriodId(this.inputArgs.getPrePeriodId());
        this.processCalcParam.setStartDate(this.inputArgs.getStartDate());
        this.processCalcParam.setEndDate(this.inputArgs.getEndDate());
        Long taskConfigId = 0L;
        // Same choice as getDetailTaskConfigId. The entry found here gives the task ids used for
        // debug logging.
        if(getContext().isFinishCalc()) {
        	taskConfigId = FinshCalcCheck.CALCTASKTOTALFINISHFEE;
        }else{
        	taskConfigId = TaskHelper.PDENDENTRY_MFGCALC_TASKID;
        }
        TaskRecordEntryRow entryRow = this.getResultManager().getTaskRecorder().getTaskRecord().getEntryRows().get(taskConfigId);
        this.processCalcParam.setTaskRecordId(getResultManager().getTaskRecorder().getTaskRecord().getId());
        // 0 when the task record has no entry for this config.
        this.processCalcParam.setTaskEntryId(entryRow!=null?entryRow.getEntryId():0L);
        // The debug cost object applies only when the debug column is "pccostobject".
        // Long.parseLong throws for a value that is not a number.
        this.processCalcParam.setDebugCostobjectId("pccostobject".equals(this.inputArgs.getDebugColName())?Long.parseLong(this.inputArgs.getDebugColVal()):0L);
        // A concurrent run leaves the task entry statuses untouched, both here and in calcEndDeal.
        if (!getContext().getIsConcurrency()) {
        	Long[] taskEntryIds = endTaskEntrys;
        	if(this.isFinishCalc){
        		taskEntryIds = finishTaskEntrys;
        	}
            for(Long taskEntryConfigId:taskEntryIds){
                upateTaskRecordDetail(taskEntryConfigId, "2");
            }
        }
    }

    /**
     * Sets the same task entries that calcStartInit set to "2" to status "4".
     */
    private void calcEndDeal() {
        if (!getContext().getIsConcurrency()) {
        	Long[] taskEntryIds = endTaskEntrys;
        	if(this.isFinishCalc){
        		taskEntryIds = finishTaskEntrys;
        	}
            for(Long taskEntryConfigId:taskEntryIds){
                upateTaskRecordDetail(taskEntryConfigId, "4");
            }
        }
    }

    /**
     * Inserts one calc result header per cost object, using the ids already reserved in
     * cbCalcresultIdMap. Bill number, creator and timestamps are set here, bizdate is the period
     * end date, and both statuses are "A".
     */
    private void generateCalcresult() {
        String sql = "insert into t_sca_calcresult(fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,fmodifytime,fcreatetime,forgid,fcostaccountid,fcostobjectid,fcurrencyid,fbizdate,fcostcenterid,fperiodid,fbizstatus) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> paramList = new ArrayList(10);
        Map<Long, Long> cbCalcresultIdMap = this.getSingleBatchContext().getCbCalcresultIdMap();
        Long userId = RequestContext.get().getCurrUserId();
        Date curDate = new Date();
        Map<Long,Map<Long, CalcResultObjectInfo>> objectInfoMap = this.getSingleBatchContext().getObjectInfosMap();
        // One header per cost object that has a preassigned result id and its own object info, as
        // for the cost confirmation bills. The cost center comes from the main object's own info.
        for(Map.Entry<Long, Long> entry : cbCalcresultIdMap.entrySet()){
            Map<Long,CalcResultObjectInfo> objectInfo = objectInfoMap.get(entry.getKey());
            if(objectInfo==null || objectInfo.get(entry.getKey())==null){
                continue;
            }
            // Values follow the 17 columns of the insert in order. The bill number is a newly
            // generated string id.
            paramList.add(new Object[]{entry.getValue(),ID.genStringId(),"A",userId,userId,userId,curDate,curDate,curDate,inputArgs.getOrgId(),inputArgs.getCostAccountId(),entry.getKey(),inputArgs.getCurrencyId(),inputArgs.getEndDate(),objectInfo.get(entry.getKey()).getCostCenterId(),inputArgs.getPeriodId(),"A"});
        }
        // Runs in its own new transaction, so the headers are committed on their own, apart from
        // any transaction around this call.
        try (TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(DBRoute.of("cal"), sql, paramList);
        }
    }

    /**
     * Looks up the standard material cost of each cost object. It builds a dimension key from
     * material, aux property, configured code, track number, project, WBS, lot and period end
     * date; dimensions named in noupdatecostfields become 0. Each distinct key is requested once
     * from getMatCost, and its first result is shared by every cost object with that key.
     */
    private Map<Long,Long[]> getCostobjectMatStdPriceInfo() {
        Map<Long,Map<Long, CalcResultObjectInfo>> objectInfoMap = this.getSingleBatchContext().getObjectInfosMap();
        // Ids of all object infos, main and others, so each cost object gets its own price entry.
        Set<Long> costobjectIds = new HashSet<>();
        for(Map.Entry<Long,Map<Long,CalcResultObjectInfo>> entry : objectInfoMap.entrySet()){
            for(CalcResultObjectInfo info : entry.getValue().values()){
                costobjectIds.add(info.getCostObjectId());
            }
        }
        QFilter cbFilter = new QFilter("id","in",costobjectIds);
        DataSet cbResult = QueryServiceHelper.queryDataSet("ProcessCalcAction-costobject", "cad_costobject",
                "id,material,bomversion,auxpty,configuredcode,tracknumber,projectnumber,lot,wbs,noupdatecostfields",
                cbFilter.toArray(), null);
        // Stays 0 unless multi-factory is enabled. Then the inventory org linked to the
        // manufacturing org is used.
        long stOrgId = 0L;
        if (getSingleBatchContext().getContext().getInputArgs().isEnableMulFactory()) {
            stOrgId = OrgHelper.getInvOrgIdByProduce(getSingleBatchContext().getContext().getInputArgs().getManuOrgId());
        }
        List<Map<String, Object>> matPriceInfos = new ArrayList<>();
        Map<String,List<Long>> costobjectKeyMap = new HashMap<>();
        for(Row row : cbResult) {
            Map<String, Object> params = new HashMap(16);
            params.put("invorg", stOrgId);
            String noupdatecostfields = row.getString("noupdatecostfields");
            // Example key: material 1001, aux property 0, configured code, track number, project
            // and WBS all 0, and lot L1 give "1001@0@0@0@0@0@L1@" followed by the end date as
            // yyyy-MM-dd HH:mm:ss.
            StringBuilder calcDimenStr = new StringBuilder();
            calcDimenStr.append(row.getString("material"));
            params.put("material", row.getLong("material"));
            calcDimenStr.append("@");
            calcDimenStr.append(row.getString("auxpty"));
            params.put("assist",row.getLong("auxpty"));
            calcDimenStr.append("@");
            Long configuredcodeId = getDimenStrField(row,"configuredcode","configuredcode",noupdatecostfields);
            calcDimenStr.append(configuredcodeId);
            params.put("configuredcode",configuredcodeId);
            calcDimenStr.append("@");
            Long tracknumberId = getDimenStrField(row,"tracknumber","tracknumber",noupdatecostfields);
            calcDimenStr.append(tracknumberId);
            params.put("tracknumber",tracknumberId);
            calcDimenStr.append("@");
            Long projectId = getDimenStrField(row,"projectnumber","project",noupdatecostfields);
            calcDimenStr.append(projectId);
            params.put("project",projectId);
            calcDimenStr.append("@");
            Long wbsId = getDimenStrField(row,"wbs","wbs",noupdatecostfields);
            calcDimenStr.append(wbsId);
            params.put("wbs",wbsId);
            calcDimenStr.append("@");
            calcDimenStr.append(row.getString("lot"));
            params.put("lot",row.getString("lot"));
            calcDimenStr.append("@");
            calcDimenStr.append(DateUtils.formatDate(this.getSingleBatchContext().getContext().getInputArgs().getEndDate(),"yyyy-MM-dd HH:mm:ss"));
            params.put("date",this.getSingleBatchContext().getContext().getInputArgs().getEndDate());
            params.put("uniqueID", calcDimenStr.toString());
            String uniqueID = calcDimenStr.toString();
            // Only the first cost object with a given key adds a request. Later ones are just
            // recorded under that key.
            if(!costobjectKeyMap.containsKey(uniqueID)) {
                matPriceInfos.add(params);
            }
            costobjectKeyMap.computeIfAbsent(uniqueID, t->new ArrayList<>()).add(row.getLong("id"));
        }
        Map<String, List<Map<String, Object>>> matCostMap = ImportServiceHelper.getMatCost(matPriceInfos, this.getSingleBatchContext().getContext().getInputArgs().getOrgId(),
                this.getSingleBatchContext().getContext().getInputArgs().getCostAccountId(), "4");
        Map<Long,Long[]> costobjectCostIdMap = new HashMap<>(10);
        for(Map.Entry<String,List<Long>> entry : costobjectKeyMap.entrySet()) {
            List<Map<String,Object>> stdPriceItems = matCostMap.get(entry.getKey());
            // Cost objects whose key got no price are left out of the map.
            if(CadEmptyUtils.isEmpty(stdPriceItems)) {
                continue;
            }
            for(Long cbId : entry.getValue()) {
                // Only the first returned item is used.
                costobjectCostIdMap.put(cbId, new Long[]{(Long)stdPriceItems.get(0).get("matcostinfoid"),(Long)stdPriceItems.get(0).get("keycolid")});
            }
        }
        // Background parameter, "0" by default. When it is "1", cost ids from audited completion
        // output bills booked in the period replace the standard-price ids.
        if("1".equals(CadBgParamUtils.getCadBgParamForString("pcGetFactPrice","0"))) {
            QFilter qFilter = new QFilter("bookdate", "<=", inputArgs.getEndDate());
            qFilter.and("bookdate",">=",inputArgs.getStartDate());
            qFilter.and("billstatus","=","C");
            qFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(inputArgs.getOrgId(),inputArgs.getCostAccountId(),"cad_factnedoutputbill",inputArgs.isExtMarkup(),inputArgs.getGroupAccountType()));
            DataSet ds = InFilterHelper.queryDataSetIn("cad_factnedoutputbill", "entryentity.costobject costObjectId,entrycost.entrykeycolid keycolid,entrycost.matcostid matcostid,bookdate", qFilter, "entryentity.costobject", new ArrayList<>(costobjectIds));
            // Sorted by newest bookdate first. putIfAbsent then keeps the latest bill entry for
            // each cost object.
            ds = ds.orderBy(new String[]{"bookdate desc"});
            Map<Long,Long[]> factMatPriceMap = new HashMap<>(10);
            for (Row row : ds) {
                factMatPriceMap.putIfAbsent(row.getLong("costObjectId"), new Long[]{row.getLong("matcostid"), row.getLong("keycolid")});
            }
            // Overrides the standard entries and also adds cost objects that had no standard
            // price.
            for(Map.Entry<Long,Long[]> entry : factMatPriceMap.entrySet()) {
                costobjectCostIdMap.put(entry.getKey(), entry.getValue());
            }
        }
        return costobjectCostIdMap;
    }

    //维度字段
    private static Long getDimenStrField(Row costObjectRow,String field,String setNullField,String noupdatecostfields){
        if(noupdatecostfields.contains("\""+setNullField+"\"")){
            return 0L;
        }else{
            return costObjectRow.getLong(field);
        }
    }

    /**
     * Debug logging hook that returns the data set unchanged unless a debug column and value are
     * set. For costobject or maincostobject, the value must be one of the batch's main and joint
     * cost object ids, otherwise logging is skipped. Long.parseLong throws for a non-numeric
     * value.
     */
    private DataSetX logDataSetX(DataSetX dsx,String message){
        if(StringUtils.isEmpty(this.inputArgs.getDebugColName())||StringUtils.isEmpty(this.inputArgs.getDebugColVal())) {
            return dsx;
        }
        if("costobject".equals(this.inputArgs.getDebugColName())||"maincostobject".equals(this.inputArgs.getDebugColName())){
            Long val = Long.parseLong(this.inputArgs.getDebugColVal());
            if(!this.getSingleBatchContext().getMainJoinCostObjectIds().contains(val)) {
                return dsx;
            }
        }
        return ScaCalcDataSetLogUtils.logDataSetX(dsx, this.inputArgs.getDebugColName(), this.inputArgs.getDebugColVal(), this.processCalcParam.getTaskRecordId(), this.processCalcParam.getTaskEntryId(), message);
    }
    /**
     * Logs the process structure of the debug cost object to the task detail. It does nothing
     * unless the debug column is costobject or maincostobject and that object is in the map.
     */
    private void printProcessInfo(Map<Long,List<ProcessStructInfo>> cbProcessinfo){
        if(StringUtils.isEmpty(this.inputArgs.getDebugColName())||StringUtils.isEmpty(this.inputArgs.getDebugColVal())) {
            return;
        }
        if("costobject".equals(this.inputArgs.getDebugColName())||"maincostobject".equals(this.inputArgs.getDebugColName())){
            Long val = Long.parseLong(this.inputArgs.getDebugColVal());
            if(cbProcessinfo.containsKey(val)){
                StringBuilder sb = new StringBuilder();
                sb.append("processInfo\n");
                sb.append(cbProcessinfo.get(val));
                sb.append("\n");
                ScaCalcDataSetLogUtils.dealInfoMsg(this.processCalcParam.getTaskRecordId(),
                        this.processCalcParam.getTaskEntryId(),
                        sb.toString());
            }
        }
    }
}
