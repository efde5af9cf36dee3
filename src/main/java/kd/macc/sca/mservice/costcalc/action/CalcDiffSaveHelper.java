/*
 * Rebuilds a period's difference bills for a group of cost objects, either unabsorbed differences
 * (sca_unabsorbdiff) or finish differences (sca_finishdiffbill). Each public entry first deletes
 * the bills in scope that have no voucher, together with their unvouchered standard cost
 * difference adjustment bills. It then reads back the bills that survived with their amounts
 * negated and unions them with the newly calculated amounts, so after grouping only the net change
 * is left. The rows are joined with cost object attributes, sorted, and turned into one bill per
 * cost object, process entry and source entry. Matching calc results are then flagged, and the
 * bills are saved, optionally after their amounts are sent on through ScaCalcDiffSendCalHelper.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;

/**
 * 保存未入库差异和完工调整金额
 */
public class CalcDiffSaveHelper {

	private static final Log logger = LogFactory.getLog(CalcDiffSaveHelper.class);

	public CalcDiffSaveHelper() {

	}

	
	/**
	 * 保存未分摊成本差异及结转数据<br>
	 * 
	 * @param processCalcParam 核算参数
	 * @param mainJoinCostobjectIds 主产品成本对象(含联产品)
	 * @param currencyId 本位币ID
	 * @param factDataSet 差异金额
	 */
	public static void saveUnAbsourbDiff(ProcessInCalcParam processCalcParam,  List<Long> mainJoinCostobjectIds, Long currencyId, DataSet factDataSet) {
		// 垃圾数据删除
		delDiffBill(processCalcParam, mainJoinCostobjectIds, "sca_unabsorbdiff");
		// 获取重新结转差异
		DataSet unAbsourbDiffDataSet = getExistsUnAbsourbDiffResult(processCalcParam,mainJoinCostobjectIds);
		// 核算得到的差异金额
		factDataSet = factDataSet.select(new String[] { "costobject", "processentryid", "sourcebillentry", "difftype", "element",
				"subelement", "stockamt", "factbillno", "factentryno" });
		// 差异类型多可能会重复的
		factDataSet = factDataSet.union(unAbsourbDiffDataSet);
		// Sums per full key and drops zero totals. For example, a new amount of 100 against a kept
		// bill of 100 gives 100 and -100, which sum to 0 and the row is dropped. A new amount of
		// 150 gives a 50 row.
		factDataSet = factDataSet.groupBy(
				new String[] { "costobject", "processentryid", "sourcebillentry", "factbillno", "factentryno", "difftype", "element", "subelement" })
				.sum("stockamt").finish().filter("stockamt!=0");
		// 关联成本对象信息后重新排序
		QFilter filter = new QFilter("id", "in", mainJoinCostobjectIds);
		// The id is aliased to costobject so it can act as the join key. The cost center is
		// aliased to ctcostcenter so it doesn't clash with a difference column.
		DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject",
				"id costobject,costcenter ctcostcenter,manuorg,material,material.baseunit unit,auxpty", filter.toArray(), null);
		// The sort by costobject, processentryid and sourcebillentry is required.
		// genUnAbsourbDiffDyns starts a new bill only when this key differs from the previous row,
		// so unsorted rows would split one key over several bills.
		factDataSet = factDataSet.join(cbDs)
				.on("costobject", "costobject")
				.select(factDataSet.getRowMeta().getFieldNames(), new String[] { "ctcostcenter", "material", "manuorg", "unit","auxpty" })
				.finish().orderBy(new String[] { "costobject", "processentryid", "sourcebillentry" });
		// 保存差异
		Set<Long> sourcebillentryIds = new HashSet<>(10);
		// sourcebillentryIds is an output parameter. The generator adds each row's source entry
		// id, with 0 for null, and the set is later passed to saveCalcDiff.
		List<DynamicObject> unAbsourbDiffDyns = genUnAbsourbDiffDyns(factDataSet, processCalcParam, currencyId,sourcebillentryIds);

		// This runs before the empty check, but with an empty list it finds no flagged bill and
		// returns at once.
		updateUnAllocDiff(processCalcParam, unAbsourbDiffDyns);

