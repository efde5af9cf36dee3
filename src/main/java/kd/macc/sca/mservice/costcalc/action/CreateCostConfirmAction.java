/*
 * Builds or updates one cost confirmation bill per calculation result in the current batch, then
 * saves them and tries to auto-confirm them. Existing bills for the same period and cost object
 * are loaded first and reused, so a rerun updates bills rather than adding new ones. Each bill
 * gets organisation and cost fields from its result, material fields from its cost object, and an
 * absorbed-versus-standard difference and rate. Rates outside the configured range also produce
 * exception rows on the calculation report. New bill ids are generated up front so they can be
 * recorded in the batch and overall result managers before saving.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.common.costcalc.CalcReportExpEntryRow;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

/**
 * 生成成本确认单
 */
class CreateCostConfirmAction extends AbstractSingleBatchAction {

	private static final Log logger = LogFactory.getLog(CreateCostConfirmAction.class);
    private static final String ALGO_KEY_LOAD_CHANGED = "kd.macc.sca.mservice.costcalc.action.CreateCostConfirmAction.loadChangedObject";
    private static final String ALGO_KEY_LOAD_FINISHED = "kd.macc.sca.mservice.costcalc.action.CreateCostConfirmAction.loadCompletedObject";
	/**
	 * Set in doExecute before createAndSave runs; read by createAndSave and loadExistCostConfirm
	 * for currency, diff-rate bounds and the period filter.
	 */
	private CostCalcArgs args;

