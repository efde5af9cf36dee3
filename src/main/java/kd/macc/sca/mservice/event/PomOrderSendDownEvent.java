/*
 * Turns business events on production orders, stock-in bills and process plans into plan cost
 * calculation log records of type sca_plancostcalclog. handleEvent checks the entity, splits the
 * business keys into batches of 100 and runs a standard-cost (sca) pass, then an actual-cost (aca)
 * pass, on each batch. Each pass first turns the event ids into an order filter and a release-date
 * map with getQueryOrderFilter, then groups the orders by manufacturing org and resolves the
 * accounting org and cost types. It then narrows the orders by the saved filter of each enabled
 * plan cost setting and saves one log per matching product type C entry row and cost-type pair. No
 * state is kept between calls, since all maps and lists live inside one pass.
 */
package kd.macc.sca.mservice.event;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.plancost.PlanCostParams;

/**
 * 根据生产订单、入库单、工序计划等业务事件创建计划成本日志
 **/
public class PomOrderSendDownEvent implements IEventServicePlugin {

	private static final Log logger = LogFactory.getLog(PomOrderSendDownEvent.class);

	/**
	 * Entities outside getEntityList are ignored, but the event id is returned either way.
	 * idConversion runs before the try, so a business key that is not a number makes
	 * Long.parseLong throw out of this method. Inside the loop a failing batch is only logged, and
	 * the next batch still runs. Because the sca pass saves before the aca pass starts, an aca
	 * failure leaves that batch's sca logs in place.
	 */
	@Override
	public Object handleEvent(KDBizEvent kdBizEvent) {
		EntityEvent entityEvent = (EntityEvent) kdBizEvent;
		List<String> businessKeys = entityEvent.getBusinesskeys();
		String entityNumber = entityEvent.getEntityNumber();
		List<String> entityList = getEntityList();
		logger.info("计划成本日志事件触发，实体编码==>{},参数==》{}", entityNumber, businessKeys);
		if (entityList.contains(entityNumber)) {
			// Example: 250 keys give batches of 100, 100 and 50, each queried and saved on its
			// own.
			List<List<Long>> list = Lists.partition(idConversion(businessKeys), 100);
			for (List<Long> ids : list) {
				try {
					this.addPlanCostCalcLog(entityNumber, ids);
					this.addPlanCostCalcLogForAca(entityNumber, ids);
				} catch (Exception e) {
					logger.info("计划成本日志同步异常==>{}",e);
				}
			}
		}
		return kdBizEvent.getEventId();
	}

