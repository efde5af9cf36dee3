/*
 * Adds a total row to each cost object's calc result header, then updates the run's success
 * counts. For each cost object id of the batch context, it fetches the header and the object info,
 * sums the five amounts of the itemised rows, and appends a new row holding those sums and the
 * quantities from the info. The run-wide count per cost center is raised only for non-concurrent
 * runs whose cost account does not have process cost enabled.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.Map;

import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 汇总核算: one total row (datatype "99", caltype "5") per cost object of the batch. Its amounts are the
 * sums of the itemised rows (datatype "2"), its quantities those of the cost object info (end 0 when
 * the object is finished); actual total = start + current, standard total = completion.
 */
class SumAction extends AbstractSingleBatchAction {

    @Override
    public Long getDetailTaskConfigId() {
        // Task records exist only for finish calcs; any other run returns 0.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKTOTALCALCRESULT : 0L;
    }

    @Override
    protected void doExecute() {
        boolean record = !getContext().getIsConcurrency() && getContext().isFinishCalc();
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        SingleBatchContext ctx = getSingleBatchContext();
        // A cost object may be missing from this map. Its total row then gets product type "C" and
        // no quantities.
        Map<Long, CalcResultObjectInfo> infos = MatFinalCalcAction.getObjectInfos(ctx);
        for (Object id : ctx.getCostObjectIds()) {
            // Going through String.valueOf accepts ids stored as Long or as numeric text alike.
            Long costObjectId = Long.valueOf(String.valueOf(id));
            CalcResultObjectInfo info = infos.get(costObjectId);
            CalcResultHeader header = MatCalcAction.getHeader(this, costObjectId);
            // The indexes are 0 start, 1 current, 2 completion, 3 end and 4 difference amount. The
            // adds below assume that each itemised row's amounts are not null.
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            for (CalcResultEntryRow row : header.getEntryRows()) {
                if ("2".equals(row.getDataType())) {
                    sums[0] = sums[0].add(row.getPdStartAmount());
                    sums[1] = sums[1].add(row.getPdCurrAmount());
                    sums[2] = sums[2].add(row.getPdCompAmount());
                    sums[3] = sums[3].add(row.getPdEndAmount());
                    sums[4] = sums[4].add(row.getDiff());
                }
            }
            // The total row is added only after the loop, so it is never counted in its own sums.
            CalcResultEntryRow total = header.addNew();
            total.setDataType("99");
            total.setCalType("5");
            total.setDiffType("");
            total.setCostObject(costObjectId);
            total.setProductType(info == null ? "C" : info.getProductType());
            total.setPdCurrAmount(sums[1]);
            total.setPdStartAmount(sums[0]);
            total.setPdCompAmount(sums[2]);
            total.setPdEndAmount(sums[3]);
            total.setDiff(sums[4]);
            // For example, a start of 100 and a current of 40 give a total amount of 140. If the
            // completion is 120, the standard amount is 120.
            total.setTotalAmount(sums[0].add(sums[1]));
            total.setStdAmount(sums[2]);
            if (info != null) {
                BigDecimal endQty = info.getEndQty(getContext().isFinishCalc());
                total.setPdStartQty(info.getStartQty());
                total.setPdCurrQty(info.getPlanQty());
                total.setPdCompQty(info.getFinishQty());
                // A negative end quantity is stored as 0; for example, -3 becomes 0, while 2 stays
                // 2.
                total.setPdEndQty(endQty.signum() > 0 ? endQty : BigDecimal.ZERO);
                total.setTotalQty(info.getTotalQty());
                total.setStdQty(info.getStdQty());
            }
        }
        // serial product batches count here; otherwise CalcAction counts the saved results
        if (!getContext().getIsConcurrency() && !ProcessCostHelper.isEnableProcessCost(getContext().getInputArgs().getCostAccountId())) {
            for (CalcResultHeader header : getSingleBatchResultManager().getCalcResults().values()) {
                // A header without a cost center is counted under key 0. merge adds 1 per header,
                // so two headers of the same center give 2.
                getResultManager().getSuccessCoCounts().merge(header.getCostCenter() == null ? 0L : header.getCostCenter(), 1, Integer::sum);
            }
        }
        if (record) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }
}
