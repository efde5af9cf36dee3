/*
 * When the input arguments ask for a profit-center calculation, this action computes the
 * unabsorbed cost that goes to the counter profit center for one cost account and period. It first
 * deletes that account and period's existing counter-profit-center records in sca_unabsorbdiff. It
 * then reads manufacturing fee allocations and resource absorption flagged for the counter profit
 * center. It sums both to cost center, cost object, profit center, element and sub-element, unions
 * them and sums again. An AlgoX job groups the result by cost center, cost object and profit
 * center, and ScaProfitCenterSaveFunction saves one record per group. The clearing step must run
 * before the job, or a rerun would leave the earlier records beside the new ones.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 成本计算的函数 对方利润中心未分配费用计算
 */
public class ScaProfitCenterAction extends AbstractCalcAction{

	private static final Log logger = LogFactory.getLog(ScaProfitCenterAction.class);
	
	/**
	 * Serves as the key for every query in this class and as the AlgoX session name.
	 */
	protected static final String algoKey = ScaProfitCenterAction.class.getName();
	
	/**
	 * Set at the start of doExecute, and ScaProfitCenterSaveFunction receives the same object; the
	 * helper methods take the arguments as a parameter instead of reading this field.
	 */
	private CostCalcArgs args;
	
	@Override
	protected void doExecute() {
		logger.info("利润中心-未吸收费用成本计算");
		long start = System.currentTimeMillis();
		args = getContext().getInputArgs();
		// 1: 是否有对方利润中心
		if (!args.isProfitCenterCalc()) {
			// The return comes before the clearing step, so records from an earlier run stay in
			// place when the flag is off.
			return;
		}
		// 清除数据
		clearOtherProfitCenterData(args);
		
		// 2: 数据准备 
		// 取数，进入算子： 对方利润中心，工单维度，CO维度
		// 取制造费用分配，以及吸收费用，合并为一个dataset进入算子
		// 取制造费用分配
		DataSet mfgAlloc = buildMfgFeeAllocDataSet(args);
		// 细粒度汇总到计算维度(成本中心+co+对方利润中心+要素+子要素)
		mfgAlloc = mfgAlloc
				.groupBy(
						new String[] { "costCenterId", "costObjectId", "profitcenterId", "elementId", "subElementId" })
				.sum("mfgcooAmount").sum("sorbAmount").finish();
		// 取吸收费用
		DataSet absorb = buildMfgAbsorbDataSet(args);
		//计算维度工单CO，取字段细粒度汇总到计算维度
		absorb = absorb
				.groupBy(
						new String[] { "costCenterId", "costObjectId", "profitcenterId", "elementId", "subElementId" })
				.sum("mfgcooAmount").sum("sorbAmount").finish();
		// 数据合并
		DataSet mfgAllocNew = mfgAlloc.union(absorb)
				.groupBy(new String[] { "costCenterId", "costObjectId", "profitcenterId", "elementId", "subElementId" })
				.sum("mfgcooAmount").sum("sorbAmount").finish();
		
		// 3. 计算，组内分组聚合
		JobSession session = AlgoX.createSession(algoKey);
		// Each merged row now holds both amounts for its key, because allocation rows bring 0.00
		// as sorbAmount and absorption rows bring 0.00 as mfgcooAmount; for example, 500 allocated
		// and 320 absorbed on one element end up in one row with 500 and 320.
		DataSetX dataSetX = session.fromInput(new DataSetInput(mfgAllocNew));
		// Element and sub-element stay inside each group, so each group yields one record whose
		// entries are its element pairs.
		dataSetX = dataSetX.groupBy(new String[] { "costCenterId", "costObjectId", "profitcenterId" })
				.reduceGroup(new ScaProfitCenterSaveFunction(args));
		// The reduce function saves its records itself and emits nothing, so the job output is
		// discarded.
		dataSetX.output(new IgnoreOutput());
		
		// 4. 提交任务，信息收集
		try {
			logger.info("【对方利润中心计算结果单数据保存】开始");
			long inStart = System.currentTimeMillis();
			// The commit runs the job and waits for it for at most two hours; any failure is
			// logged and rethrown so the caller sees it.
			session.commit(2, TimeUnit.HOURS);
			logger.info("【对方利润中心计算结果单数据保存】结束，耗时{}", (System.currentTimeMillis() - inStart));
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
		logger.info("利润中心-未吸收费用成本计算：结束。耗时{}", (System.currentTimeMillis() - start));
	}
	
	/**
	 * 清除对方利润中心数据
	 * @param args
	 */
	private void clearOtherProfitCenterData(CostCalcArgs args) {
		QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		// 对方利润中心
		filter.and("isotherprofitcenter", "=", "1");
		
		// 查询要删除的id
		List<Long> idList = new ArrayList<>(64);
		// Only ids are read, and try-with-resources closes the query result before the delete
		// starts.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", "id", filter.toArray(),
				null);) {
			for (Row row : dataSet) {
				idList.add(row.getLong("id"));
			}
		}
		// 删除
		if (!idList.isEmpty()) {
			// Deletes are done in chunks of 2000 ids so that each IN filter stays bounded; for
			// example, 4500 ids give three deletes of 2000, 2000 and 500.
			List<List<Long>> lists = Lists.partition(idList, 2000);
			for (List<Long> list : lists) {
				DeleteServiceHelper.delete("sca_unabsorbdiff", new QFilter[] { new QFilter("id", "in", list.toArray()) });
			}
		}
	}
	
	/**
	 * 制造费用分配：对方利润中心，工单维度
	 * @param args
	 * @return
	 */
	public DataSet buildMfgFeeAllocDataSet(CostCalcArgs args) {
		QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		// Only allocations whose allocstatus is 2 are included.
		filter.and("allocstatus", "=", "2");
		// 对方利润中心
		filter.and("isotherprofitcenter", "=", "1");
		// sorbAmount is the constant 0.00 so that this set has the same columns as the absorption
		// set, which the later union needs.
		String selectFields = "entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId,"
				+ "profitcenter as profitcenterId,element as elementId,subelement as subElementId,"
				+ "entryentity.allocamt as mfgcooAmount,0.00 as sorbAmount";
		DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeeallocco", selectFields, filter.toArray(),
				null);
		logger.info("【对方利润中心取制造费用分配】条件:{}", filter.toString());
		return dataset;
	}
	
	/**
	 * 吸收费用
	 * @param args
	 * @return
	 */
	private DataSet buildMfgAbsorbDataSet(CostCalcArgs args) {
		QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		// 对方利润中心
		filter.and("isotherprofitcenter", "=", "1");
		// This mirrors the allocation select: mfgcooAmount is fixed at 0.00 and the absorbed
		// amount fills sorbAmount.
		String selectFields = "costcenter as costCenterId,costobject as costObjectId,"
				+ "profitcenter as profitcenterId,entryentity.element as elementId,"
				+ "entryentity.subelement as subElementId,0.00 as mfgcooAmount,entryentity.amount as sorbAmount";
		DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceabsorb", selectFields, filter.toArray(),
				null);
		logger.info("【对方利润中心取费用吸收】条件:{}", filter.toString());
		return dataset;
	}
	
}
