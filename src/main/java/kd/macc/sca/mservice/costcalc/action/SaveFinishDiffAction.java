/*
 * Turns a batch's non-zero itemised differences into finish difference bills. doExecute collects
 * every cost object of the batch and, through addDiff, one row per non-zero datatype "2" entry.
 * save wraps these rows in an Algo DataSet shaped by DIFF_META and hands it, with the parameters
 * from calcParam, to CalcDiffSaveHelper. addDiff, save and calcParam are static and
 * package-visible, so other actions can build and save rows the same way.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 保存完工差异: the non-zero differences of the itemised rows (datatype "2") of the batch become finish
 * difference bills (sca_finishdiffbill, one per cost object, an entry per difftype and sub-element);
 * the helper replaces the bills of an earlier run.
 */
class SaveFinishDiffAction extends AbstractSingleBatchAction {

    /**
     * The column order must match the Object[] built in addDiff. Rows from this action always
     * carry 0 for processentryid and sourcebillentry, and null for the fact bill and entry
     * numbers.
     */
    static final RowMeta DIFF_META = new RowMeta(new Field[] {new Field("costobject", DataType.LongType),
        new Field("processentryid", DataType.LongType), new Field("sourcebillentry", DataType.LongType),
        new Field("difftype", DataType.StringType), new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
        new Field("stockamt", DataType.BigDecimalType), new Field("factbillno", DataType.StringType),
        new Field("factentryno", DataType.StringType)});

    @Override
    public Long getDetailTaskConfigId() {
        return TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID;
    }

    @Override
    protected void doExecute() {
        // Unlike SumAction, this action records its task whenever the run is not concurrent,
        // whatever the finish-calc flag is.
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        List<Object[]> diffs = new ArrayList<>();
        List<Long> costObjectIds = new ArrayList<>();
        for (CalcResultHeader header : getSingleBatchResultManager().getCalcResults().values()) {
            // Every cost object is passed on, even one whose rows yield no difference, so the
            // helper also sees the cost objects that end up with no difference rows.
            costObjectIds.add(header.getCostObject());
            for (CalcResultEntryRow row : header.getEntryRows()) {
                if ("2".equals(row.getDataType())) {
                    addDiff(diffs, header.getCostObject(), row.getDiffType(), row.getElement(), row.getSubElement(), row.getDiff());
                }
            }
        }
        // An empty batch does not call the helper at all.
        if (!costObjectIds.isEmpty()) {
            // This action always passes finishCalc false to the parameters.
            save(calcParam(this, false), costObjectIds, getContext().getInputArgs().getCurrencyId(), diffs);
        }
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            // Besides the detail, the task's process is also marked "2" after the bills are saved.
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }

    /** Adds the difference of an itemised row unless it is zero. */
    static void addDiff(List<Object[]> diffs, Long costObject, String diffType, Long element, Long subElement, BigDecimal diff) {
        // A null or zero difference is dropped. For example, 0.00 has signum 0 and is skipped,
        // while -5 is kept as a row.
        if (diff != null && diff.signum() != 0) {
            diffs.add(new Object[] {costObject, 0L, 0L, diffType, MatFinalCalcAction.id(element), MatFinalCalcAction.id(subElement), diff,
                null, null});
        }
    }

    /** Replaces the finish difference bills of the cost objects with bills of the differences. */
    static void save(ProcessInCalcParam param, List<Long> costObjectIds, Long currencyId, List<Object[]> diffs) {
        // An empty diffs list gives an empty DataSet, which is still passed on with the cost
        // object ids.
        DataSet diffDs = Algo.create(SaveFinishDiffAction.class.getName()).createDataSet(diffs.iterator(), DIFF_META);
        CalcDiffSaveHelper.saveFinishDiff(param, costObjectIds, currencyId, diffDs);
    }

    /** The parameters CalcDiffSaveHelper reads, from the run's args. */
    static ProcessInCalcParam calcParam(AbstractSingleBatchAction action, boolean finishCalc) {
        CostCalcArgs args = action.getContext().getInputArgs();
        ProcessInCalcParam param = new ProcessInCalcParam();
        param.setAmtPricision(action.getContext().getCurrencyAmtScale());
        param.setCostaccountId(args.getCostAccountId());
        param.setFinishCalc(finishCalc);
        param.setManuorgId(args.getManuOrgId());
        param.setOrgId(args.getOrgId());
        param.setPeriodId(args.getPeriodId());
        param.setPrePeriodId(args.getPrePeriodId());
        param.setStartDate(args.getStartDate());
        param.setEndDate(args.getEndDate());
        return param;
    }
}
