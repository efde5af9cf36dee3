/*
 * Writes one batch's calc results to the database: the batch's headers are saved first, then every
 * entry row of every header is flattened into one parameter array and inserted in a single batch
 * statement. The headers are read from the batch result manager, which SumAction and the earlier
 * calc actions have filled. For a finish calc that is not concurrent, the task detail is marked
 * "2" before the work and "4" after it.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;

/**
 * 保存计算结果: inserts the batch's result headers and their entry rows. The headers stay in the batch
 * result manager for the steps after this one.
 */
class SaveCalcResultAction extends AbstractSingleBatchAction {

    /**
     * The 31 placeholders follow this column list, and the Object[] built in doExecute must keep
     * the same order. Adding a column means changing both places.
     */
    private static final String SQL_SAVE_ENTRY = "insert into t_sca_calcresultentry(fid,fentryid,fseq,fcaltype,fdatatype,fdifftype,"
            + "fcostobjectid,fproducttype,felementid,fsubelementid,fresourceid,fcostlevel,fcalcbasis,fmaterialid,fauxpty,fmatversionid,"
            + "fkeycolid,fpdstartqty,fpdstartamount,fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,fdiffqty,"
            + "fdiff,ftotalqty,ftotalamount,fstdqty,fstdamount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public Long getDetailTaskConfigId() {
        // A detail task record exists only for finish calcs; any other run returns 0.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKTOTALCALCRESULT : 0L;
    }

    @Override
    protected void doExecute() {
        // Concurrent runs and non-finish runs skip the task-record updates entirely.
        boolean record = !getContext().getIsConcurrency() && getContext().isFinishCalc();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        // The list follows the LinkedHashMap's insertion order, so headers are saved and their
        // entries inserted in the order the headers were created.
        List<CalcResultHeader> headers = new ArrayList<>(getSingleBatchResultManager().getCalcResults().values());
        saveHeader(headers);
        List<Object[]> params = new ArrayList<>();
        for (CalcResultHeader header : headers) {
            for (CalcResultEntryRow row : header.getEntryRows()) {
                params.add(new Object[] {header.getId(), row.getEntryId(), row.getSeq(), row.getCalType(), row.getDataType(),
                    text(row.getDiffType()), row.getCostObject(), row.getProductType(), MatFinalCalcAction.id(row.getElement()),
                    MatFinalCalcAction.id(row.getSubElement()), MatFinalCalcAction.id(row.getResource()), text(row.getCostLevel()),
                    text(row.getCalcbasis()), MatFinalCalcAction.id(row.getMaterial()), MatFinalCalcAction.id(row.getAuxpty()),
                    MatFinalCalcAction.id(row.getMatVersion()), MatFinalCalcAction.id(row.getKeycolId()),
                    row.getPdStartQty(), row.getPdStartAmount(), row.getPdCurrQty(), row.getPdCurrAmount(),
                    row.getPdCompQty(), row.getPdCompAmount(), row.getPdEndQty(), row.getPdEndAmount(), row.getDiffQty(), row.getDiff(),
                    row.getTotalQty(), row.getTotalAmount(), row.getStdQty(), row.getStdAmount()});
            }
        }
        // A batch with no entry rows sends no insert.
        if (!params.isEmpty()) {
            // The entry insert runs in its own new transaction.
            try (TXHandle ts = TX.requiresNew()) {
                DB.executeBatch(DBRoute.of("cal"), SQL_SAVE_ENTRY, params);
            }
        }
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
    }

    /** Empty text columns hold a blank, as the other result writers do. */
    private static String text(String value) {
        // Only null is replaced by a single blank; an empty string is kept as it is.
        return value == null ? " " : value;
    }
}
