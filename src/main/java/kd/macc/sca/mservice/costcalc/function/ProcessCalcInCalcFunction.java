/*
 * Computes process-by-process cost for one main product inside a grouped reduce. Each group's rows
 * are walked through the main product's cost-center steps in order. At each step the main
 * product's ending balance is split into actual completed output, a completed-receipt part (diff)
 * and a semi-finished remainder (stockdiff), and the remainder can be shared out to joined cost
 * objects by weight. Rounding differences are then reconciled, the rows are emitted, and the
 * completed amounts are carried into the next step as carry-in rows. All field access goes through
 * sourceRowMeta indices, and rows are changed in place before they are collected.
 */
package kd.macc.sca.mservice.costcalc.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * 按主产品、成本中心汇总后，在计算时计算
 *
 */
public class ProcessCalcInCalcFunction extends GroupReduceFunction {
	/**
	 * Written to only by dealDiff, for debug traces and for each difference that is moved onto
	 * another generated row.
	 */
	private static final Log logger = LogFactory.getLog(ProcessCalcInCalcFunction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by main cost object id; each list is the ordered route of steps that processInCalc
	 * walks by index.
	 */
	private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;// 成本对象生产流程
	/**
	 * Key and amount columns passed to ProcessCalcHelper.datasetGroupSum whenever rows sharing a
	 * key must be merged.
	 */
	private String[] groupFields = null;
	private String[] amtFields = null;
	// 转制比例分摊厂标
	private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8);
	// 转制比例计量类别等价系数
	private Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(8);
	// 成本对象关联主产品成本对象及权重
	private Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap = null;
	/**
	 * Supplies the finish-calculation flag, the amount scale used for every amount rounding, and
	 * an optional debug cost object id.
	 */
	private ProcessInCalcParam processCalcParam = null;

