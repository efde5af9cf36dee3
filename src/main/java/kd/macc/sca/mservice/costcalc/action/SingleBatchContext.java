/*
 * SingleBatchContext holds the state of one batch of a cost calculation. It keeps the batch
 * position and size, progress counters and the cost object ids of the batch. It also builds lazy
 * caches of product allocation standards, equivalent ratios, main, joint and side cost object
 * information, and calculation result ids. The cached getters load their data on first use from
 * the context's input arguments. The equivalent ratios, object information and result ids depend
 * on costObjectIds at that first call, so setCostObjectIds must be called before them, and ids set
 * later do not change data already loaded. The getMfg methods query again on every call and cache
 * nothing.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ProcessStructInfo;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;

public class SingleBatchContext {

	private CostCalcContext context;

	/**
	 * The sequence starts at 1, so it is compared with batchCount using >=; for example, batch 3
	 * of 3 is the last one, and with a count of 0 the first batch already counts as last.
	 */
	private int currBatchSeq = 1;

	private int batchCount;
	// 批次的数据量
	private int batchSize = 100;
	// 批次计算进度条
	private int batchProcess = 0;
	// 使用的计算进度条
	private int useProcess = 0;

	private final Log logger = LogFactory.getLog(SingleBatchContext.class);

	//成本计算结果ID
	private Map<Long, Long> cbCalcresultIdMap = null;
	
	// 单批次的CO
	private List<Object> costObjectIds = Lists.newArrayList();
	// 公共任务 采集到的 以及默认的产品分配比例
	private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8);
	
	// 当量比
	private Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(8);

	//<组织ID，<成本对象ID, 对应CO信息(主联产品类型及上期期末等)>>
	private Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = Maps.newHashMapWithExpectedSize(64);
	/**
	 * This class only creates this map; callers fill and read it through the getter.
	 */
	private Map<MatFinalGroupKey, CalcResultEntryRow> mainSideCompletionMap = new HashMap<>(64);
	//成工艺路线正常工序
	private  Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
	
	
	private boolean needDealNpGen = false;

	public SingleBatchContext(CostCalcContext context) {
		this.context = context;
	}

	public CostCalcContext getContext() {
		return context;
	}

	public void setContext(CostCalcContext context) {
		this.context = context;
	}

	public int getCurrBatchSeq() {
		return this.currBatchSeq;
	}

	public void setCurrBatchSeq(int currBatchSeq) {
		this.currBatchSeq = currBatchSeq;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBatchProcess() {
		return batchProcess;
	}

	public void setBatchProcess(int batchProcess) {
		this.batchProcess = batchProcess;
	}

	public int getUseProcess() {
		return useProcess;
	}

	public void setUseProcess(int useProcess) {
		this.useProcess = useProcess;
	}

	public boolean isLastBatch() {
		return currBatchSeq >= batchCount;
	}

	public List<Object> getCostObjectIds() {
		return costObjectIds;
	}

	/**
	 * Replacing the list does not reset caches that were already loaded from the old ids.
	 */
	public void setCostObjectIds(List<Object> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public Map<String, String> getProAllocStdMap() {
		// The map is loaded only while it is empty, so if the helper returns nothing the next call
		// queries again.
		if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
			CostCalcArgs inputArgs = getContext().getInputArgs();
			Map<String, String> proAllocMap = ScaCalcHelper.getProAllocStd(inputArgs.getOrgId(),
					inputArgs.getCostAccountId(),
					CalcTaskType.toCommonTaskType(getContext().getTaskType()));
			if (!CadEmptyUtils.isEmpty(proAllocMap)) {
				this.proAllocStdMap.putAll(proAllocMap);
			}
		}
		return this.proAllocStdMap;
	}

	public Map<String, BigDecimal> getEquivalentMap() {
		if(CadEmptyUtils.isEmpty(this.equivalentMap)) {
			CostCalcArgs inputArgs = getContext().getInputArgs();
			// The load uses the batch's current cost object ids together with the manufacturing
			// org ids, the markup flag and the group account type.
			Map<String, BigDecimal> loadedEquivalentMap = ScaCalcHelper.getEquivalentMap(inputArgs.getOrgId(),
					inputArgs.getCostAccountId(),inputArgs.getManuOrgIds(),
					costObjectIds,
					false,inputArgs.isExtMarkup(),inputArgs.getGroupAccountType());
			if (!CadEmptyUtils.isEmpty(loadedEquivalentMap)) {
				this.equivalentMap.putAll(loadedEquivalentMap);
			}
		}
		return equivalentMap;
	}
	
	public Map<Long, Map<Long, CalcResultObjectInfo>> getObjectInfosMap() {
		// Unlike the two getters above, this one replaces the map with the helper's result instead
		// of adding to it.
		if (CadEmptyUtils.isEmpty(objectInfosMap)) {
			CostCalcArgs inputArgs = getContext().getInputArgs();
			Set<Long> costObjects = Sets.newHashSetWithExpectedSize(costObjectIds.size());
			for (Object costObjectId : costObjectIds) {
				// Ids are converted through toString, so both Long and String ids are accepted
				// here.
				costObjects.add(Long.parseLong(costObjectId.toString()));
			}
			objectInfosMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),
					inputArgs.getCostAccountId(), inputArgs.getPeriodId(), inputArgs.getPrePeriodId(), costObjects);
		}
		return objectInfosMap;
	}

	public Map<Long, List<ProcessStructInfo>> getCbProcessinfo() {
		return cbProcessinfo;
	}

	public void setCbProcessinfo(Map<Long, List<ProcessStructInfo>> cbProcessinfo) {
		this.cbProcessinfo = cbProcessinfo;
	}
	
	public Map<MatFinalGroupKey, CalcResultEntryRow> getMainSideCompletionMap() {
		return mainSideCompletionMap;
	}

	/**
	 * Ids from all organizations are collected, including side products, and the list can repeat
	 * an id that appears under two organizations.
	 */
	public List<Object> getMainSideCostObjectIds() {
		Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = getObjectInfosMap();
		List<Object> mainSideCostObjectIds = new ArrayList<>();
		if (objectInfosMap != null) {
			for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfosEntry : objectInfosMap.entrySet()) {
				Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosEntry.getValue();
				mainSideCostObjectIds.addAll(objectInfoMap.keySet());
			}
		}
		return mainSideCostObjectIds;
	}
	
	public List<Long> getMainJoinCostObjectIds() {
		Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = getObjectInfosMap();
		return getMainJoinCostObjectIds(objectInfosMap);
	}
	
	public List<Long> getMainJoinCostObjectIds(Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
		List<Long> mainJoinCostObjectIds = new ArrayList<>();
		if (objectInfosMap != null) {
			for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfosEntry : objectInfosMap.entrySet()) {
				Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosEntry.getValue();
				for (Map.Entry<Long, CalcResultObjectInfo> infoentry : objectInfoMap.entrySet()) {
					// 排除产品类型为B的成本对象
					if (!"B".equals(infoentry.getValue().getProductType())) {
						mainJoinCostObjectIds.add(infoentry.getKey());
					}
				}
			}
		}
		return mainJoinCostObjectIds;
	}
	
	/**
	 * Unlike getObjectInfosMap, this query uses the given ids and adds the date range, markup flag
	 * and group account type, and its result is not cached.
	 */
	public Map<Long, Map<Long, CalcResultObjectInfo>> getMfgObjectInfosMap(Set<Object> currentObjIds) {
		CostCalcArgs inputArgs = getContext().getInputArgs();
		Set<Long> costObjectIds = new HashSet<>(currentObjIds.size());
		for (Object currentObjId : currentObjIds) {
			costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
		}
		return ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),
				inputArgs.getCostAccountId(), inputArgs.getPeriodId(), inputArgs.getPrePeriodId(),
				costObjectIds, inputArgs.getStartDate(), inputArgs.getEndDate(), inputArgs.isExtMarkup(),
				inputArgs.getGroupAccountType());
	}
	/**
	 * 查询当前成本对象关联的主联副产品成本对象ID
	 * @param currentObjIds
	 * @return
	 */
	public Set<Long> getMfgMainSideObjIds(Set<Object> currentObjIds) {
		// The result is a set, so an id found under several organizations appears only once.
		Set<Long> mainSideObjIds = new HashSet<>(16);
		CostCalcArgs inputArgs = getContext().getInputArgs();
		Set<Long> costObjectIds = new HashSet<>(currentObjIds.size());
		for (Object currentObjId : currentObjIds) {
			costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
		}
		Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),
				inputArgs.getCostAccountId(), inputArgs.getPeriodId(), inputArgs.getPrePeriodId(),
				costObjectIds, inputArgs.getStartDate(), inputArgs.getEndDate(), inputArgs.isExtMarkup(),
				inputArgs.getGroupAccountType());
		if (mainJoinSideCalcResultInfo != null) {
			for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfoEntry : mainJoinSideCalcResultInfo.entrySet()) {
				mainSideObjIds.addAll(objectInfoEntry.getValue().keySet());
			}
		}
		return mainSideObjIds;
	}
	
	
	public Map<Long, Long> getCbCalcresultIdMap() {
		// The ids are generated once, on first use, and the same id is returned for each cost
		// object for the rest of the batch.
		if (cbCalcresultIdMap == null) {
			cbCalcresultIdMap = new HashMap<>(costObjectIds.size());
			for (Object costobjectId : costObjectIds) {
				// This cast needs the ids to be Long objects, unlike the parsing used in
				// getObjectInfosMap.
				cbCalcresultIdMap.put((Long) costobjectId, DBServiceHelper.genGlobalLongId());
			}
		}
		return cbCalcresultIdMap;
	}


	public boolean isNeedDealNpGen() {
		return needDealNpGen;
	}

	public void setNeedDealNpGen(boolean needDealNpGen) {
		this.needDealNpGen = needDealNpGen;
	}
	
	
}
