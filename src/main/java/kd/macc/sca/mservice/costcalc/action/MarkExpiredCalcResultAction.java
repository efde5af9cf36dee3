/*
 * Queries the ids of the batch's current calc results of the period with the common calc result
 * filter, then expires them in one batch update. When the run is not concurrent, the task detail
 * is set to "2" before the work and "4" after it, and progress is advanced. The static expire
 * method is also called by DeleteNotinCalcRangeResultAction.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;

/**
 * 清除计算结果: the current results of this period of the batch's cost objects are expired (org
 * 999999), so the calculation that follows replaces them.
 */
class MarkExpiredCalcResultAction extends AbstractSingleBatchAction {

    /**
     * Only the org column changes; the rows themselves stay in the table.
     */
    private static final String SQL_EXPIRE = "update t_sca_calcresult set forgid = ? where fid = ?";

    @Override
    public Long getDetailTaskConfigId() {
        return FinshCalcCheck.CALCTASKCLEARCALCRES;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(getContext().getInputArgs(),
                getSingleBatchContext().getCostObjectIds(), true, true, true);
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("doExecute"), "sca_calcresult", "id",
                filter.toArray(), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        expire(ids);
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }

    /** Expires the results: their org becomes 999999, so no query of an org finds them any more. */
    static void expire(Collection<Long> resultIds) {
        // Empty input runs no SQL.
        if (resultIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(resultIds.size());
        for (Long id : resultIds) {
            // One parameter pair per id, matching the two placeholders in order: org first, then
            // id.
            params.add(new SqlParameter[] {new SqlParameter("org", java.sql.Types.BIGINT, 999999L),
                new SqlParameter("id", java.sql.Types.BIGINT, id)});
        }
        // Runs in a new transaction, separate from any transaction of the caller.
        try (TXHandle ts = TX.requiresNew()) {
            DB.executeBatch(DBRoute.of("cal"), SQL_EXPIRE, params);
        }
    }
}