	@Override
	protected void doExecute() {

		logger.info(String.format("生成成本确认单：开始，第 %s/ %s批，共 %s 张", getSingleBatchContext().getCurrBatchSeq(),
				getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));

		// Progress on the task record is written only in non-concurrent mode.
		if(!getContext().getIsConcurrency()) {
			upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2");
		}

		// 1.基本参数
		args = getContext().getInputArgs();
		// args must already be assigned here, because loading existing bills and building new ones
		// both read it.
		createAndSave();

		if(!getContext().getIsConcurrency()) {
			upateTaskRecordProcess(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2");
			upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4");
		}

		logger.info("生成成本确认单：结束");
	}

	private Set<Long> createAndSave(){
        Set<Long> confirmIds = new HashSet<>(10);
        Set<Long> autoConfirmIds = new HashSet<>(10);

        List<DynamicObject> costConfirBills = new ArrayList<>(10);
        List<CalcReportExpEntryRow> rptExpEntryRows = new ArrayList<>(10);

        // 1. 先加载已存在的成本确认单
        Map<CostObjectKey, DynamicObject> existCostConFirmObjs = loadExistCostConfirm();
        // 成本计算报告
        CalcReportHeader rpt = getResultManager().getCalcReport();

        //3. 加载成本对象
        Map<Long, DynamicObject> costObjects = loadCostObjects();
        //4.按计算结果汇总总吸收额和总标准额
        Map<Long,BigDecimal[]> cbResultMap = new HashMap<>(10);

        DynamicObject costConfirmBill;
        // Each map key occurs once, so each pair equals that result's absorbed and standard
        // totals, with null amounts treated as zero.
        for (Map.Entry<Long, CalcResultHeader> entry : getSingleBatchResultManager().getCalcResults().entrySet()) {
            //map值索引为0的是吸收额，索引为1的是标准额
            BigDecimal[] values = cbResultMap.computeIfAbsent(entry.getKey(), t->new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO});
            values[0] = values[0].add(BigDecimalUtils.getBigDecimalOrZero(entry.getValue().getTotalRowTotalAmt()));
            values[1] = values[1].add(BigDecimalUtils.getBigDecimalOrZero(entry.getValue().getTotalRowStdTotalAmt()));
        }

        // 2.迭代批次下的成本对象
        for (Map.Entry<Long, CalcResultHeader> entry : getSingleBatchResultManager().getCalcResults().entrySet()) {
            CalcResultHeader calcResult = entry.getValue();
            calcResult.getTotalRow();
            // The first key part is null on both sides, so matching depends on period and cost
            // object only.
            CostObjectKey key = new CostObjectKey(null,calcResult.getPeriod(),calcResult.getCostObject());

            // 只修改 存在的实体
            // 否则,新建
            costConfirmBill = existCostConFirmObjs.get(key);
            // New bills get a global id right away, so getPkValue below returns an id that can be
            // recorded before the bill is saved.
            if(costConfirmBill == null){
                costConfirmBill = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
                costConfirmBill.set("id", DBServiceHelper.genGlobalLongId());
            }
            Long confirmId = (Long) costConfirmBill.getPkValue();
            // The id is recorded both for this batch and in the overall result manager, which
            // collects ids across batches.
            getSingleBatchResultManager().getCostConfirmIds().add(confirmId);
            getResultManager().getCostConfirmIds().add(confirmId);

            costConfirmBill.set("org", calcResult.getOrg());
            costConfirmBill.set("costaccount", calcResult.getCostAccount());
            costConfirmBill.set("costcenter", calcResult.getCostCenter());
            costConfirmBill.set("period", calcResult.getPeriod());
            costConfirmBill.set("costobject", calcResult.getCostObject());
            // 物料 版本 辅助属性
            DynamicObject costObject = costObjects.get(calcResult.getCostObject());
            // If the cost object was not loaded, the material, BOM version and auxiliary property
            // are left as they are: unset on a new bill, unchanged on an existing one.
            if (costObject != null) {
                costConfirmBill.set("material", costObject.get("material.masterid"));
                costConfirmBill.set("bomversion", costObject.get("bomversion.id"));
                costConfirmBill.set("auxpty", costObject.get("auxpty.id"));
            }
            costConfirmBill.set("currency", args.getCurrencyId());
            // 分吸差异数据
            BigDecimal diffRate = BigDecimal.ZERO;
            BigDecimal totalamount = calcResult.getTotalRowTotalAmt();
            BigDecimal totalstdamount = calcResult.getTotalRowStdTotalAmt();
            // This branch is always taken because every result key was put into cbResultMap above,
            // so the null-safe totals replace the raw ones.
            if(cbResultMap.containsKey(entry.getKey())){
                BigDecimal[] values = cbResultMap.get(entry.getKey());
                totalamount = values[0];
                totalstdamount = values[1];
            }

            // Example: absorbed 110, standard 100 gives diff 10 and rate 10/100 = 0.1000, rounded
            // half-up to 4 places. When the standard total is 0, the rate stays 0.
            BigDecimal diffAmount = totalamount.subtract(totalstdamount);
            if (BigDecimal.ZERO.compareTo(totalstdamount) != 0)  {
                diffRate = diffAmount.divide(totalstdamount, 4, BigDecimal.ROUND_HALF_UP);
            }

            costConfirmBill.set("absorbamount", totalamount);
            costConfirmBill.set("stdamount", totalstdamount);
            costConfirmBill.set("diff", diffAmount);
            costConfirmBill.set("diffrate", diffRate);

            costConfirmBill.set("bizstatus", "A");
            costConfirmBill.set("srcbill", calcResult.getId());
            costConfirBills.add(costConfirmBill);

            // 添加异常数据
            if (diffRate.compareTo(args.getMinDiffRate()) < 0 || diffRate.compareTo(args.getMaxDiffRate()) > 0) {
                CalcReportExpEntryRow expEntryRow = rpt.addNewExpEntryRow();
                expEntryRow.setCostObject(calcResult.getCostObject());
                expEntryRow.setActualCost(totalamount);
                expEntryRow.setStandardCost(totalstdamount);
                expEntryRow.setDifferentMoney(diffAmount);
                expEntryRow.setDifferentRatio(diffRate);
                rptExpEntryRows.add(expEntryRow);
            }

            confirmIds.add(confirmId);
            autoConfirmIds.add(confirmId);
        }

        // Results are cleared only after both loops have read them; later readers of this batch
        // manager find an empty map.
        getSingleBatchResultManager().getCalcResults().clear();

        // 4.保存成本确认单
        SaveServiceHelper.save(costConfirBills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(CalcReportExpEntryRow.getDataEntityType(), rptExpEntryRows.toArray());

		// 3. 成本确认单 厂内自动确认
		if (!autoConfirmIds.isEmpty()) {
		    Map<String, Object> opMeta = loadConfirmOp();
		    if(opMeta == null){
		        logger.warn("成本确认单不存在确认操作(op_confirm或confirm)，无法自动确认");
            } else {
		        String opKey = (String) opMeta.get("key");
                OperateOption oOption = OperateOption.create();
                // Runs under whichever of the two operation keys the metadata lists first.
                OperationResult result = OperationServiceHelper.executeOperate(opKey, "sca_costconfirm", autoConfirmIds.toArray(),
                        oOption);
                // Only the ids the operation confirmed are recorded as auto-confirmed.
                for (Object id : result.getSuccessPkIds()) {
                    getSingleBatchResultManager().getAutoConfirmIds().add((Long) id);
                }
            }
		}

		return confirmIds;
    }

    /**
     * Loads only id, material, BOM version and auxiliary property for this batch's cost objects,
     * keyed by primary key. A null load result gives an empty map.
     */
    private Map<Long,DynamicObject> loadCostObjects(){
        Set<String> selectFields = new HashSet<>(4);
        selectFields.add("id");
        selectFields.add("material");
        selectFields.add("bomversion");
        selectFields.add("auxpty");

        // 成本对象只加载所需字段
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType("cad_costobject", selectFields);
        DynamicObject[] objs = BusinessDataServiceHelper.load(getSingleBatchContext().getCostObjectIds().toArray(),
            subType);
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                costObjects.put((Long) obj.getPkValue(), obj);
            }
        }
        return costObjects;
    }

    /**
     * Scans the bill's operation metadata in order and returns the first entry whose key is
     * op_confirm or confirm. It returns null when neither exists, in which case the caller only
     * logs a warning.
     */
    public Map<String, Object> loadConfirmOp(){
	    List<Map<String, Object>> opList = EntityMetadataCache
            .getDataEntityOperate("sca_costconfirm");
        for (Map<String, Object> opMeta : opList) {
            String key = (String) opMeta.get("key");
            if (StringUtils.equals("op_confirm", key) || StringUtils.equals("confirm", key)) {
                return opMeta;
            }
        }
        return null;
    }

    /**
     * Queries primary keys of bills matching the period filter from args and this batch's cost
     * objects, then loads the full bills so they can be modified and saved. A limit of -1 is
     * passed to the key query.
     */
    private Map<CostObjectKey, DynamicObject> loadExistCostConfirm(){
        Map<CostObjectKey, DynamicObject> costConFirmMap = new HashMap<>(16);
        List<QFilter> qfList = new ArrayList<>(10);
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        filterBuilder.warpQFilter4Period(qfList, "org", true, args);
        filterBuilder.wrapQFilter4CostObjects(qfList, "costobject", getSingleBatchContext().getCostObjectIds());
        List<Object> costConfirmIds = QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", qfList.toArray(new QFilter[0]),
            null, -1);
        DynamicObject[] costConfirmLoads = BusinessDataServiceHelper.load(costConfirmIds.toArray(),
            MetadataServiceHelper.getDataEntityType("sca_costconfirm"));
        for (DynamicObject costConfirmLoad : costConfirmLoads) {
            CostObjectKey key = new CostObjectKey(null, costConfirmLoad.getLong("period.id"),
                costConfirmLoad.getLong("costobject.id"));
            costConFirmMap.put(key, costConfirmLoad);
        }
        return costConFirmMap;
    }
}
