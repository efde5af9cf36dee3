/*
 * Reads audited absorption-adjustment bills for the cost objects in the current batch and turns
 * their entry amounts into calculation-result entries for that batch. doExecute builds the period,
 * cost-object and status filters, getAbsorbAdjustRows sums the amounts per cost object and group
 * key, and handleAbsorbAdjust writes one result entry per group into the batch's result header for
 * that cost object. If the batch has no header for a cost object, one is created and registered in
 * the batch results. The args field is assigned in doExecute and read by the other methods, so
 * they depend on doExecute having run first.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CostAbsorbAdjustHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.groupkey.AbsorbAdjustGroupKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

/**
 * 吸收成本调整
 */
public class AbsorbAjustCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(AbsorbAjustCalcAction.class);
    /**
     * Each fetched bill row is added once for every value here, so data types 1, 2 and 3 each
     * receive the full amount of the row.
     */
    private static String[] dataTypes = {"1", "2", "3"};
    /**
     * Assigned at the start of doExecute and read later by handleAbsorbAdjust and
     * addNewCalcResultHeader.
     */
    CostCalcArgs args;

    @Override
    protected void doExecute() {

        args = getContext().getInputArgs();
        logger.info(String.format("吸收成本调整处理：开始，第 %s / %s批，共 %s 张",
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));
        // 取数
        List<QFilter> filters = new ArrayList<>();
        // 会计期间及成本对象过滤
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, args);
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        // Only bills in status C are read; bills in other statuses contribute nothing.
        filters.add(new QFilter("billstatus", "=", "C"));

        // The outer key is cost center plus cost object, and the inner key adds resource, element,
        // sub-element and data type; each inner value holds the summed amount and its
        // task-tracking records.
        Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> absorbAdjustRows = getAbsorbAdjustRows(filters);

        // 吸收成本调整
        handleAbsorbAdjust(absorbAdjustRows);

        logger.info("吸收成本调整计算结束");
    }

    /**
     * 吸收成本调整
     *
     * @param absorbAdjustRows
     */
    private void handleAbsorbAdjust(Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> absorbAdjustRows) {

        for (Map.Entry<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> entry : absorbAdjustRows.entrySet()) {
            Long costObjectId = entry.getKey().getCostObjectId();
            // A header created by an earlier step of this batch is reused, so the new entries are
            // appended to it rather than written to a separate header.
            CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(costObjectId);
            if (calcResultHeader == null) {
                // The header's cost center comes from the key being processed; a cost object that
                // appears under two cost centers shares one header, and its cost center is taken
                // from whichever key created the header first.
                calcResultHeader = addNewCalcResultHeader(costObjectId, entry.getKey().getCostCenterId());
            }

            for (Map.Entry<AbsorbAdjustGroupKey, CalcResultEntryRow> absorbAdjustItem : entry.getValue().entrySet()) {
                AbsorbAdjustGroupKey absorbAdjustGroupKey = absorbAdjustItem.getKey();
                CalcResultEntryRow absorbEntryRow = absorbAdjustItem.getValue();

                // Each group produces one new entry per call, and that entry is not merged with
                // entries already on the header.
                CalcResultEntryRow newEntry = calcResultHeader.addNew();
                newEntry.setCostObject(absorbAdjustGroupKey.getCostObjectId());
                // Product type C, cost level 2, calculation basis 001 and difference type 2 are
                // fixed for every entry this action writes; only the keys, data type and amount
                // vary.
                newEntry.setProductType("C");
                newEntry.setElement(absorbAdjustGroupKey.getElementId());
                newEntry.setSubElement(absorbAdjustGroupKey.getSubElementId());
                newEntry.setResource(absorbAdjustGroupKey.getResourceId());
                newEntry.setCostLevel("2");
                newEntry.setCalcbasis("001");
                newEntry.setCalType(args.getMfgCalType());
                // The data type comes from the group key, so each group yields three entries with
                // equal amounts, one for each of types 1, 2 and 3.
                newEntry.setDataType(absorbAdjustGroupKey.getDataType());
                // 按核算币精度四舍五入
                newEntry.setPdCurrAmount(absorbEntryRow.getPdCurrAmount()
                        .setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                newEntry.setDiffType("2");

                // 任务跟踪
                newEntry.addAllTaskValInfos(absorbEntryRow, "PdCurrAmount");
            }

        }
    }

    /**
     * Registers the header in the batch result map before filling it in, so later lookups of this
     * cost object in the same batch find it.
     */
    private CalcResultHeader addNewCalcResultHeader(Long costObjectId, Long costCenterId) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);
        // id先算好
        calcResultHeader.setId(getSingleBatchContext().getCbCalcresultIdMap()
                .computeIfAbsent(costObjectId, t->DBServiceHelper.genGlobalLongId()));
        // The bill number is built from the current time in milliseconds, not from a numbering
        // sequence.
        calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
        calcResultHeader.setOrg(args.getOrgId());
        calcResultHeader.setCostAccount(args.getCostAccountId());
        calcResultHeader.setCostCenter(costCenterId);
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        calcResultHeader.setCostObject(costObjectId);

        // The helper may return a Date, a Calendar or null; only the first two set the business
        // date, and any other result leaves it unset.
        Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
        if (null != bizDate) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date) bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
            }
        }

        calcResultHeader.setBillStatus("A"); //单据状态默认为A
        calcResultHeader.setBizStatus("A"); //业务状态默认为A

        return calcResultHeader;
    }

    /**
     * 获取吸收调整单的成本记录
     *
     * @param filters
     * @return
     */
    private Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> getAbsorbAdjustRows(List<QFilter> filters) {
        Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> resultMap = new HashMap<>(16);
        // 取数字段
        String selectFields = "id,costobject,resource,entryentity.element as element,entryentity.subelement as subelement" +
                ",entryentity.amount as amount,costcenter,costaccount,org";
        // Counts source rows, not groups, and is used only in the log message.
        int rowCount = 0;
        // 取数据表
        try (DataSet ds = QueryServiceHelper.queryDataSet(CostAbsorbAdjustHelper.class.getName(),
                "sca_absorbadjust", selectFields, filters.toArray(new QFilter[]{}), null)) {

            while (ds.hasNext()) {
                Row row = ds.next();
                rowCount++;

                BigDecimal amount = row.getBigDecimal("amount");

                // Grouping uses both cost center and cost object, so rows of one cost object under
                // two cost centers stay in separate outer maps.
                CostObjectKey costObjectKey = new CostObjectKey(row.getLong("costcenter"), row.getLong("costobject"));
                Map<AbsorbAdjustGroupKey, CalcResultEntryRow> absorbMap = resultMap.computeIfAbsent(costObjectKey, s -> new HashMap<>());

                // For example, a row with amount 100 adds 100 to the group for type 1, 100 to the
                // group for type 2 and 100 to the group for type 3.
                for (String dataType : dataTypes) {
                    AbsorbAdjustGroupKey absorbAdjustGroupKey = buildGroupKey(row, dataType);
                    // Rows that share every key field and the data type are summed: rows of 30 and
                    // 20 with the same key give one group of 50. The amount is rounded only later,
                    // in handleAbsorbAdjust, so the total is rounded once per group and not once
                    // per bill. For example, with an amount scale of 2, 12.345 becomes 12.35 under
                    // HALF_UP.
                    CalcResultEntryRow absorbAdjustRow = absorbMap.computeIfAbsent(absorbAdjustGroupKey, s -> new CalcResultEntryRow());
                    absorbAdjustRow.addPdCurrAmount(amount);

                    // 任务跟踪
                    absorbAdjustRow.addTaskValInfo("sca_absorbadjust",
                            row.getLong("id").toString(), "amount",
                            "PdCurrAmount", amount);
                }

            }
        }

        // Logs the number of rows read together with the filters, so an empty result can be traced
        // back to the conditions that were used.
        logger.info(String.format("读取吸收调整单，共取出数据%s行，取数条件：\r\n %s", rowCount,
                getContext().getFilterBuilder().buildQFilterLogString(filters)));
        return resultMap;
    }

    /**
     * Builds a key from the row's cost account, cost center, cost object, resource, element and
     * sub-element plus the given data type, so keys that differ only in data type stay apart.
     */
    private AbsorbAdjustGroupKey buildGroupKey(Row row, String dataType) {
        return new AbsorbAdjustGroupKey(row.getLong("costaccount"),
                row.getLong("costcenter"),
                row.getLong("costobject"),
                row.getLong("resource"),
                row.getLong("element"),
                row.getLong("subelement"), dataType);

    }
}
