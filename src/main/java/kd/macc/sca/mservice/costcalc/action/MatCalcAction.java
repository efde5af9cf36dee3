/*
 * Reads the batch's calculated material allocations for the period and adds their amounts and
 * quantities to calc result entry rows kept in the batch result manager. Each allocation row feeds
 * two entry rows, found or created through a LinkedHashMap keyed by MatFinalGroupKey. Headers come
 * from getHeader, which creates one per cost object on first use, and setKind fills the fields
 * that follow from the difftype. Both static helpers take the calling action as a parameter.
 * Detail status and progress are recorded only when the run is not concurrent.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

/**
 * 物资核算: the period's calculated material allocations (sca_matalloc, allocstatus "2", appnum "sca")
 * of the batch's cost objects become this period's material input: one composite row (datatype "1")
 * per cost object, element, sub-element and material, and one itemised row (datatype "2") per
 * sub-element, difftype "1".
 */
class MatCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MatCalcAction.class);

    @Override
    public Long getDetailTaskConfigId() {
        // Returns the finish calculation task config when isFinishCalc, otherwise the period-end
        // material calc task config.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKABSORBEDFEE : TaskHelper.PDENDENTRY_MATCALC_TASKID;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        CostCalcArgs args = getContext().getInputArgs();
        List<QFilter> filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, args);
        // The cost object filter applies to the cost object of each allocation entry.
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "entryentity.costobejctentry",
                getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("allocstatus", "=", "2"));
        filters.add(new QFilter("appnum", "=", "sca"));
        String select = "entryentity.costobejctentry costobject,entryentity.elemententry element,"
                + "entryentity.subelemententry subelement,material,matversion,auxpty,entryentity.qty qty,entryentity.amount amount";
        Map<MatFinalGroupKey, CalcResultEntryRow> rows = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("doExecute"), "sca_matalloc", select,
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long costObject = row.getLong("costobject");
                // Each allocation row is counted twice: once in its composite row and once in the
                // itemised row of its sub-element.
                for (String dataType : new String[] {"1", "2"}) {
                    boolean composite = "1".equals(dataType);
                    // The itemised key has null material, version and aux property, so all
                    // materials of one cost object, element and sub-element share it. Example:
                    // rows of cost object 10, element 1, sub-element 5 with materials 100 and 200
                    // give two composite rows and one itemised row.
                    Object[] key = {costObject, dataType, row.getLong("element"), row.getLong("subelement"),
                        composite ? row.getLong("material") : null, composite ? row.getLong("matversion") : null,
                        composite ? row.getLong("auxpty") : null};
                    // The entry row is created on the first row with this key and added to the
                    // cost object's header at once; later rows only add to it.
                    CalcResultEntryRow entry = rows.computeIfAbsent(new MatFinalGroupKey(key), k -> {
                        CalcResultEntryRow r = getHeader(this, costObject).addNew();
                        r.setDataType(dataType);
                        r.setElement((Long) key[2]);
                        r.setSubElement((Long) key[3]);
                        r.setMaterial((Long) key[4]);
                        r.setMatVersion((Long) key[5]);
                        r.setAuxpty((Long) key[6]);
                        setKind(this, r, costObject, "1");
                        return r;
                    });
                    // The amount goes to both rows, but the quantity goes only to the composite
                    // row, because the itemised row sums different materials.
                    entry.addPdCurrAmount(row.getBigDecimal("amount"));
                    if (composite) {
                        entry.addPdCurrQty(row.getBigDecimal("qty"));
                    }
                }
            }
        }
        // Logs the batch sequence and the number of entry rows made.
        logger.info(String.format("物资核算：第%s批，生成%s行", getSingleBatchContext().getCurrBatchSeq(), rows.size()));
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            // Progress advances only outside a finish calculation.
            if (!getContext().isFinishCalc()) {
                upateTaskRecordProcess(getDetailTaskConfigId(), "2");
            }
        }
    }

    /**
     * Sets what follows from the difftype ("1" material, "2" fee): caltype from the args, cost level
     * "2" for fees, calc basis "001", the cost object and its product type.
     */
    static void setKind(AbstractSingleBatchAction action, CalcResultEntryRow row, Long costObject, String diffType) {
        CostCalcArgs args = action.getContext().getInputArgs();
        row.setDiffType(diffType);
        // Difftype "1" takes getMatCalType and any other value takes getMfgCalType. Cost level
        // stays null for difftype "1".
        row.setCalType("1".equals(diffType) ? args.getMatCalType() : args.getMfgCalType());
        row.setCostLevel("1".equals(diffType) ? null : "2");
        row.setCalcbasis("001");
        row.setCostObject(costObject);
        CalcResultObjectInfo info = MatFinalCalcAction.getObjectInfos(action.getSingleBatchContext()).get(costObject);
        // Without object info the product type defaults to "C".
        row.setProductType(info == null ? "C" : info.getProductType());
    }

    /** The batch's result header of the cost object; created (billstatus and bizstatus "A") when missing. */
    static CalcResultHeader getHeader(AbstractSingleBatchAction action, Long costObjectId) {
        // Headers are kept per cost object in the batch result manager, so all rows of one cost
        // object share one header within the batch.
        Map<Long, CalcResultHeader> results = action.getSingleBatchResultManager().getCalcResults();
        CalcResultHeader header = results.get(costObjectId);
        if (header == null) {
            CostCalcArgs args = action.getContext().getInputArgs();
            header = new CalcResultHeader();
            // Reuses the id stored for the cost object in cbCalcresultIdMap, or stores a new
            // global id there. The bill number is "NO." followed by that id.
            header.setId(action.getSingleBatchContext().getCbCalcresultIdMap().computeIfAbsent(costObjectId,
                    t -> DBServiceHelper.genGlobalLongId()));
            header.setBillNo("NO." + header.getId());
            header.setOrg(args.getOrgId());
            header.setCostAccount(args.getCostAccountId());
            header.setCurrency(args.getCurrencyId());
            header.setPeriod(args.getPeriodId());
            header.setCostObject(costObjectId);
            CalcResultObjectInfo info = MatFinalCalcAction.getObjectInfos(action.getSingleBatchContext()).get(costObjectId);
            header.setCostCenter(info == null ? null : info.getCostCenterId());
            // The biz date comes from the args' end date through TimeUtils.compareToEndDate, cast
            // to Date.
            header.setBizDate((Date) TimeUtils.compareToEndDate(args.getEndDate()));
            header.setBillStatus("A");
            header.setBizStatus("A");
            // Stored so the next call for the same cost object returns this header.
            results.put(costObjectId, header);
        }
        return header;
    }
}
