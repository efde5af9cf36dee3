/*
 * This reduce function takes the rows of one cost center, cost object and profit center group and
 * saves one audited sca_unabsorbdiff record with difference type 4. The head comes from the first
 * row and from the calculation arguments. Each row becomes an entry whose amount is the allocated
 * amount minus the absorbed amount, and rows whose difference is zero are left out. The function
 * saves directly and emits nothing to the collector.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 对方利润中心 保存函数
 */
public class ScaProfitCenterSaveFunction extends GroupReduceFunction {

	private CostCalcArgs args; 
	
	public ScaProfitCenterSaveFunction(CostCalcArgs args) {
		this.args = args;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// The rows are copied into a list so the first row can supply the head fields and the list
		// can then be walked for the entries.
		List<RowX> rowList = Lists.newArrayList();
		for (RowX row : rows) {
			rowList.add(row);
		}
		if (rowList.isEmpty()) {
			return;
		}
		// Every row in a group shares these three grouping values, so reading them from the first
		// row is enough.
		Long costCenterId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("costCenterId"));
		Long costobjectId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("costObjectId"));
		Long profitcenterId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("profitcenterId"));
		// 构建dto
		DynamicObject bill = this.createBillHead(costCenterId, costobjectId);
		bill.set("profitcenter_id", profitcenterId);
		bill.set("isotherprofitcenter", "1");
		// 单据体
		DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
		// seq counts only the entries actually added and starts at 0, so skipped rows leave no
		// gaps in the numbering.
		int i=0;
		for (RowX row : rowList) {
			// Example: 500 allocated minus 320 absorbed gives an entry of 180, and 200 minus 200
			// is skipped. A negative result, where absorption is larger than allocation, is kept.
			BigDecimal amount = row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("mfgcooAmount"))
					.subtract(row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("sorbAmount")));
			if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
				DynamicObject newEntity = entryentity.addNew();
				newEntity.set("element", row.getLong(this.getSourceRowMeta().getFieldIndex("elementId")));
				newEntity.set("subelement", row.getLong(this.getSourceRowMeta().getFieldIndex("subElementId")));
				newEntity.set("amount", amount);
				newEntity.set("seq", i++);
			}
		}
		// The head is saved even when no entry was added.
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	private DynamicObject createBillHead(Long costCenterId, Long mainCostObjectId) {
		DynamicObject unAbsorbDiff = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
		StringBuilder sb = new StringBuilder();
		// The bill number is a fixed prefix, a hyphen and a newly generated string id, so each
		// record gets a different number.
		sb.append("WXSFYCYD").append('-').append(ID.genStringId());
		unAbsorbDiff.set("billno", sb.toString());// 未吸收费用转对方利润中心单据编号
		unAbsorbDiff.set("period", args.getPeriodId());
		unAbsorbDiff.set("org", args.getOrgId());// 核算组织
		unAbsorbDiff.set("costaccount", args.getCostAccountId());// 成本账簿
		unAbsorbDiff.set("currency", args.getCurrencyId());// 币别
		unAbsorbDiff.set("costcenter", costCenterId);// 成本中心
		unAbsorbDiff.set("costobject", mainCostObjectId);// 成本对象（主机）
		unAbsorbDiff.set("difftype", "4");// 差异类型 4未吸收费用转对方利润中心
		// The factory is set only when multi-factory mode is on.
		if (args.isEnableMulFactory()) {
			unAbsorbDiff.set("manuorg", args.getManuOrgId());// 工厂
		}
		// 审核状态 已审核
		Date date = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		unAbsorbDiff.set("billstatus", "C");
		unAbsorbDiff.set("createtime", date);
		unAbsorbDiff.set("auditdate", date);
		unAbsorbDiff.set("modifytime", date);
		unAbsorbDiff.set("creator_id", userId);
		unAbsorbDiff.set("modifier_id", userId);
		unAbsorbDiff.set("auditor_id", userId);
		return unAbsorbDiff;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// The result layout is the input layout, although no rows are emitted.
		return this.sourceRowMeta;
	}

}
