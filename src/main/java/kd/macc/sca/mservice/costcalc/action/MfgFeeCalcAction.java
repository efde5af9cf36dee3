/*
 * Turns the batch's audited, own-profit-center resource absorptions into current fee rows of each
 * cost object's result. It then runs the absorption adjustment action on the same batch context
 * and result manager, so the adjustments land in the same headers after these rows exist. Progress
 * is recorded only when the run is not concurrent.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

/**
 * 制造费用计算: the audited resource absorptions (sca_resourceabsorb, own profit center) of the batch's
 * cost objects become this period's fee input, difftype "2", cost level "2": one row per resource,
 * element and sub-element in the composite (datatype "1") and collection-object (datatype "3") views
 * and one per sub-element in the itemised view (datatype "2"). The absorption adjustments are added
 * by AbsorbAjustCalcAction on the same batch.
 */
class MfgFeeCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MfgFeeCalcAction.class);

    @Override
    public Long getDetailTaskConfigId() {
        // A finish calculation reports under the finish-check absorbed-fee task id, otherwise the
        // period-end manufacturing-fee task id.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKABSORBEDFEE : TaskHelper.PDENDENTRY_MFGCALC_TASKID;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        List<QFilter> filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("isotherprofitcenter", "=", "0"));
        filters.add(new QFilter("billstatus", "=", "C"));
        String select = "costobject,resource,entryentity.element element,entryentity.subelement subelement,"
                + "entryentity.qty qty,entryentity.amount amount";
        // Rows are shared across the whole query by MatFinalGroupKey (cost object, view, element,
        // sub-element, resource), so repeated absorptions accumulate on one row.
        Map<MatFinalGroupKey, CalcResultEntryRow> rows = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("doExecute"), "sca_resourceabsorb", select,
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long costObject = row.getLong("costobject");
                for (String dataType : new String[] {"1", "2", "3"}) {
                    // The itemised view carries no resource, so all resources of a sub-element
                    // merge into one row there. Example: R1 10 and R2 20 give two rows in views 1
                    // and 3 and one row of 30 in view 2.
                    Long resource = "2".equals(dataType) ? null : row.getLong("resource");
                    CalcResultEntryRow entry = rows.computeIfAbsent(new MatFinalGroupKey(costObject, dataType,
                            row.getLong("element"), row.getLong("subelement"), resource), k -> {
                        CalcResultEntryRow r = MatCalcAction.getHeader(this, costObject).addNew();
                        r.setDataType(dataType);
                        r.setElement(row.getLong("element"));
                        r.setSubElement(row.getLong("subelement"));
                        r.setResource(resource);
                        MatCalcAction.setKind(this, r, costObject, "2");
                        return r;
                    });
                    entry.addPdCurrAmount(row.getBigDecimal("amount"));
                    // Quantity is added only to rows that carry a resource, so the itemised row's
                    // quantity is never increased here.
                    if (resource != null) {
                        entry.addPdCurrQty(row.getBigDecimal("qty"));
                    }
                }
            }
        }
        logger.info(String.format("制造费用计算：第%s批，生成%s行", getSingleBatchContext().getCurrBatchSeq(), rows.size()));

        // 吸收成本调整
        AbsorbAjustCalcAction absorbAjustCalcAction = new AbsorbAjustCalcAction();
        absorbAjustCalcAction.setSingleBatchContext(getSingleBatchContext());
        absorbAjustCalcAction.setSingleBatchResultManager(getSingleBatchResultManager());
        absorbAjustCalcAction.execute();

        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            // A finish calculation does not update the process record here.
            if (!getContext().isFinishCalc()) {
                upateTaskRecordProcess(getDetailTaskConfigId(), "2");
            }
        }
    }
}
