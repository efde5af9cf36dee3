/*
 * Writes the computed cost rows of one main cost object into t_sca_unabsorbentry as a single
 * batch. Each input row becomes a type "1" detail entry with zero quantities, and its five amount
 * columns are summed per cost object. After the loop, a type "5" summary entry is added for each
 * cost object info except product type "B". Its quantities come from that info and its amounts
 * from the sums.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 保存计算结果
 */
public class ProcessMfgPbResultSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Seventeen placeholders. The amount columns sit at zero-based positions 8, 10, 12, 14 and 16,
	 * the layout addTotalAmt relies on.
	 */
	private static final String INSERT_SQL1 = "insert into t_sca_unabsorbentry(fid,fentryid,ftype,fmfgobjid,fmfgprotype,felementid,fsubelementid,fpdstartqty," +
			"fpdstartamt,fpdcurrqty,fpdcurramt,fpddiffqty,fpddiffamt,fpdendqty,fpdendamt,ftotaldiffqty,ftotaldiffamt) " +
			"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Main cost object id to the infos of the cost objects in its result, keyed by cost object id.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap = null;
	private Map<Long, Long> cbCalcresultIdMap = null;// 结果id
	private ProcessInCalcParam processCalcParam = null;

	public ProcessMfgPbResultSaveFunction(Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap,
										  Map<Long, Long> cbCalcresultIdMap, ProcessInCalcParam processCalcParam) {
		this.objectInfoMap = objectInfoMap;
		this.cbCalcresultIdMap = cbCalcresultIdMap;
		this.processCalcParam = processCalcParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return super.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		List<Object[]> paramList = new ArrayList<>(10);

		// Also marks the first row: the lookups below run only while it is still empty.
		Long resultId = 0L;
		Long maincostobject = 0L;

		Map<String, BigDecimal[]> cbTotalAmtMap = new HashMap<>(10);

		Map<Long, CalcResultObjectInfo> cbInfoMap = null;
		// 保存result
		for (RowX row : iterable) {
			if (CadEmptyUtils.isEmpty(resultId)) {
				maincostobject = row.getLong(super.sourceRowMeta.getFieldIndex("maincostobject"));
				resultId = cbCalcresultIdMap.get(maincostobject);
				cbInfoMap = objectInfoMap.get(maincostobject);
				// A main object without a result id ends the group with nothing written.
				if (CadEmptyUtils.isEmpty(resultId)) {
					return;
				}
			}
			// A missing info map, or a missing info for a row's cost object, aborts the whole save
			// with a business exception.
			if (cbInfoMap == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("成本对象id“%s”未找到成本对象信息。", "ProcessMfgPbResultSaveFunction_1",
						"macc-sca-mservice", new Object[0]), maincostobject));
			}
			Long costobjectId = row.getLong(super.sourceRowMeta.getFieldIndex("costobject"));
			CalcResultObjectInfo cbinfo = cbInfoMap.get(costobjectId);
			if (cbinfo == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("成本对象id“%s”未找到成本对象信息。", "ProcessMfgPbResultSaveFunction_1",
						"macc-sca-mservice", new Object[0]), costobjectId));
			}
			Long entryId = ID.genLongId();
			// Detail quantities are zero. stockamt fills the diff amount column, endamt the end
			// amount column, and stockamt plus totalamt the total diff column.
			paramList.add(new Object[] {
					resultId,
					entryId,
					"1",
					row.getLong(super.sourceRowMeta.getFieldIndex("costobject")),
					cbinfo.getProductType(),
					row.getLong(super.sourceRowMeta.getFieldIndex("element")),
					row.getLong(super.sourceRowMeta.getFieldIndex("subelement")),
					BigDecimal.ZERO,
					row.getBigDecimal(super.sourceRowMeta.getFieldIndex("startamt")),
					BigDecimal.ZERO,
					row.getBigDecimal(super.sourceRowMeta.getFieldIndex("curramt")),
					BigDecimal.ZERO,
					row.getBigDecimal(super.sourceRowMeta.getFieldIndex("stockamt")),
					BigDecimal.ZERO,
					ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "endamt"),
					BigDecimal.ZERO,
					ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "stockamt").add(
							ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "totalamt")) });
			// 汇总每个成本对象的合计金额
			BigDecimal[] cbAmountArr = cbTotalAmtMap.computeIfAbsent(String.format("%s", costobjectId), t -> {
				BigDecimal[] arr = new BigDecimal[] {
						BigDecimal.ZERO,
						BigDecimal.ZERO,
						BigDecimal.ZERO,
						BigDecimal.ZERO,
						BigDecimal.ZERO };
				return arr;
			});

			// Adds the five amounts of the entry just built to its cost object's running totals.
			this.addTotalAmt(cbAmountArr, paramList.get(paramList.size() - 1));
		}
		// The map can still be null here only when the group had no rows.
		if (cbInfoMap == null) {
			return;
		}
		// 添加汇总数据
		for (Map.Entry<Long, CalcResultObjectInfo> entry : cbInfoMap.entrySet()) {
			CalcResultObjectInfo cbinfo = entry.getValue();
			// 产品类型为B的不处理
			if ("B".equals(cbinfo.getProductType())) {
				continue;
			}
			// The key is formatted the same way as in the loop, so the totals match their cost
			// object.
			String key = String.format("%s", entry.getKey());
			BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);

			// A cost object with no detail rows gets zero amounts, because getCbAmountArr returns
			// zero for a missing array.
			paramList.add(new Object[] {
					resultId,
					ID.genLongId(),
					"5",
					entry.getValue().getCostObjectId(),
					entry.getValue().getProductType(),
					0L,
					0L,
					cbinfo.getStartQty(),
					this.getCbAmountArr(cbAmountArr, 0),
					cbinfo.getPlanQty(),
					this.getCbAmountArr(cbAmountArr, 1),
					cbinfo.getFinishQty(),
					this.getCbAmountArr(cbAmountArr, 2),
					cbinfo.getEndQty(this.processCalcParam.isFinishCalc()),
					this.getCbAmountArr(cbAmountArr, 3),
					cbinfo.getTotalQty(),
					this.getCbAmountArr(cbAmountArr, 4) });
		}
		// Detail and summary entries go in one batch, together with the org and period from the
		// parameters.
		ProcessCalcHelper.executeBatch(INSERT_SQL1, paramList, this.processCalcParam.getOrgId(),
				this.processCalcParam.getPeriodId());
	}

	private BigDecimal getCbAmountArr(BigDecimal[] cbAmountArr, int index) {
		if (cbAmountArr == null) {
			return BigDecimal.ZERO;
		}
		return cbAmountArr[index];
	}

	/**
	 * For a 17-value array, i runs over 8, 10, 12, 14 and 16, adding start, current, diff, end and
	 * total-diff amounts into totals 0 to 4. A null amount counts as zero.
	 */
	private void addTotalAmt(BigDecimal[] cbAmountArr, Object[] paramArr) {
		int j = 0;
		for (int i = paramArr.length - 9; i < paramArr.length; i += 2, j++) {
			cbAmountArr[j] = cbAmountArr[j].add(BigDecimalUtils.getBigDecimalOrZero((BigDecimal) paramArr[i]));
		}
	}

}