		// 数据可以为空 不影响结转
		if (unAbsourbDiffDyns.isEmpty()) {
			// The earlier deletion of unvouchered bills stays in effect even when nothing new is
			// saved.
			return;
		}

		// 获取成本参数扣减的配置项
		boolean sendCal = ScaCalcDiffSendCalHelper.getCostparamReduct(processCalcParam.getCostaccountId());
		// 差异结转和保存
		saveCalcDiff(processCalcParam, mainJoinCostobjectIds, unAbsourbDiffDyns, sourcebillentryIds, "sca_unabsorbdiff",sendCal);
	}
	/*
	 * 更新标志
	 * 在独立事务中执行
	 */	
	private static void updateUnAllocDiff(ProcessInCalcParam processCalcParam, List<DynamicObject> unAbsourbDiffDyns) {
		// Collects the cost objects of bills marked isunallocdiff. The generators set that mark
		// when the bill has no source entry (id 0).
		Set<Long> cbIds = new HashSet<>(10);
		for (DynamicObject dyn:unAbsourbDiffDyns) {
			boolean isunallocdiff = dyn.getBoolean("isunallocdiff");
			if (!isunallocdiff) {
				continue;
			}
			cbIds.add(dyn.getLong("costobject"));
		}
		if (cbIds.isEmpty()) {
			return;
		}
		Set<Long> mainCbIds = new HashSet<>(10);
		//主产品查询 
		QFilter filter = new QFilter("id", "in", cbIds);
		// Maps each cost object to its main product. An empty mainproobj means the cost object is
		// itself the main product, so its own id is used.
		DataSet resultDs = QueryServiceHelper.queryDataSet("diff_cb", "cad_costobject",
				"id,mainproobj", filter.toArray(), null);
		for (Row row:resultDs) {
			Long mainproobj = row.getLong("mainproobj");
			if (CadEmptyUtils.isEmpty(mainproobj)) {
				mainCbIds.add(row.getLong("id"));
			}else {
				mainCbIds.add(mainproobj);
			}
		}
		resultDs.close();
		//获取ids 
		filter = new QFilter("org", "=", processCalcParam.getOrgId());
		filter.and("costaccount", "=", processCalcParam.getCostaccountId());
		filter.and("period", "=", processCalcParam.getPeriodId());
		filter.and("costobject", "in", mainCbIds);
		// Finds the calc result rows for the same org, cost account and period, restricted to
		// those main products.
		resultDs = QueryServiceHelper.queryDataSet("diff_result", "sca_calcresult",
				"id", filter.toArray(), null);
		List<Long> resultIds = new ArrayList<>(10);
		for (Row row:resultDs) {
			resultIds.add(row.getLong("id"));
		}
		resultDs.close();
		// Splits the ids into batches of 500 so each IN list stays bounded. Each batch gets its
		// own update statement.
		List<List<Long>> splitLists = Lists.partition(resultIds, 500);
		for (List<Long> batchIds:splitLists) {
			// The ids are Long values, so the spliced IN list contains only digits and commas.
			String sql = String.format("update t_sca_calcresult set fisunallocdiff = '1' where fid in (%s)", getUpdateInSql(batchIds));
			//分库分表匹配
			try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
					new HintCondition("fperiodid", "=", processCalcParam.getPeriodId()),
					new HintCondition("forgid", "=", processCalcParam.getOrgId()))){
				// The sharding hint on period and org routes the raw update to the matching
				// t_sca_calcresult shard. It is closed again after each batch.
				executeBatch(sql);
			}
		}
	}
	private static void  executeBatch(String sql) {
		// TX.requiresNew runs the update in its own transaction, apart from any transaction the
		// caller holds, as the method comment above updateUnAllocDiff states.
		try (TXHandle handle = TX.requiresNew()) {
			DB.execute(CommonUtils.getCalDBRouteKey(),sql);
		}
	}

	/**
	 * Joins the ids with commas by prefixing each one and cutting the first character. For
	 * example, [5, 7] builds ",5,7" and returns "5,7". An empty or null list yields "0" so the IN
	 * clause stays valid.
	 */
	private static String getUpdateInSql(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		for (Long id:ids) {
			sb.append(",").append(id);
		}
		return sb.substring(1);
	}
	/**
	 * 保存完工转差异及结转数据<br>
	 * 此方法以差异类型、产品平衡后金额进行差异结转
	 * 
	 * @param processCalcParam 核算参数
	 * @param mainJoinCostobjectIds 主产品成本对象(含联产品)
	 * @param currencyId 本位币ID
	 * @param factDataSet 差异金额
	 */
	public static void saveFinishDiff(ProcessInCalcParam processCalcParam,  List<Long> mainJoinCostobjectIds, Long currencyId, DataSet factDataSet) {
		// 垃圾数据删除
		delDiffBill(processCalcParam, mainJoinCostobjectIds, "sca_finishdiffbill");
		// 获取重新结转差异
		DataSet finishDiffDataSet = getExistsFinishDiffResult(processCalcParam,mainJoinCostobjectIds);
		// 核算得到的差异金额
		factDataSet = factDataSet.select(new String[] { "costobject", "processentryid", "sourcebillentry", "difftype", "element",
				"subelement", "stockamt", "factbillno", "factentryno" });
		// 差异类型多可能会重复的
		factDataSet = factDataSet.union(finishDiffDataSet);
		factDataSet = factDataSet.groupBy(
				new String[] { "costobject", "processentryid", "sourcebillentry", "factbillno", "factentryno", "difftype", "element", "subelement" })
				.sum("stockamt").finish().filter("stockamt!=0");
		// 关联成本对象信息后重新排序
		QFilter filter = new QFilter("id", "in", mainJoinCostobjectIds);
		DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject",
				"id costobject,costcenter ctcostcenter,manuorg,material,material.baseunit unit,auxpty", filter.toArray(), null);
		factDataSet = factDataSet.join(cbDs)
				.on("costobject", "costobject")
				.select(factDataSet.getRowMeta().getFieldNames(), new String[] { "ctcostcenter", "material", "manuorg", "unit","auxpty" })
				.finish().orderBy(new String[] { "costobject", "processentryid", "sourcebillentry" });
		// 保存差异
		Set<Long> sourcebillentryIds = new HashSet<>(10);
		List<DynamicObject> finishDiffDyns = genFinishDiffDyns(factDataSet, processCalcParam, currencyId,sourcebillentryIds);

		// Same flow as saveUnAbsourbDiff, except that the send configuration is read before the
		// empty check, and the save is skipped instead of returning early.
		updateUnAllocDiff(processCalcParam, finishDiffDyns);
		// 获取成本参数扣减的配置项
		boolean sendCal = ScaCalcDiffSendCalHelper.getCostparamReduct(processCalcParam.getCostaccountId());

		// 数据可以为空 不影响结转
		if (!finishDiffDyns.isEmpty()) {
			// 差异结转和保存
			saveCalcDiff(processCalcParam, mainJoinCostobjectIds, finishDiffDyns, sourcebillentryIds, "sca_finishdiffbill",sendCal);
		}
	}

	/**
	 * 产生更新数据
	 */
	private static List<DynamicObject> genFinishDiffDyns(DataSet factDataSet, ProcessInCalcParam processCalcParam,Long currencyId,Set<Long> sourcebillentryIds ) {
		// Builds one sca_finishdiffbill per consecutive key from the sorted rows. Every row
		// becomes an entry line carrying difftype, element, subelement and amount. Null
		// processentryid and sourcebillentry values are treated as 0 both in the key and on the
		// bill.
		List<DynamicObject> finishDiffDyns = new ArrayList<>(10);
		String lastKey = null;
		DynamicObject finishDiffBill = null;
		Long userId = RequestContext.get().getCurrUserId();
		Date date =  TimeServiceHelper.now();
		for (Row row : factDataSet) {
			Long costobjectId = row.getLong("costobject");
			Long processentryid = row.getLong("processentryid");
			Long sourcebillentry = row.getLong("sourcebillentry");
			if (processentryid == null) {
				processentryid = 0L;
			}
			if (sourcebillentry == null) {
				sourcebillentry = 0L;
			}
			sourcebillentryIds.add(sourcebillentry);
			// For example, cost object 1001 with no process entry and no source entry gives the
			// key "1001@0@0".
			String key = String.format("%s@%s@%s", costobjectId, processentryid, sourcebillentry);
			if (!key.equals(lastKey)) {
				lastKey = key;
				finishDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
				finishDiffBill.set("id", ID.genLongId());
				finishDiffBill.set("period", processCalcParam.getPeriodId());
				finishDiffBill.set("org", processCalcParam.getOrgId());
				finishDiffBill.set("costaccount", processCalcParam.getCostaccountId());
				finishDiffBill.set("costobject", costobjectId);
				finishDiffBill.set("currency", currencyId);
				// proallocgen is "0" when the calculation is a finish calculation and "1"
				// otherwise.
				finishDiffBill.set("proallocgen", processCalcParam.isFinishCalc() ? "0" : "1"); 
				finishDiffBill.set("costcenter", row.getLong("ctcostcenter"));
				finishDiffBill.set("manuorg", row.getLong("manuorg"));
				finishDiffBill.set("material", row.getLong("material"));
				finishDiffBill.set("auxpty", row.getLong("auxpty"));
				finishDiffBill.set("unit", row.getLong("unit"));
				finishDiffBill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
				finishDiffBill.set("creator", userId);
				finishDiffBill.set("createtime", date);
				finishDiffBill.set("modifier", userId);
				finishDiffBill.set("modifytime", date);
				finishDiffBill.set("auditor", userId);
				finishDiffBill.set("auditdate", date);
				finishDiffBill.set("processentryid", processentryid);
				finishDiffBill.set("factentryid", sourcebillentry);
				// A bill without a source entry is flagged as an unallocated difference. The fact
				// bill and entry numbers are copied only when a source entry exists.
				if (CadEmptyUtils.isEmpty(sourcebillentry)) {
					finishDiffBill.set("isunallocdiff", true);
				} else {
					finishDiffBill.set("isunallocdiff", false);
					finishDiffBill.set("factbillno", row.getString("factbillno"));
					finishDiffBill.set("factentryno", row.getString("factentryno"));
				}
				finishDiffDyns.add(finishDiffBill);
			}
			
			// finishDiffBill is set on the first row, because lastKey starts as null and never
			// equals the key. So this check holds for every row.
			if (finishDiffBill != null) {
				DynamicObjectCollection entryEntity = finishDiffBill
						.getDynamicObjectCollection("entryentity");
				DynamicObject finishEntryRow = entryEntity.addNew();
				finishEntryRow.set("difftype", row.getString("difftype"));
				finishEntryRow.set("element", row.getLong("element"));
				finishEntryRow.set("subelement", row.getLong("subelement"));
				finishEntryRow.set("amount", row.getBigDecimal("stockamt"));
			}
		}

		// Returning here skips the code-rule call with a count of zero and the get(0) template
		// lookup below.
		if (finishDiffDyns.isEmpty()) {
			return finishDiffDyns;
		}
		
		// 执行生成编码
		String[] billNos = CodeRuleServiceHelper.getBatchNumber("sca_finishdiffbill", finishDiffDyns.get(0), "",
				finishDiffDyns.size());
		int i = 0;
		for (DynamicObject dyn : finishDiffDyns) {
			DynamicObjectCollection entryEntity = dyn
					.getDynamicObjectCollection("entryentity");
			
			BigDecimal totalAmt = BigDecimal.ZERO;
			String billno = null;
			// When no numbers come back, each bill gets a fallback number: "CBJSCY-0", three hex
			// characters from a UUID, a dash, and two more.
			if (billNos == null || billNos.length == 0) {
				// 未取到编码时生成随机单号
				String number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);

				String number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
				billno = "CBJSCY-0" + number1 + '-' + number2;
			} else {
				billno = billNos[i++];
			}
			dyn.set("billno", billno);
			for (DynamicObject subDyn : entryEntity) {
				BigDecimal amount = subDyn.getBigDecimal("amount");
				if (amount != null) {
					totalAmt = totalAmt.add(amount);
				}
			}
			// diffamount is the sum of the entry amounts, skipping nulls. For example, entries of
			// 30 and -10 give 20.
			dyn.set("diffamount", totalAmt);

		}
		return finishDiffDyns;
	}

	/*
	 * 产生未入库更新数据
	 */
	private static List<DynamicObject> genUnAbsourbDiffDyns(DataSet factDataSet, ProcessInCalcParam processCalcParam,Long currencyId,Set<Long> sourcebillentryIds ) {
		// Mirrors genFinishDiffDyns for sca_unabsorbdiff. The differences are that difftype sits
		// on the bill header, no unit is set, the total goes to difftotal, and bill numbers are
		// requested even when the list is empty.
		List<DynamicObject> unAbsourbDiffDyns = new ArrayList<>(10);
		String lastKey = null;
		DynamicObject unAbsourbDiffBill = null;
		Long userId = RequestContext.get().getCurrUserId();
		Date date =  TimeServiceHelper.now();
		for (Row row : factDataSet) {
			Long costobjectId = row.getLong("costobject");
			Long processentryid = row.getLong("processentryid");
			Long sourcebillentry = row.getLong("sourcebillentry");
			if (processentryid == null) {
				processentryid = 0L;
			}
			if (sourcebillentry == null) {
				sourcebillentry = 0L;
			}
			sourcebillentryIds.add(sourcebillentry);
			String key = String.format("%s@%s@%s", costobjectId, processentryid, sourcebillentry);
			if (!key.equals(lastKey)) {
				lastKey = key;
				unAbsourbDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
				unAbsourbDiffBill.set("id", ID.genLongId());
				unAbsourbDiffBill.set("period", processCalcParam.getPeriodId());
				unAbsourbDiffBill.set("org", processCalcParam.getOrgId());
				unAbsourbDiffBill.set("costaccount", processCalcParam.getCostaccountId());
				unAbsourbDiffBill.set("costobject", costobjectId);
				unAbsourbDiffBill.set("currency", currencyId);
				unAbsourbDiffBill.set("proallocgen", processCalcParam.isFinishCalc() ? "0" : "1"); 
				unAbsourbDiffBill.set("costcenter", row.getLong("ctcostcenter"));
				unAbsourbDiffBill.set("manuorg", row.getLong("manuorg"));
				unAbsourbDiffBill.set("material", row.getLong("material"));
				unAbsourbDiffBill.set("auxpty", row.getLong("auxpty"));
				unAbsourbDiffBill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
				unAbsourbDiffBill.set("creator", userId);
				unAbsourbDiffBill.set("createtime", date);
				unAbsourbDiffBill.set("modifier", userId);
				unAbsourbDiffBill.set("modifytime", date);
				unAbsourbDiffBill.set("auditor", userId);
				unAbsourbDiffBill.set("auditdate", date);
				unAbsourbDiffBill.set("processentryid", processentryid);
				unAbsourbDiffBill.set("factentryid", sourcebillentry);
				if (CadEmptyUtils.isEmpty(sourcebillentry)) {
					unAbsourbDiffBill.set("isunallocdiff", true);
				} else {
					unAbsourbDiffBill.set("isunallocdiff", false);
					unAbsourbDiffBill.set("factbillno", row.getString("factbillno"));
					unAbsourbDiffBill.set("factentryno", row.getString("factentryno"));
				}
				// difftype is taken only from the first row of each key. Later rows with the same
				// key add entry lines but keep this header value.
				unAbsourbDiffBill.set("difftype", row.getString("difftype"));
	
				unAbsourbDiffDyns.add(unAbsourbDiffBill);
			}
			
			if (unAbsourbDiffBill != null) {
				DynamicObjectCollection entryEntity = unAbsourbDiffBill
						.getDynamicObjectCollection("entryentity");
				DynamicObject unAbsourbEntryRow = entryEntity.addNew();
				unAbsourbEntryRow.set("element", row.getLong("element"));
				unAbsourbEntryRow.set("subelement", row.getLong("subelement"));
				unAbsourbEntryRow.set("amount", row.getBigDecimal("stockamt"));
			}
		}
		// Uses a fresh empty sca_unabsorbdiff object as the code-rule template and asks for as
		// many numbers as there are bills.
		String[] billNos = CodeRuleServiceHelper.getBatchNumber("sca_unabsorbdiff",
				BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff"), "", unAbsourbDiffDyns.size());
		int i = 0;
		for (DynamicObject dyn : unAbsourbDiffDyns) {
			DynamicObjectCollection entryEntity = dyn
					.getDynamicObjectCollection("entryentity");
			
			BigDecimal totalAmt = BigDecimal.ZERO;
			String billno = null;
			if (billNos == null || billNos.length == 0) {
				// 未取到编码时生成随机单号
				String number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);

				String number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
				// The fallback number has the same shape as the finish bill one, but starts with
				// the prefix "WXSCYD-0".
				billno = "WXSCYD-0" + number1 + '-' + number2;
			} else {
				billno = billNos[i++];
			}
			dyn.set("billno", billno);
			for (DynamicObject subDyn : entryEntity) {
				BigDecimal amount = subDyn.getBigDecimal("amount");
				if (amount != null) {
					totalAmt = totalAmt.add(amount);
				}
			}
			dyn.set("difftotal", totalAmt);

		}
		return unAbsourbDiffDyns;
	}

	/**
	 * Returns the finish bills that survived deletion, with each entry amount negated through
	 * 0.0-amount. factentryid is aliased to sourcebillentry so the columns line up with the
	 * calculated rows for the union.
	 */
	private static DataSet getExistsFinishDiffResult(ProcessInCalcParam processCalcParam,
			List<Long> mainJoinCostobjectIds) {
		QFilter diffQFilter = new QFilter("org", "=", processCalcParam.getOrgId());
		diffQFilter.and("period", "=", processCalcParam.getPeriodId());
		diffQFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
		// 获取已存在的差异数据，需要加上联产品条件
		diffQFilter.and("costobject", "in", mainJoinCostobjectIds);
		// Offset bills are excluded here, matching the filter delDiffBill uses for this entity.
		diffQFilter.and("offsetdiff", "=", Boolean.FALSE);
		return QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_0",
				"sca_finishdiffbill",
				"costobject,processentryid,factentryid sourcebillentry,entryentity.difftype difftype,entryentity.element element,entryentity.subelement subelement,0.0-entryentity.amount stockamt,factbillno,factentryno",
				diffQFilter.toArray(), null);
	}
	/**
	 * Same as getExistsFinishDiffResult, but difftype is read from the bill header and there is no
	 * offsetdiff filter.
	 */
	private static DataSet getExistsUnAbsourbDiffResult(ProcessInCalcParam processCalcParam,
			List<Long> mainJoinCostobjectIds) {
		QFilter diffQFilter = new QFilter("org", "=", processCalcParam.getOrgId());
		diffQFilter.and("period", "=", processCalcParam.getPeriodId());
		diffQFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
		// 获取已存在的差异数据，需要加上联产品条件
		diffQFilter.and("costobject", "in", mainJoinCostobjectIds);
		return QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_0",
				"sca_unabsorbdiff",
				"costobject,processentryid,factentryid sourcebillentry,difftype,entryentity.element element,entryentity.subelement subelement,0.0-entryentity.amount stockamt,factbillno,factentryno",
				diffQFilter.toArray(), null);
	}
	/**
	 * The finally block saves the bills even if sending them throws, and the exception still
	 * propagates after the save. get(0) needs a non-empty list, and both callers check for that
	 * before calling.
	 */
	private static void saveCalcDiff(ProcessInCalcParam processCalcParam, List<Long> mainJoinCostobjectIds, List<DynamicObject> finishDiffDyns, Set<Long> sourcebillentryIds,
			String entity,boolean isSendCal) {
		try {		
			if (isSendCal) {
				ScaCalcDiffSendCalHelper.sendDiffAmtToCal(processCalcParam, mainJoinCostobjectIds, finishDiffDyns, sourcebillentryIds,entity);
			}		
		} finally {	
			SaveServiceHelper.save(finishDiffDyns.get(0).getDataEntityType(), finishDiffDyns.toArray(new DynamicObject[] {}));
		}
	}
	/**
	 * Takes the candidate bill ids and finds cal_stdcostdiffbill adjustment bills that reference
	 * them through an entry srcbillid. The search is limited to the same org and cost account,
	 * with a bookdate inside the period's start and end dates.
	 */
	private static void delCalStdDiff(ProcessInCalcParam processCalcParam, Set<Long> needDelFinishDiff) {
		
		List<Long> costadjustIds = new ArrayList<>(10);
		if (!needDelFinishDiff.isEmpty()) {
			QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", needDelFinishDiff);
			srcBillQf.and("calorg.id", "=", processCalcParam.getOrgId());//核算组织
			srcBillQf.and("costaccount.id", "=", processCalcParam.getCostaccountId());//成本账簿
			srcBillQf.and("bookdate", ">=", processCalcParam.getStartDate());//入账日期
			srcBillQf.and("bookdate", "<=", processCalcParam.getEndDate());
			
			try(DataSet dataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_1", "cal_stdcostdiffbill",
					"id,entryentity.srcbillid srcbillid,isvoucher",
					new QFilter[] { srcBillQf }, null)){
				while(dataSet.hasNext()) {
					Row row = dataSet.next();
					Long id = row.getLong("id");
					Long srcBillId = row.getLong("srcbillid");
					String isvoucher = row.getString("isvoucher");
					// If an adjustment bill is already vouchered, its source difference bill is
					// removed from the passed-in set, so the caller will keep it. Otherwise the
					// adjustment bill's id is queued for deletion.
					if("1".equals(isvoucher)) {
						//成本调整单已生成凭证，完工差异也不删除
						needDelFinishDiff.remove(srcBillId);
					}else {
						//否则 就把该成本调整单删掉
						costadjustIds.add(id);
					}
				}
			}
			
		}
		 //根据调整单组装来源单据数据包
        if (!CadEmptyUtils.isEmpty(costadjustIds)) {
        	//调整单反审核
        	OperateOption opr = OperateOption.create();
    		// Sets the diffAlloc variable on the operation option passed to the unaudit operation.
    		opr.setVariableValue("diffAlloc", "true");
    		// The adjustment bills are unaudited first, then deleted in the next step.
    		OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", costadjustIds.toArray(), opr);
        	//删除调整单
        	DeleteServiceHelper.delete(
					EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"),costadjustIds.toArray());
        }
	}
	/**
	 * 删除差异单据
	 * @param processCalcParam 参数
	 * @param mainJoinCostobjectIds 成本对象
	 * @param entity 实体
	 */
	private static void delDiffBill(ProcessInCalcParam processCalcParam, List<Long> mainJoinCostobjectIds, String entity) {
		// Scope is org, period, cost account and the given cost objects. For finish bills, offset
		// bills are also excluded. Only bills with an empty vouchernum become deletion candidates.
		QFilter diffQFilter = new QFilter("org", "=", processCalcParam.getOrgId());
		diffQFilter.and("period", "=", processCalcParam.getPeriodId());
		diffQFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
		// 需要加上联产品条件
		diffQFilter.and("costobject", "in", mainJoinCostobjectIds);
		if ("sca_finishdiffbill".equals(entity)) {
			diffQFilter.and("offsetdiff", "=", Boolean.FALSE);
		}
		Set<Long> needDelFinishDiff = Sets.newHashSetWithExpectedSize(128);
		try(DataSet finishDiffDataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_0", entity,
				"id,vouchernum",
				diffQFilter.toArray(), null)){
			for (Row finishDiff : finishDiffDataSet) {
				String voucherNum = finishDiff.getString("vouchernum");
				Long finishDiffId = finishDiff.getLong("id");
				// 有凭证的差异不删除
				if (CadEmptyUtils.isEmpty(voucherNum)) {
					// 先不删除，检查成本调整单是否需要删除
					needDelFinishDiff.add(finishDiffId);
				}
			}
		}
		//删除完工差异关联 的标准成本差异调整单
		delCalStdDiff(processCalcParam,needDelFinishDiff);
		// delCalStdDiff may have removed candidates whose adjustment bill is vouchered. Only the
		// remaining ids are deleted here.
		if (!CadEmptyUtils.isEmpty(needDelFinishDiff)) {
			DeleteServiceHelper.delete(
					EntityMetadataCache.getDataEntityType(entity),
					needDelFinishDiff.toArray());
			// Logs the number of deleted bills, the entity and the deleted ids as JSON.
			logger.info("共删除{}张{}差异单，删除条件：{}",needDelFinishDiff.size(),entity,SerializationUtils.toJsonString(needDelFinishDiff));
		}
	}
	
	
}
