/*
 * Splits a main cost object's cost rows along its ordered chain of upstream processes. For each
 * row it computes the amount carried to the next process (comamt), the amount put into stock
 * (stockamt) and the closing in-process amount (endamt). reduce turns one group of rows into a
 * DataSet and calls processInCalc for the first process. Each step emits the current process's
 * rows plus any joint-product rows. It then turns the nonzero comamt of main-object rows into
 * carryamt rows at the next process and recurses.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * 工序成本计算-生产入库-实现GroupReduceFunction<br/>
 * 参数：成本对象上游工序链信息
 */
public class ProcessMfgInCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/** 成本对象上游工序链信息 */
	private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
	/**
	 * Key and amount column names used to group-sum a process's rows once carried rows have been
	 * merged into them.
	 */
	private String[] groupFields = null;
	private String[] amtFields = null;

	/**
	 * The initial empty map is replaced by the constructor argument; like equivalentMap, it is
	 * only passed on to calcFactRadio.
	 */
	private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8);
	private Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(8);

	/** 成本对象的连接成本对象配比 {cbid: { joincbid:weightqty}} */
	private Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap = null;
	/**
	 * Supplies the finish-calculation flag and the amount scale used for every rounding below.
	 */
	private ProcessInCalcParam processCalcParam = null;

	public ProcessMfgInCalcFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, String[] groupFields, String[] amtFields,
									Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap, Map<String, String> proAllocStdMap,
									Map<String, BigDecimal> equivalentMap, ProcessInCalcParam processCalcParam) {
		this.cbProcessinfo = cbProcessinfo;
		this.groupFields = groupFields;
		this.amtFields = amtFields;
		this.cbMainJoinWeightMap = cbMainJoinWeightMap;
		this.proAllocStdMap = proAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.processCalcParam = processCalcParam;
	}

	/**
	 * Output rows keep the input layout, because every emitted row is either an input row or a
	 * copy of one.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return super.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<Object[]> dataList = new ArrayList<>(10);
		Long mainCostobjectId = null;
		// 批量转为dataset处理
		for (RowX row : iterable) {
			// The main cost object is read from the first row only, so all rows of a group are
			// taken to share it.
			if (mainCostobjectId == null) {
				mainCostobjectId = row.getLong(super.sourceRowMeta.getFieldIndex("maincostobject"));
			}
			dataList.add(row.values());
		}
		// The dataset is built before the chain lookup, and a group whose main object has no chain
		// entry emits no rows at all.
		DataSet resultDs = Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(), super.sourceRowMeta);

		List<ProcessStructInfo> cbinfos = cbProcessinfo.get(mainCostobjectId);
		if (cbinfos == null) {
			return;
		}
		// 递归找下一个成本中心的数据
		processInCalc(cbinfos, 0, mainCostobjectId, resultDs, false, collector);
	}

	// 入库计算
	private void processInCalc(List<ProcessStructInfo> cbinfos, int index, Long mainCostobjectId, DataSet resultDs,
		boolean isNeedSum, Collector collector) {

		// index must lie within cbinfos; each recursion advances it by one, so the call depth
		// equals the chain length.
		ProcessStructInfo currInfo = cbinfos.get(index);
		boolean isLastInfo = index >= cbinfos.size() - 1;
		// 当前工序的数据
		DataSet currInfoDs = resultDs.filter("processentryid=" + currInfo.getProcessentryid());
		// Rows of other processes are set aside and passed on, and rows carried from this process
		// are later added to them.
		DataSet resultInfoDs = resultDs.filter("processentryid<>" + currInfo.getProcessentryid());
		// After a carry, the current process can hold an original row and a carried row with the
		// same group key. Summing merges them so carryamt joins startamt and curramt in one total.
		// The select restores the field order that the later union with resultInfoDs expects.
		if (isNeedSum) {
			currInfoDs = ProcessCalcHelper.datasetGroupSum(currInfoDs, groupFields, amtFields, null)
					.select(resultInfoDs.getRowMeta().getFieldNames());
		}
		BigDecimal factRadio = ProcessCalcHelper.calcFactRadio(currInfo, cbMainJoinWeightMap, proAllocStdMap, equivalentMap, processCalcParam);// 实际完工百分比
		BigDecimal repRadio = ProcessCalcHelper.calcStoreRadio(currInfo, cbMainJoinWeightMap);// 在产品完工百分比
		BigDecimal storeQty = ProcessCalcHelper.processStoreQty(currInfo);// 当前在产品合计数量


		// With both ratios zero on a carry-forward process, everything counts as finished and
		// passed on.
		if (factRadio.compareTo(BigDecimal.ZERO) == 0 && repRadio.compareTo(BigDecimal.ZERO) == 0 && currInfo.isCarryNextForword()) {
			factRadio = BigDecimal.ONE;
			repRadio = BigDecimal.ONE;
		}
		/* 如果是强制期末完工的，最后一个工序不再转出到下个工序 */
		if (processCalcParam.isFinishCalc() && isLastInfo) {
			repRadio = BigDecimal.ZERO;
		}

		Map<Long, BigDecimal> joinRadioMap = ProcessCalcHelper.getFactJoinCbRadio(currInfo, cbMainJoinWeightMap);

		// Decides below whether the rounding remainder of the joint-product split stays on the
		// main row or moves to a joint-product row.
		boolean mainFact = ProcessCalcHelper.hasMainFinish(currInfo);

		List<RowX> rows = ProcessCalcHelper.getRowxsFromDs(currInfoDs, super.sourceRowMeta);

		List<RowX> mainRows = new ArrayList<>(10);
		List<RowX> joinRows = new ArrayList<>(10);

		// 计算主成本对象各行的转出、入库及期末金额
		for (RowX row : rows) {
			Long costobject = row.getLong(super.sourceRowMeta.getFieldIndex("costobject"));
			// Rows of other cost objects are skipped here but are still emitted unchanged below.
			if (!mainCostobjectId.equals(costobject)) {
				continue;
			}
			mainRows.add(row);

			BigDecimal startamt = ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "startamt");
			BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "curramt");
			BigDecimal carryamt = ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "carryamt");
			// 合计金额
			BigDecimal totalInAmt = startamt.add(curramt).add(carryamt);
			BigDecimal comamt = null;
			BigDecimal stockamt = null;
			BigDecimal endamt = BigDecimal.ZERO;

			// When forced to finish, endamt stays zero and the total splits between carry and
			// stock only. A middle process with a zero carry ratio and no stock quantity passes
			// its whole total on.
			if (processCalcParam.isFinishCalc()) {
				// 处理全完工，stockAmt为0，comamt为totalInAmt
				if (!isLastInfo && repRadio.compareTo(BigDecimal.ZERO) == 0
						&& BigDecimal.ZERO.compareTo(storeQty) == 0) {
					comamt = totalInAmt;
				} else {
					comamt = repRadio.multiply(totalInAmt).setScale(processCalcParam.getAmtPricision(),
							RoundingMode.HALF_UP);
				}
				stockamt = totalInAmt.subtract(comamt);
			} else {
				// 完工产品成本=实际完工比例*本期合计
				BigDecimal totalComAmt = factRadio.multiply(totalInAmt).setScale(processCalcParam.getAmtPricision(),
						RoundingMode.HALF_UP);
				endamt = totalInAmt.subtract(totalComAmt);
				// 转下工序金额 = 在产品完工比例 * 完工产品成本
				comamt = repRadio.multiply(totalComAmt).setScale(processCalcParam.getAmtPricision(),
						RoundingMode.HALF_UP);
				// 入库金额 = 完工产品成本 - 转下工序金额
				stockamt = totalComAmt.subtract(comamt);
			}
			BigDecimal mainstockamt = stockamt;
			// 处理联产品
			if (mainstockamt.compareTo(BigDecimal.ZERO) != 0 && !joinRadioMap.isEmpty()) {
				RowX maxRow = null;
				for (Map.Entry<Long, BigDecimal> entry : joinRadioMap.entrySet()) {
					BigDecimal radio = entry.getValue();
					// 联产品 = 入库金额 * 比例
					BigDecimal cbamt = stockamt.multiply(radio).setScale(processCalcParam.getAmtPricision(),
							RoundingMode.HALF_UP);
					RowX newRow = this.copyRow(row);
					// 主产品需减去
					mainstockamt = mainstockamt.subtract(cbamt);
					// 替换成本对象
					newRow.set(super.sourceRowMeta.getFieldIndex("costobject"), entry.getKey());
					// 生产入库
					newRow.set(super.sourceRowMeta.getFieldIndex("stockamt"), cbamt);
					// The strict comparison keeps the first of equal largest amounts.
					if (maxRow == null || ProcessCalcHelper.getBigDecimalVal(maxRow, super.sourceRowMeta, "stockamt")
							.compareTo(cbamt) < 0) {
						maxRow = newRow;
					}

					joinRows.add(newRow);
				}

				// 主产品没有入库完工产品时，末尾差异计算到入库金额最高的联产品上
				if (!mainFact && maxRow != null) {
					maxRow.set(super.sourceRowMeta.getFieldIndex("stockamt"),
							ProcessCalcHelper.getBigDecimalVal(maxRow, super.sourceRowMeta, "stockamt")
									.add(mainstockamt));
					mainstockamt = BigDecimal.ZERO;
				}

			}

			row.set(super.sourceRowMeta.getFieldIndex("comamt"), comamt);
			// 主产品入库金额
			row.set(super.sourceRowMeta.getFieldIndex("stockamt"), mainstockamt);
			row.set(super.sourceRowMeta.getFieldIndex("endamt"), endamt);
		}

		// Every row of the current process is emitted, including rows of other cost objects that
		// were left unchanged.
		for (RowX row : rows) {
			collector.collect(row);
		}

		for (RowX row : joinRows)
			collector.collect(row);

		// 最后一个工序-结束
		if (index >= cbinfos.size() - 1) {
			return;
		}

		ProcessStructInfo nextInfo = cbinfos.get(index + 1);

		List<RowX> nextRows = new ArrayList<>();
		// Only main-object rows with a nonzero transfer move on. Each becomes a new row at the
		// next process and cost center, with carryamt set and all other amounts zero.
		for (RowX row : mainRows) {
			BigDecimal comamt = ProcessCalcHelper.getBigDecimalVal(row, super.sourceRowMeta, "comamt");
			if (comamt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			RowX newRow = this.copyRow(row);
			// 替换掉工序和成本中心，carryamt
			newRow.set(super.sourceRowMeta.getFieldIndex("costcenter"), nextInfo.getCostcenterId());
			newRow.set(super.sourceRowMeta.getFieldIndex("processentryid"), nextInfo.getProcessentryid());
			newRow.set(super.sourceRowMeta.getFieldIndex("carryamt"), comamt);
			nextRows.add(newRow);
		}
		// Group summing at the next step is needed only when carried rows were added.
		boolean addCaryQty = false;
		if (!nextRows.isEmpty()) {
			DataSet ds = ProcessCalcHelper.getDataSetFromRowx(nextRows, super.sourceRowMeta);
			resultInfoDs = resultInfoDs.union(ds);

			addCaryQty = true;
		}

		processInCalc(cbinfos, index + 1, mainCostobjectId, resultInfoDs, addCaryQty, collector);
	}

	/**
	 * A copy keeps every non-amount value of the source row but starts with all seven amount
	 * fields at zero, so a derived row holds only the amounts set on it afterwards.
	 */
	private RowX copyRow(RowX row) {
		RowX newRow = row.copy();
		newRow.set(super.sourceRowMeta.getFieldIndex("carryamt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("comamt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("stockamt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
		newRow.set(super.sourceRowMeta.getFieldIndex("sumamt"), BigDecimal.ZERO);
		return newRow;
	}

}
