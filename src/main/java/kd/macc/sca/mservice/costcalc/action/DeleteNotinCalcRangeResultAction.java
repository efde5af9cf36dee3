/*
 * Reads the batch's current calc results of this period as a map from id to cost object and
 * collects the ids still in range. A result is in range when its cost object info shows a non-zero
 * start, plan or finish quantity, or when it has a non-zero amount on a total row (datatype "99")
 * or an unabsorbed row of mfgtype "5". Every other result goes to
 * MarkExpiredCalcResultAction.expire. Progress is recorded only when the run is not concurrent.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 删除不在计算范围内的结果: a result of this period of a batch cost object that has nothing in the period
 * (no start, put-in or completed quantity, no amount on its total row, no unabsorbed fee) is expired.
 * As the last step of a period-end batch it completes the batch's progress.
 */
class DeleteNotinCalcRangeResultAction extends AbstractSingleBatchAction {

    @Override
    public Long getDetailTaskConfigId() {
        return TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
    }

    @Override
    protected void doExecute() {
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(getContext().getInputArgs(),
                getSingleBatchContext().getCostObjectIds(), true, true, true);
        Map<Long, Long> results = new HashMap<>();
        // Holds one entry per result id, mapped to its cost object.
        for (Row row : QueryServiceHelper.queryDataSet(getAlgoKey("doExecute"), "sca_calcresult", "id,costobject",
                filter.toArray(), null)) {
            results.put(row.getLong("id"), row.getLong("costobject"));
        }
        Set<Long> inRange = new HashSet<>();
        Map<Long, CalcResultObjectInfo> infos = MatFinalCalcAction.getObjectInfos(getSingleBatchContext());
        for (Map.Entry<Long, Long> result : results.entrySet()) {
            CalcResultObjectInfo info = infos.get(result.getValue());
            // A result without object info is not kept here; only the amount checks below can keep
            // it.
            if (info != null && (info.getStartQty().signum() != 0 || info.getPlanQty().signum() != 0 || info.getFinishQty().signum() != 0)) {
                inRange.add(result.getKey());
            }
        }
        // The aliases a to d let addWithAmount read both sets of amount fields with one loop.
        addWithAmount(inRange, filter, "entryentity.datatype", "99",
                "entryentity.pdstartamount a,entryentity.pdcurramount b,entryentity.pdcompanount c,entryentity.pdendamount d");
        addWithAmount(inRange, filter, "unabsorbentry.mfgtype", "5",
                "unabsorbentry.mfgpdstartamt a,unabsorbentry.mfgpdcurramt b,unabsorbentry.mfgpdendamt c,unabsorbentry.mfgpddiffamt d");
        // Expired means all results minus those in range. Example: results 1, 2 and 3 with only 2
        // in range expire 1 and 3. An empty set makes expire return at once.
        Set<Long> expired = new HashSet<>(results.keySet());
        expired.removeAll(inRange);
        MarkExpiredCalcResultAction.expire(expired);
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }

    /** Adds the results whose rows of the type have a non-zero amount a, b, c or d. */
    private void addWithAmount(Set<Long> inRange, QFilter filter, String typeField, String type, String amounts) {
        // Both filters are passed together, so only rows of this type from the batch's results are
        // read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("addWithAmount"), "sca_calcresult", "id," + amounts,
                new QFilter[] {filter, new QFilter(typeField, "=", type)}, null)) {
            for (Row row : ds) {
                for (String alias : new String[] {"a", "b", "c", "d"}) {
                    BigDecimal amount = row.getBigDecimal(alias);
                    // A null amount counts as zero. One non-zero amount is enough, and adding the
                    // same id again leaves the set unchanged.
                    if (amount != null && amount.signum() != 0) {
                        inRange.add(row.getLong("id"));
                    }
                }
            }
        }
    }
}