	/**
	 * Stores the given references as they are; the two maps created at declaration are replaced by
	 * the caller's maps here.
	 */
	public ProcessCalcInCalcFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, String[] groupFields, String[] amtFields,
									 Map<Long, Map<Long, BigDecimal>> cbMainJoinWeightMap,
									 Map<String, String> proAllocStdMap, Map<String, BigDecimal> equivalentMap,
									 ProcessInCalcParam processCalcParam) {
		this.cbProcessinfo = cbProcessinfo;
		this.groupFields = groupFields;
		this.amtFields = amtFields;
		this.cbMainJoinWeightMap = cbMainJoinWeightMap;
		this.proAllocStdMap = proAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.processCalcParam = processCalcParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Output rows keep the input layout, so rebuilt datasets and copied rows can use the same
		// field indices.
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// The group's rows are buffered so they can be rebuilt as a DataSet that can be filtered
		// by process entry.
		List<Object[]> dataList = new ArrayList<>(10);
		Long mainCostobjectId = null;
		for (RowX row : iterable) {
			// Only the first row is read for maincostobject; the other rows of the group are
			// expected to share it.
			if (mainCostobjectId == null) {
				// 核算维度字段一致，为相同的主产品算法分组
				mainCostobjectId = row.getLong(this.sourceRowMeta.getFieldIndex("maincostobject"));
			}
			dataList.add(row.values());
		}
		DataSet resultDs = Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(),
				this.sourceRowMeta);
		// 主产品生产流程
		List<ProcessStructInfo> cbinfos = this.cbProcessinfo.get(mainCostobjectId);
		// With no route for this main product, nothing is collected, so the group's rows are
		// dropped from the output.
		if (cbinfos == null) {
			return;
		}
		// Starts at step 0 with no group-sum, because no carry rows have been added yet.
		this.processInCalc(cbinfos, 0, mainCostobjectId, resultDs, false, collector);
	}

	/**
	 * 按成本中心顺序进行计算
	 * @param cbinfos
	 * @param index
	 * @param mainCostobjectId
	 * @param resultDs
	 * @param isNeedSum
	 * @param collector
	 */
	private void processInCalc(List<ProcessStructInfo> cbinfos, int index, Long mainCostobjectId,
							   DataSet resultDs, boolean isNeedSum, Collector collector) {
		// The index always stays in range, because the recursion stops at the last step.
		ProcessStructInfo currInfo = cbinfos.get(index);
		boolean isLastInfo = index >= cbinfos.size() - 1;
		// Rows are split into this step's rows and the rest; only the rest, plus new carry rows,
		// go on to the next call.
		DataSet currInfoDs = resultDs.filter("processentryid=" + currInfo.getProcessentryid());
		DataSet resultInfoDs = resultDs.filter("processentryid<>" + currInfo.getProcessentryid());
		// A carry row added by the previous step can share its key with an existing row; summing
		// merges them, and select restores the column order.
		if (isNeedSum) {
			currInfoDs = ProcessCalcHelper.datasetGroupSum(currInfoDs, groupFields, this.amtFields, new String[] {"matprecision"})
					.select(resultInfoDs.getRowMeta().getFieldNames());
		}
		// 计算完工实际数量
		BigDecimal factRadio = ProcessCalcHelper.calcFactRadio(currInfo, cbMainJoinWeightMap,
				proAllocStdMap, equivalentMap, processCalcParam);
		// Share of actual output that goes to completed receipt; storeQty is read only by the
		// finish-calculation branch below.
		BigDecimal repRadio = ProcessCalcHelper.calcStoreRadio(currInfo, cbMainJoinWeightMap);
		BigDecimal storeQty = ProcessCalcHelper.processStoreQty(currInfo);// 完工入库数量、入库数量相加
		// When both ratios are zero and the step carries forward without cost flow, both become 1,
		// so the whole ending balance passes to diff.
		if (factRadio.compareTo(BigDecimal.ZERO) == 0 && repRadio.compareTo(BigDecimal.ZERO) == 0) {
			if (currInfo.isCarryNextForword()) {// 无成本流转顺延
				factRadio = BigDecimal.ONE;
				repRadio = BigDecimal.ONE;
			}
		}
		// At the last step of a finish calculation, a zero repRadio sends diffqty to the rounded
		// else branch (0), so all actual output becomes stockdiff.
		if (processCalcParam.isFinishCalc() && isLastInfo) {// 清算，然后是最后一步
			repRadio = BigDecimal.ZERO;
		}
		// Maps joined cost object id to its share; when it is empty, no split rows are generated.
		Map<Long, BigDecimal> joinRadioMap = ProcessCalcHelper.getFactJoinCbRadio(currInfo, cbMainJoinWeightMap);
		boolean mainFact = ProcessCalcHelper.hasMainFinish(currInfo);// 主产品是完工还是半成品
		// These RowX objects are the ones edited below and later collected; rows of other cost
		// objects pass through unchanged.
		List<RowX> rows = ProcessCalcHelper.getRowxsFromDs(currInfoDs, sourceRowMeta);
		List<RowX> mainRows = new ArrayList<RowX>(10);
		List<RowX> joinRows = new ArrayList<RowX>(10);
		Map<RowX, List<RowX>> mainJoinRowMap = new HashMap<RowX, List<RowX>>(10);
		for (RowX row : rows) {
			Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			if (!mainCostobjectId.equals(costobject)) {
				continue;
			}
			mainRows.add(row);
			BigDecimal startqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "startqty");
			BigDecimal startamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "startamt");
			BigDecimal currqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "currqty");
			BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "curramt");
			BigDecimal carryqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "carryqty");
			BigDecimal carryamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "carryamt");
			BigDecimal totalcomqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalcomqty");
			BigDecimal totalcomamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalcomamt");
			// Standard cost is cleared before it is read, so the ending balance below is not
			// reduced by it.
			if (currInfo.isCarryNextForword()) {// 无成本流转冲减标准成本
				row.set(sourceRowMeta.getFieldIndex("endstdqty"), BigDecimal.ZERO);
				row.set(sourceRowMeta.getFieldIndex("endstdamt"), BigDecimal.ZERO);
			}
			BigDecimal endstdqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endstdqty");
			BigDecimal endstdamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endstdamt");
			// 期末数量=期初+本期+结转-累计完工-标准成本
			BigDecimal endqty = startqty.add(currqty).add(carryqty).subtract(totalcomqty).subtract(endstdqty);
			BigDecimal endamt = startamt.add(curramt).add(carryamt).subtract(totalcomamt).subtract(endstdamt);
			// A missing material precision means quantities round to whole units.
			Integer matprecision = row.getInteger(sourceRowMeta.getFieldIndex("matprecision"));
			if (matprecision == null) {
				matprecision = 0;
			}
			// 完工实际数量=完工数量*转制比例
			BigDecimal factqty = null;
			BigDecimal factamt = null;
			// compareTo treats 1 and 1.00 alike; a ratio of one keeps the values unrounded.
			if (BigDecimal.ONE.compareTo(factRadio) == 0) {
				factqty = endqty;
				factamt = endamt;
			} else {
				// Example: ratio 0.5 × endqty 7 = 3.5, which HALF_UP at scale 0 turns into 4.
				factqty = factRadio.multiply(endqty).setScale(matprecision, RoundingMode.HALF_UP);
				factamt = factRadio.multiply(endamt).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
			}
			// In a finish calculation the standard amounts become part of actual output and are
			// cleared on the row, so nothing stays in standard.
			if (processCalcParam.isFinishCalc()) {// 清算下，标准成本需要加上完工实际数量
				factqty = factqty.add(endstdqty);
				factamt = factamt.add(endstdamt);
				row.set(sourceRowMeta.getFieldIndex("endstdqty"), BigDecimal.ZERO);
				row.set(sourceRowMeta.getFieldIndex("endstdamt"), BigDecimal.ZERO);
			}
			// 完工入库数量=完工实际数量*入库比例
			BigDecimal diffqty = null;// 完工入库差异数量
			BigDecimal diffamt = null;
			// A ratio of one sends all actual output to diff, which leaves stockdiff at exactly
			// zero.
			if (BigDecimal.ONE.compareTo(repRadio) == 0) {
				diffqty = factqty;
				diffamt = factamt;
			} else if (processCalcParam.isFinishCalc() && !isLastInfo
					&& repRadio.compareTo(BigDecimal.ZERO) == 0
					&& BigDecimal.ZERO.compareTo(storeQty) == 0) {// 清算，不是最后，无成本结转，并且没有入库，全部转分步件
				diffqty = factqty;
				diffamt = factamt;
			} else {
				// Example: repRadio 0.3 × factamt 100.00 at scale 2 gives diffamt 30.00, which
				// leaves a stockdiffamt of 70.00.
				diffqty = repRadio.multiply(factqty).setScale(matprecision, RoundingMode.HALF_UP);
				diffamt = repRadio.multiply(factamt).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
			}
			// 转半成品入库差异=完工实际-完工入库差异
			BigDecimal stockdiffqty = factqty.subtract(diffqty);
			BigDecimal stockdiffamt = factamt.subtract(diffamt);
			BigDecimal mainstockdiffqty = stockdiffqty;
			BigDecimal mainstockdiffamt = stockdiffamt;
			// 主产品是半成品，如果转分步件关联多个主产品，需要按比例生成多个行，下阶各算各的
			if ((stockdiffqty.compareTo(BigDecimal.ZERO) != 0 || stockdiffamt.compareTo(BigDecimal.ZERO) != 0)
					&& !joinRadioMap.isEmpty()) {
				List<RowX> genRows = new ArrayList<RowX>(10);
				RowX maxRow = null;
				for (Map.Entry<Long, BigDecimal> entry : joinRadioMap.entrySet()) {
					BigDecimal radio = entry.getValue();// 比例
					BigDecimal cbqty = null;
					BigDecimal cbamt = null;
					if (BigDecimal.ONE.compareTo(repRadio) == 0) {
						cbqty = stockdiffqty;
						cbamt = stockdiffamt;
					} else {
						// Example: a stockdiffamt of 100.00 with three shares of 0.3333 gives
						// 33.33 each, which leaves 0.01 on the main row.
						cbqty = stockdiffqty.multiply(radio).setScale(matprecision, RoundingMode.HALF_UP);
						cbamt = stockdiffamt.multiply(radio).setScale(processCalcParam.getAmtPricision(), RoundingMode.HALF_UP);
					}
					// The copy keeps key fields, but copyRow zeroes all balances, so the new row
					// holds only the stockdiff set next.
					RowX newRow = copyRow(row);// 复制行
					mainstockdiffqty = mainstockdiffqty.subtract(cbqty);
					mainstockdiffamt = mainstockdiffamt.subtract(cbamt);
					newRow.set(sourceRowMeta.getFieldIndex("costobject"), entry.getKey());
					newRow.set(sourceRowMeta.getFieldIndex("stockdiffqty"), cbqty);
					newRow.set(sourceRowMeta.getFieldIndex("stockdiffamt"), cbamt);
					// 最大的一条
					if (maxRow == null) {
						maxRow = newRow;
					} else if (ProcessCalcHelper.getBigDecimalVal(maxRow, sourceRowMeta, "stockdiffamt").compareTo(cbamt) < 0) {
						maxRow = newRow;
					}
					joinRows.add(newRow);
					genRows.add(newRow);
				}
				// 没有转完工，把尾差分摊到最大行中
				if (!mainFact && maxRow != null) {
					maxRow.set(sourceRowMeta.getFieldIndex("stockdiffqty"),
							ProcessCalcHelper.getBigDecimalVal(maxRow, sourceRowMeta, "stockdiffqty").add(mainstockdiffqty));
					maxRow.set(sourceRowMeta.getFieldIndex("stockdiffamt"),
							ProcessCalcHelper.getBigDecimalVal(maxRow, sourceRowMeta, "stockdiffamt").add(mainstockdiffamt));
					mainstockdiffqty = BigDecimal.ZERO;
					mainstockdiffamt = BigDecimal.ZERO;
				}
				mainJoinRowMap.put(row, genRows);// 记录主行及其新生成行
			}
			// 清算：期末=0
			if (processCalcParam.isFinishCalc()) {
				endqty = BigDecimal.ZERO;
				endamt = BigDecimal.ZERO;
			} else {
				endqty = endqty.subtract(diffqty).subtract(stockdiffqty);
				endamt = endamt.subtract(diffamt).subtract(stockdiffamt);
			}
			row.set(sourceRowMeta.getFieldIndex("diffqty"), diffqty);
			row.set(sourceRowMeta.getFieldIndex("diffamt"), diffamt);
			// The main row keeps only what was not moved to generated rows.
			row.set(sourceRowMeta.getFieldIndex("stockdiffqty"), mainstockdiffqty);
			row.set(sourceRowMeta.getFieldIndex("stockdiffamt"), mainstockdiffamt);
			row.set(sourceRowMeta.getFieldIndex("endqty"), endqty);
			row.set(sourceRowMeta.getFieldIndex("endamt"), endamt);
		}
		// 金额处理差异
		this.dealDiff(joinRows, mainRows, mainJoinRowMap, mainFact);
		// Without generated rows no keys can repeat, so rows are emitted as they are.
		if (joinRows.isEmpty()) {
			for (RowX row : rows) {
				collector.collect(row);
			}
		} else {// 需要重新汇总数据
			List<RowX> newRows = new ArrayList<RowX>();
			newRows.addAll(rows);
			newRows.addAll(joinRows);
			DataSet reDs = ProcessCalcHelper.getDataSetFromRowx(newRows, sourceRowMeta);
			// Generated rows for the same cost object and key are merged with existing rows, so
			// one row per key is emitted.
			reDs = ProcessCalcHelper.datasetGroupSum(reDs, groupFields, this.amtFields, new String[] {"matprecision"})
					.select(reDs.getRowMeta().getFieldNames());
			newRows = ProcessCalcHelper.getRowxsFromDs(reDs, sourceRowMeta);
			for (RowX row : newRows) {
				collector.collect(row);
			}
		}
		// The last step carries nothing further.
		if (index >= cbinfos.size() - 1) {
			return;
		}
		ProcessStructInfo nextInfo = cbinfos.get(index + 1);
		List<RowX> nextRows = new ArrayList<RowX>();
		// Only main-product rows carry forward; carry = completed amount plus this step's
		// completed-receipt diff.
		for (RowX row : mainRows) {
			BigDecimal comqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comqty");
			BigDecimal comamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comamt");
			BigDecimal diffqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "diffqty");
			BigDecimal diffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "diffamt");
			BigDecimal carryqty = comqty.add(diffqty);
			BigDecimal carryamt = comamt.add(diffamt);
			// Rows with nothing to carry are skipped, so the next step gets no empty carry rows.
			if (carryqty.compareTo(BigDecimal.ZERO) == 0 && carryamt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			RowX newRow = copyRow(row);
			// The copy is re-keyed to the next step, so the next call's processentryid filter
			// picks it up as carry-in.
			newRow.set(sourceRowMeta.getFieldIndex("costcenter"), nextInfo.getCostcenterId());
			newRow.set(sourceRowMeta.getFieldIndex("processentryid"), nextInfo.getProcessentryid());
			newRow.set(sourceRowMeta.getFieldIndex("carryqty"), comqty.add(diffqty));
			newRow.set(sourceRowMeta.getFieldIndex("carryamt"), comamt.add(diffamt));
			nextRows.add(newRow);
		}
		// Tells the next call to group-sum, because these carry rows may share keys with that
		// step's existing rows.
		boolean addCaryQty = false;
		if (!nextRows.isEmpty()) {
			DataSet ds = ProcessCalcHelper.getDataSetFromRowx(nextRows, sourceRowMeta);
			resultInfoDs = resultInfoDs.union(ds);
			addCaryQty = true;
		}
		// Recursion depth equals the number of route steps; each call collects its own step's
		// rows.
		this.processInCalc(cbinfos, index + 1, mainCostobjectId, resultInfoDs, addCaryQty, collector);
	}

	/**
	 * 处理金额差异，按成本对象比较产品行与项目行的期末、差异、转半成品差异金额，并调整到对应行
	 * mainFact：主产品进入完工，否则进入半成品
	 * @param joinRows
	 * @param mainRows
	 * @param mainJoinRowMap
	 * @param mainFact
	 */
	private void dealDiff(List<RowX> joinRows, List<RowX> mainRows, Map<RowX, List<RowX>> mainJoinRowMap,
							  boolean mainFact) {
		// Per cost object: [0..2] are end, diff and stockdiff amounts of datatype "1" rows, and
		// [3..5] are the same amounts for all other rows.
		Map<Long, BigDecimal[]> cbRowAmtMap = new HashMap<Long, BigDecimal[]>(10);// 产品行、项目行的期末、差异、转库差异
		for (RowX row : joinRows) {
			addCbStockDiffAmt(cbRowAmtMap, row);
		}
		for (RowX row : mainRows) {
			addCbStockDiffAmt(cbRowAmtMap, row);
		}
		Map<Long, BigDecimal[]> costobjectDiffMap = new HashMap<Long, BigDecimal[]>();// 维度：期末差异、完工入库差异、半成品入库差异
		boolean hasRep = false;// 是否转分步
		boolean hasStock = false;// 是否转半成品
		boolean mainRep = false;// 主产品是否有完工入库
		// mainRep becomes true if any cost object has a nonzero datatype "1" diff amount.
		for (Map.Entry<Long, BigDecimal[]> entry : cbRowAmtMap.entrySet()) {
			if (entry.getValue()[1].compareTo(BigDecimal.ZERO) != 0) {
				mainRep = true;
			}
			// 项目行期末金额-产品行期末金额
			BigDecimal endamt = entry.getValue()[3].subtract(entry.getValue()[0]);
			// 项目行完工入库差异-产品行完工入库差异
			BigDecimal diffamt = entry.getValue()[4].subtract(entry.getValue()[1]);
			// 项目行转半成品差异-产品行转半成品差异
			BigDecimal stockdiffamt = entry.getValue()[5].subtract(entry.getValue()[2]);
			// 期末差异
			if (endamt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal[] val = costobjectDiffMap.computeIfAbsent(entry.getKey(), t -> new BigDecimal[] {
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
				val[0] = val[0].add(endamt);
			}
			// 完工入库差异
			if (diffamt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal[] val = costobjectDiffMap.computeIfAbsent(entry.getKey(), t -> new BigDecimal[] {
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
				val[1] = val[1].add(diffamt);
				hasRep = true;
			}
			// 转半成品差异
			if (stockdiffamt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal[] val = costobjectDiffMap.computeIfAbsent(entry.getKey(), t -> new BigDecimal[] {
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
				val[2] = val[2].add(stockdiffamt);
				hasStock = true;
			}
		}
		// When nothing differs, both tail handling and dealEquality are skipped.
		if (costobjectDiffMap.isEmpty()) {
			return;
		}
		// 有合并生成行时，把转半成品差异调整到对应行上
		if (!joinRows.isEmpty()) {
			// Links each generated row to the main row it was copied from, for cost objects that
			// need adjustment only.
			Map<RowX, RowX> joinToMainRowMap = new HashMap<RowX, RowX>();
			for (Map.Entry<RowX, List<RowX>> entry : mainJoinRowMap.entrySet()) {
				for (RowX row : entry.getValue()) {
					Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
					if (!costobjectDiffMap.containsKey(costobject)) {
						continue;
					}
					joinToMainRowMap.put(row, entry.getKey());
				}
			}
			//以主产品为单位求出本成本对象下主产品的最大的差异金额
			Map<Long, RowX> joinRowMap = new HashMap<Long, RowX>();
			// For each cost object one datatype "1" generated row is chosen: it replaces the held
			// row when the held row is costlevel "2" and it is not; otherwise it replaces it when
			// its absolute stockdiffamt is larger.
			for (RowX row : joinRows) {
				Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));// 成本对象
				if (!costobjectDiffMap.containsKey(costobject)) {// 不需要调整
					continue;
				}
				String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
				if ("1".equals(datatype)) {// 合并子产品的主产品记录
					RowX maxRow = joinRowMap.get(costobject);
					if (maxRow == null) {
						joinRowMap.put(costobject, row);
					} else {
						// 计划外分步，差异分摊到计划的主产品上
						String costlevel = row.getString(sourceRowMeta.getFieldIndex("costlevel"));
						String mcostlevel = maxRow.getString(sourceRowMeta.getFieldIndex("costlevel"));
						if ("2".equals(mcostlevel) && !"2".equals(costlevel)) {// 记录计划的主产品
							joinRowMap.put(costobject, row);
						} else {
							BigDecimal amt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockdiffamt");
							BigDecimal mamt = ProcessCalcHelper.getBigDecimalVal(maxRow, sourceRowMeta, "stockdiffamt");
							if (amt.abs().compareTo(mamt.abs()) > 0) {
								joinRowMap.put(costobject, row);
							}
						}
					}
				}
			}
			// Debug tracing is active only when a debug id is set and that cost object has a
			// difference.
			boolean debugLog = !CadEmptyUtils.isEmpty(processCalcParam.getDebugCostobjectId()) &&
					costobjectDiffMap.containsKey(processCalcParam.getDebugCostobjectId());
			if (debugLog) {
				logger.info("pcCalcIn-{}-{}-{}-{}",
						processCalcParam.getDebugCostobjectId(),
						mainFact,
						mainRep,
						hasRep);
			}
			// 把转半成品差异调整到对应行
			for (Map.Entry<Long, RowX> entry : joinRowMap.entrySet()) {
				// 本成本对象的差异金额
				BigDecimal[] entryVal = costobjectDiffMap.get(entry.getKey());
				// 本成本对象的转半成品差异
				BigDecimal stockdiffamt = entryVal[2];
				if (stockdiffamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				// By default the offset is taken from the main row that produced the chosen row;
				// without that link the entry is skipped.
				RowX diffRow = joinToMainRowMap.get(entry.getValue());
				if (diffRow == null) {
					continue;
				}
				List<RowX> mainJoinRows = mainJoinRowMap.get(diffRow);// 主产品生成的项目产品
				String diffField = "stockdiffamt";
				// 主产品未完工且无完工入库时，差异叠加到同一主行生成的其他有差异的行上
				if (mainJoinRows != null && !mainFact && !mainRep) {
					for (RowX joinRow : mainJoinRows) {
						Long costobject = joinRow.getLong(sourceRowMeta.getFieldIndex("costobject"));
						BigDecimal[] joinVal = costobjectDiffMap.get(costobject);
						if (joinRow != entry.getValue() && joinVal != null && joinVal[2].compareTo(BigDecimal.ZERO) != 0) {
							diffRow = joinRow;
							joinVal[2] = joinVal[2].add(stockdiffamt);// 叠加到别人身上
							logger.info("pcCalcIn-difffield-source-to-{}-{}-{}", processCalcParam.getDebugCostobjectId(),
									entry.getKey(), costobject);
							break;
						}
					}
				} else if (!mainFact) {
					diffField = mainRep ? "diffamt" : "endamt";
					if (mainRep) {
						hasRep = true;
					}
				} else {
					hasStock = true;
				}
				if (debugLog) {
					logger.info("pcCalcIn-difffield-{}-{}-{}", processCalcParam.getDebugCostobjectId(),
							entry.getKey(), diffField);
				}
				// The same amount is subtracted from diffRow and added to the chosen row, so the
				// total is unchanged: a 0.01 gap moves 0.01 from one to the other.
				diffRow.set(sourceRowMeta.getFieldIndex(diffField),
						ProcessCalcHelper.getBigDecimalVal(diffRow, sourceRowMeta, diffField).subtract(stockdiffamt));
				entry.getValue().set(sourceRowMeta.getFieldIndex("stockdiffamt"),
						ProcessCalcHelper.getBigDecimalVal(entry.getValue(), sourceRowMeta, "stockdiffamt")
								.add(stockdiffamt));
				// Cleared, so a later row that adds to this entry starts from zero.
				entryVal[2] = BigDecimal.ZERO;
			}
		}
		// 转半成品差异尾差处理
		if (hasStock) {
			// Tail handling runs on main rows only, at amount scale, and only for fields that had
			// a difference or took an offset.
			ProcessCalcHelper.tailDiff(mainRows, "stockdiffamt", "stockdiffamt", processCalcParam.getAmtPricision(),
					sourceRowMeta, false);
		}
		if (hasRep) {// 完工入库差异尾差处理
			ProcessCalcHelper.tailDiff(mainRows, "diffamt", "diffamt", processCalcParam.getAmtPricision(),
					sourceRowMeta, false);
		}
		// Runs last, so the balance check sees every earlier adjustment.
		this.dealEquality(mainRows, mainJoinRowMap);
	}

	/**
	 * Adds one row's end, diff and stockdiff amounts to its cost object's six sums, in the product
	 * slots for datatype "1" and in the other slots otherwise.
	 */
	private void addCbStockDiffAmt(Map<Long, BigDecimal[]> cbRowAmtMap, RowX row) {
		Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
		String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
		BigDecimal[] cbRowAmts = cbRowAmtMap.computeIfAbsent(costobject, t -> new BigDecimal[] {
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
		BigDecimal endamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endamt");
		BigDecimal diffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "diffamt");
		BigDecimal stockdiffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockdiffamt");
		if ("1".equals(datatype)) {// 产品
			cbRowAmts[0] = cbRowAmts[0].add(endamt);
			cbRowAmts[1] = cbRowAmts[1].add(diffamt);
			cbRowAmts[2] = cbRowAmts[2].add(stockdiffamt);
		} else {// 项目
			cbRowAmts[3] = cbRowAmts[3].add(endamt);
			cbRowAmts[4] = cbRowAmts[4].add(diffamt);
			cbRowAmts[5] = cbRowAmts[5].add(stockdiffamt);
		}
	}

	/**
	 * 处理金额精度差异，期末要等于期初金额加上各发生额
	 * @param mainRows
	 * @param mainJoinRowMap
	 */
	private void dealEquality(List<RowX> mainRows, Map<RowX, List<RowX>> mainJoinRowMap) {
		// These flags are set across all main rows, so every row sends its residual to the same
		// field.
		boolean hasEndamt = false;
		boolean hasDiffAmt = false;
		boolean hasStockAmt = false;
		// 检查各金额字段是否有值
		for (RowX row : mainRows) {
			BigDecimal endamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endamt");
			BigDecimal diffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "diffamt");
			BigDecimal stockdiffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockdiffamt");
			if (endamt.compareTo(BigDecimal.ZERO) != 0) {
				hasEndamt = true;
			}
			if (diffamt.compareTo(BigDecimal.ZERO) != 0) {
				hasDiffAmt = true;
			}
			if (stockdiffamt.compareTo(BigDecimal.ZERO) != 0) {
				hasStockAmt = true;
			}
		}
		for (RowX row : mainRows) {
			BigDecimal startamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "startamt");
			BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "curramt");
			BigDecimal carryamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "carryamt");
			BigDecimal totalcomamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalcomamt");
			BigDecimal endstdamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endstdamt");
			// endstdamt has already been cleared in a finish calculation, so it is read after that
			// change.
			BigDecimal calcEndamt = startamt.add(curramt).add(carryamt).subtract(totalcomamt).subtract(endstdamt);// 期末金额
			BigDecimal endamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "endamt");
			BigDecimal diffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "diffamt");
			BigDecimal stockdiffamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "stockdiffamt");
			BigDecimal srcStockdiffamt = stockdiffamt;
			List<RowX> genRows = mainJoinRowMap.get(row);
			if (genRows != null) {
				for (RowX genRow : genRows) {
					stockdiffamt = stockdiffamt.add(ProcessCalcHelper.getBigDecimalVal(genRow, sourceRowMeta, "stockdiffamt"));
				}
			}
			// Example: 100.00 expected − end 40.00 − diff 30.00 − stock (own plus generated) 29.99
			// leaves a residual of 0.01.
			calcEndamt = calcEndamt.subtract(endamt).subtract(diffamt).subtract(stockdiffamt);
			if (calcEndamt.compareTo(BigDecimal.ZERO) != 0) {
				if (hasEndamt) {
					row.set(sourceRowMeta.getFieldIndex("endamt"), endamt.add(calcEndamt));
				} else if (hasDiffAmt) {
					row.set(sourceRowMeta.getFieldIndex("diffamt"), diffamt.add(calcEndamt));
				} else if (hasStockAmt) {
					// The row's own stockdiffamt is corrected; generated rows were counted only to
					// measure the residual.
					row.set(sourceRowMeta.getFieldIndex("stockdiffamt"), srcStockdiffamt.add(calcEndamt));
				} else { // 都为0时，加到期末
					row.set(sourceRowMeta.getFieldIndex("endamt"), endamt.add(calcEndamt));
				}
			}
		}
	}

	/**
	 * Returns a copy with every quantity and amount field zeroed, so when it is summed with other
	 * rows it adds only the fields set on it afterwards.
	 */
	private RowX copyRow(RowX row) {
		RowX newRow = row.copy();
		newRow.set(sourceRowMeta.getFieldIndex("carryqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("carryamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("currqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("comqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("comamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("stockqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("stockamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endstdqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endstdamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("totalcomqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("totalcomamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("diffqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("diffamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("stockdiffqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("stockdiffamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("sumqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("sumamt"), BigDecimal.ZERO);
		return newRow;
	}

}