	/**
	 * 创建标准成本（sca）的计划成本日志
	 * @param entityNumber
	 * @param ids
	 */
	private void addPlanCostCalcLog(String entityNumber, List<Long> ids) {
		List<DynamicObject> saveList = new ArrayList<>();
		Map<Long,Date> idDateMap = new HashMap<>(16);
		// Must run before the order query, because it fills idDateMap with the release dates read
		// back later when each log is built.
		QFilter filter = getQueryOrderFilter(entityNumber, ids, idDateMap);
		Map<Long, List<Long>> orgOrderMap = new HashMap<>(ids.size());
		// getEntityNumber maps stock bills and process plans to the order entity, so every later
		// query reads orders, not the event's own bill.
		DynamicObjectCollection objectCollection = QueryServiceHelper.query(getEntityNumber(entityNumber),"org,id",
				new QFilter[]{filter});
		for(DynamicObject dynamicObject : objectCollection){
			// Groups order ids by their org field, the manufacturing org, because the accounting
			// org, cost types and plan settings are all resolved per manufacturing org.
			orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"),s -> new ArrayList<>())
						.add(dynamicObject.getLong("id"));
		}
		for(Map.Entry<Long,List<Long>> entry : orgOrderMap.entrySet()){
			Long manuOrg = entry.getKey();
			List<Long> orderIds = entry.getValue();
			// getOrg returns 0 when no accounting org is found, and that 0 is then used in the
			// cost account and cost type lookups.
			Long org = getOrg(manuOrg);
			List<Long> costAccounts = CostAccountHelper.getOrgStdCostAccount(org,"sca");
			PlanCostParams planCostParam = getCostTypeByOrg(org,manuOrg);
			if(planCostParam == null){
				logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}",manuOrg);
				continue;
			}
			// Settings are looked up under the org held by planCostParam, which getCostTypeByOrg
			// sets to the resolved accounting org.
			QFilter configFilter = new QFilter("org","=",planCostParam.getOrg());
			configFilter.and("costaccount","in",costAccounts);
			configFilter.and("isplancost","=","1");
			configFilter.and("enable","=","1");
			DynamicObjectCollection planConfigs = QueryServiceHelper.query("cad_plancost_setting",
					"filter_tag",new QFilter[]{configFilter});
			if(CadEmptyUtils.isEmpty(planConfigs)){
				logger.info("当前核算组织未启用计划成本，暂时跳过，核算组织==>{}",planCostParam.getOrg());
				continue;
			}
			// Ids are collected across all settings, so an order matched by two settings appears
			// twice. Inside the later "in" filter that only repeats a value and does not double
			// the logs.
			List<Long> gdIds =new ArrayList<>(10);
			for(DynamicObject planConfig : planConfigs){
				QFilter billFilters = getBillFilters(getEntityNumber(entityNumber),planConfig.getString("filter_tag"));
				if(billFilters == null){
					// A null filter means the setting's filter is treated as matching everything,
					// so only the order ids restrict the query.
					billFilters = new QFilter("id","in",orderIds);
				}else{
					billFilters.and("id","in",orderIds);
				}
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEntityNumber(entityNumber),
						"id",new QFilter[]{billFilters});
				gdIds.addAll(DynamicObjectHelper.getIdList(dynamicObjects,"id"));
			}
			QFilter idFilter = new QFilter("id", "in", gdIds);
			// Restricts the result to product type "C" entry rows, giving one row per entry rather
			// than per order; the event's own filter keeps a process plan to its entries.
			idFilter.and("treeentryentity.producttype", "=", "C");
			// Adding the event filter again keeps the process-plan case, which filters by entry
			// id, from widening to every entry of the order.
			idFilter.and(filter);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEntityNumber(entityNumber),
					"id,org,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.transmittime as transmittime",
					new QFilter[]{idFilter});
			for(DynamicObject dynamicObject : dynamicObjects) {
				// One log per cost-type pair, so a row with two pairs gives two logs. Example: 3
				// entry rows and 2 pairs give 6 records.
				for(Map<String,Long> map : planCostParam.getCostTypeMap()){
					DynamicObject planCostObj = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
					planCostObj.set("org", planCostParam.getOrg());
					planCostObj.set("plancosttype", map.get("planCostType"));
					planCostObj.set("accountcosttype", map.get("accountCostType"));
					planCostObj.set("billtype", getEntityNumber(entityNumber));
					planCostObj.set("syncdate", new Date());
					Date releaseDate = null;
					// The release date source depends on the event. A stock bill uses its audit
					// date keyed by order id, a process plan uses its audit date keyed by entry
					// id, and any other entity uses the entry's transmittime.
					if(getIsStock(entityNumber)){
						releaseDate = idDateMap.get(dynamicObject.getLong("id"));
					}else if (isManftech(entityNumber)){
						releaseDate = idDateMap.get(dynamicObject.getLong("entryid"));
					}else {
						releaseDate = dynamicObject.getDate("transmittime");
					}
					planCostObj.set("releasedate", releaseDate);
					planCostObj.set("orderno", dynamicObject.getString("billno"));
					planCostObj.set("orderentryseq", dynamicObject.getInt("seq"));
					planCostObj.set("orderentryid", dynamicObject.getLong("entryid"));
					// New logs start with status "00", no last execution date and zero tries.
					planCostObj.set("status", "00");
					planCostObj.set("lastexecdate", null);
					planCostObj.set("trytimes", 0);
					saveList.add(planCostObj);
				}
			}
		}
		if(!saveList.isEmpty()){
			// All logs of the batch are saved in one call, after every org has been processed.
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 创建实际成本（aca）的计划成本日志
	 * @param entityNumber
	 * @param ids
	 */
	private void addPlanCostCalcLogForAca(String entityNumber, List<Long> ids) {
		List<DynamicObject> saveList = new ArrayList<>();
		Map<Long,Date> idDateMap = new HashMap<>(16);
		QFilter filter = getQueryOrderFilter(entityNumber, ids, idDateMap);
		Map<Long, List<Long>> orgOrderMap = new HashMap<>(ids.size());
		DynamicObjectCollection objectCollection = QueryServiceHelper.query(getEntityNumber(entityNumber),"org,id",
				new QFilter[]{filter});
		for(DynamicObject dynamicObject : objectCollection){
			orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"),s -> new ArrayList<>())
					.add(dynamicObject.getLong("id"));
		}
		for(Map.Entry<Long,List<Long>> entry : orgOrderMap.entrySet()){
			Long manuOrg = entry.getKey();
			List<Long> orderIds = entry.getValue();
			Long org = getOrg(manuOrg);
			List<Long> costAccounts = CostAccountHelper.getOrgStdCostAccount(org,"aca");
			// Unlike the sca pass, the settings are fetched before the cost types, because the aca
			// cost types come from the costtype field of these settings.
			DynamicObjectCollection planConfigs = getPlanConfigs(org,costAccounts,"aca");
			logger.info("计划规则配置个数：{}，核算组织：{}，成本账簿：{}",planConfigs.size(),org,costAccounts);
			// Returns null when there are no settings, so this check also covers an org with no
			// enabled aca plan cost setting.
			PlanCostParams planCostParam = getMnCostTypeByOrg(org,planConfigs);
			if(planCostParam == null){
				logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}",manuOrg);
				continue;
			}
			List<Long> gdIds =new ArrayList<>(10);
			for(DynamicObject planConfig : planConfigs){
				QFilter billFilters = getBillFilters(getEntityNumber(entityNumber),planConfig.getString("filter_tag"));
				if(billFilters == null){
					billFilters = new QFilter("id","in",orderIds);
				}else{
					billFilters.and("id","in",orderIds);
				}
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEntityNumber(entityNumber),
						"id",new QFilter[]{billFilters});
				gdIds.addAll(DynamicObjectHelper.getIdList(dynamicObjects,"id"));
			}
			QFilter idFilter = new QFilter("id", "in", gdIds);
			idFilter.and("treeentryentity.producttype", "=", "C");
			idFilter.and(filter);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEntityNumber(entityNumber),
					"id,org,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.transmittime as transmittime",
					new QFilter[]{idFilter});
			for(DynamicObject dynamicObject : dynamicObjects) {
				for(Map<String,Long> map : planCostParam.getCostTypeMap()){
					DynamicObject planCostObj = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
					planCostObj.set("org", planCostParam.getOrg());
					planCostObj.set("plancosttype", map.get("planCostType"));
					planCostObj.set("accountcosttype", map.get("accountCostType"));
					planCostObj.set("billtype", getEntityNumber(entityNumber));
					planCostObj.set("syncdate", new Date());
					Date releaseDate = null;
					if(getIsStock(entityNumber)){
						releaseDate = idDateMap.get(dynamicObject.getLong("id"));
					}else if (isManftech(entityNumber)){
						releaseDate = idDateMap.get(dynamicObject.getLong("entryid"));
					}else {
						releaseDate = dynamicObject.getDate("transmittime");
					}
					planCostObj.set("releasedate", releaseDate);
					planCostObj.set("orderno", dynamicObject.getString("billno"));
					planCostObj.set("orderentryseq", dynamicObject.getInt("seq"));
					planCostObj.set("orderentryid", dynamicObject.getLong("entryid"));
					planCostObj.set("status", "00");
					planCostObj.set("lastexecdate", null);
					planCostObj.set("trytimes", 0);
					saveList.add(planCostObj);
				}
			}
		}
		if(!saveList.isEmpty()){
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 计划成本
	 * @param queryOrg
	 * @param manuOrg
	 * @return
	 */
	private PlanCostParams getCostTypeByOrg(Long queryOrg,Long manuOrg){
		PlanCostParams planCostParam = new PlanCostParams();
		List<Map<String,Long>> result = new ArrayList<>(5);
		QFilter filter = new QFilter("costtype.type", "=", "0");
		filter.and("bizstatus", "=", "1");
		filter.and("effectdate", "<=", new Date());
		filter.and("invaliddate", ">", new Date());
		if(OrgHelper.isOrgEnableMultiFactory(queryOrg)){
			boolean inventOrg = OrgUnitServiceHelper.checkOrgFunction(manuOrg,"05");
			if(inventOrg){
				filter.and("storageorgunit", "=", manuOrg);
			}else{
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrg, false);
				if(allToOrg.isEmpty()){
					return null;
				}
				filter.and("storageorgunit", "=", allToOrg.get(0));
			}
		}else{
			filter.and("calorg", "=", queryOrg);
		}
		DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cal_bd_costtypeorg",
				"costtype.id as costType",new QFilter[]{filter});
		if(costTypeObjs.isEmpty()){
			return null;
		}else{
			Set<Long> costTypeIds = costTypeObjs.stream().map(d -> d.getLong("costType")).collect(Collectors.toSet());
			logger.info("计划成本日志自动同步，根据生产组织找到对应的成本类型，生产组织==>{},成本类型==>{}",
					manuOrg,costTypeIds);
			QFilter costTypeFilter  = new QFilter("id","in",costTypeIds);
			costTypeFilter.and("enable","=","1");
			costTypeFilter.and("costtypeentry.costtypeattr","=","2");
			DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as planCostId",
					new QFilter[]{costTypeFilter});
			if(costTypes.isEmpty()){
				return null;
			}else{
				for(DynamicObject costType : costTypes){
					Map<String,Long> map = new HashMap<>(5);
					map.put("accountCostType",costType.getLong("id"));
					map.put("planCostType",costType.getLong("planCostId"));
					result.add(map);
				}
			}
		}
		planCostParam.setOrg(queryOrg);
		planCostParam.setCostTypeMap(result);
		return planCostParam;
	}

	/**
	 * 生产组织同时具有核算和生产职能时，生产组织就是核算组织；
	 * 否则根据当前生产组织找到对应的财务组织，找不到则为0
	 * @param manuOrg
	 * @return
	 */
	private Long getOrg(Long manuOrg){
		long queryOrg = 0;
		Boolean account = OrgUnitServiceHelper.checkOrgFunction(manuOrg,"10");
		Boolean produce = OrgUnitServiceHelper.checkOrgFunction(manuOrg,"04");
		if( account && produce){
			queryOrg = manuOrg;
		}else{
			Map<Long, Long> corpCalOrg = OrgHelper.getCompanyByOrgAndCorporation(manuOrg);
			if(!corpCalOrg.isEmpty() && null != corpCalOrg.get(manuOrg)){
				queryOrg = corpCalOrg.get(manuOrg);
			}
		}
		logger.info("计划成本日志自动同步，根据生产组织==>{}找到对应的核算组织==>{}",manuOrg,queryOrg);
		return queryOrg;
	}

	/**
	 * 获取计划规则配置
	 * @param org
	 * @param orgStdCostAccounts
	 * @param appNum
	 * @return
	 */
	private DynamicObjectCollection getPlanConfigs(Long org,List<Long> orgStdCostAccounts,String appNum){
		QFilter configFilter = new QFilter("org","=",org);
		configFilter.and("costaccount","in",orgStdCostAccounts);
		configFilter.and("isplancost","=","1");
		configFilter.and("enable","=","1");
		if("aca".equals(appNum)){
			configFilter.and("costtype",">",0L);
		}
		return QueryServiceHelper.query("cad_plancost_setting","costtype,filter_tag",
				new QFilter[]{configFilter});
	}

	/**
	 * 根据计划规则配置的成本类型获取对应的默认成本类型
	 * @param org
	 * @param planConfigs
	 * @return
	 */
	private PlanCostParams getMnCostTypeByOrg(Long org,DynamicObjectCollection planConfigs){
		PlanCostParams planCostParam = new PlanCostParams();
		List<Map<String,Long>> result = new ArrayList<>(5);
		if(CadEmptyUtils.isEmpty(planConfigs)){
			return null;
		}else{
			Set<Long> costTypeIds =new HashSet<>(10);
			for(DynamicObject planConfig : planConfigs){
				costTypeIds.add(planConfig.getLong("costtype"));
			}
			QFilter costTypeFilter  = new QFilter("id","in",costTypeIds);
			costTypeFilter.and("enable","=","1");
			costTypeFilter.and("costtypeentry.costtypeattr","=","1");
			costTypeFilter.and("costtypeentry.default","=",Boolean.TRUE);
			DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as mulCostId",
					new QFilter[]{costTypeFilter});
			if(costTypes.isEmpty()){
				return null;
			}else{
				for(DynamicObject costType : costTypes){
					Map<String,Long> map = new HashMap<>(5);
					map.put("accountCostType",costType.getLong("mulCostId"));
					map.put("planCostType",costType.getLong("id"));
					result.add(map);
				}
			}
		}
		planCostParam.setOrg(org);
		planCostParam.setCostTypeMap(result);
		return planCostParam;
	}

	/**
	 * Only these seven entity numbers start log creation. getIsStock and isManftech split them
	 * into the stock-bill, process-plan and order groups.
	 */
	private List<String> getEntityList(){
		List<String> list = new ArrayList<>(7);
		list.add("pom_mftorder");
		list.add("om_mftorder");
		list.add("pom_xmftstock");
		list.add("om_xmftstock");
		list.add("sfc_xmanftech");
		list.add("sfc_manftech");
		list.add("prop_mftorder");
		return list;
	}

	private boolean getIsStock(String entityNumber){
		List<String> list = new ArrayList<>(5);
		list.add("pom_xmftstock");
		list.add("om_xmftstock");
		return list.contains(entityNumber);
	}

	/**
	 * Example: "om_xmftstock" maps to "om_mftorder", "sfc_manftech" maps to "pom_mftorder", and
	 * "prop_mftorder" stays as it is.
	 */
	private String getEntityNumber(String entityNum){
		if(getIsStock(entityNum)){
			if("pom_xmftstock".equals(entityNum)){
				return "pom_mftorder";
			}else{
				return "om_mftorder";
			}
		}else if (isManftech(entityNum)){
			return "pom_mftorder";
		}else {
			return entityNum;
		}
	}

	/**
	 * Builds the order filter, always limited to product type C entries, and stores release dates
	 * in idDateMap as a side effect. For stock bills the dates are keyed by order id, and for
	 * process plans by order entry id. For events on the order itself the event ids are used
	 * directly and the map stays empty.
	 */
	private QFilter getQueryOrderFilter(String entityNumber,List<Long> ids,Map<Long,Date> idDateMap){
		QFilter filter = new QFilter("treeentryentity.producttype", "=", "C");
		if(getIsStock(entityNumber)){
			try {
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber,
						"forderid,auditdate", new QFilter[]{new QFilter("id", "in", ids)});
				if(dynamicObjects.isEmpty()){
					// Pinning the id to -1 keeps the filter from matching every product type C
					// order when no source bill is found. The same rule applies to the error and
					// empty-result branches below.
					filter.and("id", "=", -1L);
				}else{
					List<Long> orderIds = new ArrayList<>(10);
					if("pom_xmftstock".equals(entityNumber)){
						DynamicObjectCollection mftDynamicObjects = QueryServiceHelper.query(entityNumber,
								"stockentry.entryorderentryid entryorderentryid,auditdate", new QFilter[]{new QFilter("id", "in", ids)});
						getMftOrderId(idDateMap, mftDynamicObjects, filter);
					}else {
						for (DynamicObject dynamicObject : dynamicObjects) {
							orderIds.add(dynamicObject.getLong("forderid"));
							// When several bills point to the same order, the audit date of the
							// last row read is kept.
							idDateMap.put(dynamicObject.getLong("forderid"), dynamicObject.getDate("auditdate"));
						}
						filter.and("id", "in", orderIds);
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
				filter.and("id", "=", -1L);
			}
		}else if (isManftech(entityNumber)){
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber,
					"mftentryseq,auditdate", new QFilter[]{new QFilter("id", "in", ids)});
			if(dynamicObjects.isEmpty()){
				filter.and("id", "=", -1L);
			}else{
				List<Long> orderEntryIds = new ArrayList<>(10);
				for(DynamicObject dynamicObject : dynamicObjects){
					// The process plan's mftentryseq value is used as an order entry id, both in
					// the entry filter below and as the idDateMap key.
					orderEntryIds.add(dynamicObject.getLong("mftentryseq"));
					idDateMap.put(dynamicObject.getLong("mftentryseq"),dynamicObject.getDate("auditdate"));
				}
				filter.and("treeentryentity.id", "in", orderEntryIds);
			}
		}else {
			filter.and("id","in",ids);
		}
		return filter;
	}

	/**
	 * Resolves pom_xmftstock entry links to order ids in two steps: the linked order entry ids,
	 * then one pom_mftorder query that maps each entry id back to its order. It adds the id
	 * restriction to the filter passed in and fills idDateMap with each order's audit date.
	 */
	private static void getMftOrderId(Map<Long, Date> idDateMap, DynamicObjectCollection dynamicObjects, QFilter filter) {
		Set<Long> entryorderentryIdSet = new HashSet<>(16);
		Set<Long> orderIds = new HashSet<>(16);
		dynamicObjects.forEach(x -> entryorderentryIdSet.add(x.getLong("entryorderentryid")));
		DynamicObjectCollection mftOrderDy = QueryServiceHelper.query("pom_mftorder",
				"id,treeentryentity.id entryid", new QFilter[]{new QFilter("treeentryentity.id", "in", entryorderentryIdSet)});
		if(mftOrderDy.isEmpty()){
			filter.and("id", "=", -1L);
		}else {
			Map<Long, Long> mftIdMap = mftOrderDy.stream()
					.collect(Collectors.toMap(e -> e.getLong("entryid"), e -> e.getLong("id"), (o1, o2) -> o1));
			for (DynamicObject dynamicObject : dynamicObjects) {
				Long orderId = mftIdMap.get(dynamicObject.getLong("entryorderentryid"));
				orderIds.add(orderId);
				idDateMap.put(orderId, dynamicObject.getDate("auditdate"));
			}
			filter.and("id", "in", orderIds);
		}
	}

	private boolean isManftech(String entityNumber){
		List<String> list = new ArrayList<>(5);
		list.add("sfc_xmanftech");
		list.add("sfc_manftech");
		return list.contains(entityNumber);
	}

	/**
	 * Any key that is not a number throws NumberFormatException here.
	 */
	private List<Long> idConversion(List<String> businessKeys){
		List<Long> ids = new ArrayList<>();
		businessKeys.forEach(id -> ids.add(Long.parseLong(id)));
		return ids;
	}

	/**
	 * 获取过滤条件
	 *
	 * @param entityName  实体名称
	 * @param filterTag 过滤条件json串
	 * @return 过滤条件
	 * @see QFilter
	 */
	private QFilter getBillFilters(String entityName, String filterTag) {
		if (StringUtils.isEmpty(filterTag)) {
			//过滤条件为空，返回恒真的过滤条件
			return QFilter.of("1=1");
		}
		// A non-empty filterTag is read as a serialized FilterCondition JSON and built against the
		// given entity's metadata, so field names in the saved filter must exist on that entity.
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);

		MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityName);
		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}
}
