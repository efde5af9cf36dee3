/*
 * Turns a production-order event into plan-cost calculation log records for standard costing and
 * for multi-accounting costing. handleEvent reads the order entry IDs from the event's JSON source
 * and splits them into batches of 100. It passes each batch to addPlanCostCalcLog, then to
 * addPlanCostCalcLogForAca. Both group the orders by production org and resolve the accounting org
 * through getOrg. They then look up the enabled plan cost settings and cost type pairs, narrow the
 * orders with each setting's stored filter through getBillFilters, and save one
 * sca_plancostcalclog record per matching entry per cost type pair. The methods share no state;
 * only the logger is a field.
 */
package kd.macc.sca.mservice.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 业务事件-生产工单拆分完成事件
 */
public class PomOrderSplitEvent implements IEventServicePlugin {
    /**
     * The logger is the only field, so the handler holds no state between events.
     */
    private final static Log logger = LogFactory.getLog(PomOrderSplitEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        // A set is used so that an entry ID sent more than once, in one array or across several,
        // produces only one group of log records.
        Set<Long> mftorderentryids = Sets.newHashSetWithExpectedSize(10);
        //接收工单关闭事件参数
        String jsonSource = e.getSource();
        //自定义业务参数的json数组
        logger.info("接收工单关闭事件参数："+jsonSource);
        // A null or empty source leaves the set empty, so no query runs and the event ID is still
        // returned.
        if(!StringUtils.isEmpty(jsonSource)){
            // The source is read as a JSON array of objects, and the entry IDs come from each
            // object's "orderentryids" array.
            JSONArray custparamJs = JSONArray.fromObject(jsonSource);
            for(int index=0; index<custparamJs.size();index++){
                JSONObject obj = custparamJs.getJSONObject(index);
                JSONArray array = obj.getJSONArray("orderentryids");
                for(int i=0;i<array.size();i++) {
                    mftorderentryids.add(array.getLong(i));
                }
            }
        }
        if(!mftorderentryids.isEmpty()){
            // Batches keep each "in" filter bounded; for example, 250 IDs give batches of 100, 100
            // and 50.
            List<List<Long>> list = Lists.partition(new ArrayList<>(mftorderentryids), 100);
            for (List<Long> ids : list) {
                // The try sits inside the loop, so a failing batch is logged and later batches
                // still run. If the standard-cost step throws, the multi-accounting step for that
                // batch is skipped. Standard logs already saved for that batch stay saved.
                try {
                    //添加计划成本日志
                    addPlanCostCalcLog(ids);
                    //添加多核算计划成本日志
                    addPlanCostCalcLogForAca(ids);
                } catch (Exception exception) {
                    logger.info("计划成本日志同步异常==>{}",exception);
                }
            }
        }
        // The event ID is returned whether or not any log was created.
        return e.getEventId();
    }

    /**
     * 成本计划成本：根据工单生成计划成本日志
     */
    private void addPlanCostCalcLog(List<Long> ids) {
        // Only entries whose product type is "C" are grouped and logged; the date lookup below has
        // no such limit.
        QFilter filter = new QFilter("treeentryentity.producttype","=","C");
        filter.and("treeentryentity.id","in",ids);
        //工单最近发布日期
        Map<Long, Date> idDateMap = new HashMap<>(16);
        // The map goes from entry ID to the order header's modify time, which is later stored as
        // the release date.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pom_mftorder", "treeentryentity.id id,modifytime", new QFilter[]{new QFilter("treeentryentity.id", "in", ids)});
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            idDateMap.put(dynamicObject.getLong("id"),dynamicObject.getDate("modifytime"));
        }
        //组装组织工单ID
        Map<Long,List<Long>> orgOrderMap = new HashMap<>(ids.size());
        //查询工单信息
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("pom_mftorder", "org,id", new QFilter[]{filter});
        for(DynamicObject dynamicObject : objectCollection){
            // Order header IDs are grouped by production org, so each org is resolved and
            // configured once per batch.
            orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"),s->new ArrayList<>()).add(dynamicObject.getLong("id"));
        }
        //工单数据
        List<DynamicObject> saveList = new ArrayList<>();
        //根据组织ID进行分组
        for (Map.Entry<Long,List<Long>> entry : orgOrderMap.entrySet()){
            Long manuOrg = entry.getKey();
            List<Long> orderIds = entry.getValue();
            //查询核算组织（生产组织和核算组织一样则返回生产组织，否则根据生产组织查询核算组织）
            Long org = getOrg(manuOrg);
            //根据核算组织查询标准成本账簿
            List<Long> costAccounts = CostAccountHelper.getOrgStdCostAccount(org,"sca");
            //根据生产组织查询计划成本类型
            PlanCostParams planCostParam = getCostTypeByOrg(org, manuOrg);
            // A null result means no usable standard or plan cost type was found, so orders of
            // this org get no logs.
            if(planCostParam == null){
                logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}",manuOrg);
                continue;
            }
            //计划成本参数配置
            QFilter configFilter = new QFilter("org", "=", planCostParam.getOrg());
            configFilter.and("costaccount","in",costAccounts);
            configFilter.and("isplancost","=","1");
            configFilter.and("enable","=","1");
            // Only enabled settings flagged as plan cost are used, and only for the org's standard
            // cost accounts. The stored filter is the only field needed.
            DynamicObjectCollection planConfigs = QueryServiceHelper.query("cad_plancost_setting", "filter_tag", new QFilter[]{configFilter});
            if(CadEmptyUtils.isEmpty(planConfigs)){
                logger.info("当前核算组织未启用计划成本，暂时跳过，核算组织==>{}",planCostParam.getOrg());
                continue;
            }
            //根据配置归集组装出来的工单
            List<Long> gdIds = new ArrayList<>(10);
            // Each setting's filter is narrowed to this org's orders. gdIds collects the union
            // over all settings, so an order matched by two settings appears twice. The final "in"
            // filter absorbs the repeat.
            for(DynamicObject planConfig : planConfigs){
                //根据存储的高级过滤条件序列化，查询高级过滤数据
                QFilter billFilters = getBillFilters("pom_mftorder", planConfig.getString("filter_tag"));
                // A setting whose filter cannot be built falls back to matching all of this org's
                // orders.
                if(billFilters == null){
                    billFilters = new QFilter("id","in",orderIds);
                }else {
                    billFilters.and("id","in",orderIds);
                }
                //计划成本归集的工单
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pom_mftorder", "id", new QFilter[]{billFilters});
                gdIds.addAll(DynamicObjectHelper.getIdList(dynamicObjects,"id"));
            }
            //归集后的工单进行计划数据处理
            QFilter billFilters = new QFilter("id","in",gdIds).and("treeentryentity.id","in",ids);
            billFilters.and("treeentryentity.producttype","=","C");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pom_mftorder","id,org,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.transmittime as transmittime",new QFilter[]{billFilters});
            for(DynamicObject dynamicObject : dynamicObjects){
                // Records form a cross product; for example, 3 matching entries and 2 cost type
                // pairs give 6 log records.
                for(Map<String,Long> map : planCostParam.getCostTypeMap()){
                    DynamicObject planCostObj = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
                    planCostObj.set("org",planCostParam.getOrg());
                    planCostObj.set("plancosttype",map.get("planCostType"));
                    planCostObj.set("accountcosttype",map.get("accountCostType"));
                    planCostObj.set("billtype","pom_mftorder");
                    planCostObj.set("syncdate",new Date());
                    // An entry missing from idDateMap gets a null release date.
                    Date releaseDate = idDateMap.get(dynamicObject.getLong("entryid"));
                    planCostObj.set("releasedate",releaseDate);
                    planCostObj.set("orderno",dynamicObject.getString("billno"));
                    planCostObj.set("orderentryseq",dynamicObject.getInt("seq"));
                    planCostObj.set("orderentryid",dynamicObject.getLong("entryid"));
                    // Each new log starts at status "00" with zero tries and no last execution
                    // date.
                    planCostObj.set("status","00");
                    planCostObj.set("lastexecdate",null);
                    planCostObj.set("trytimes",0);
                    saveList.add(planCostObj);
                }
            }
        }
        // All records gathered across every org in the batch are written in a single save call.
        if(!saveList.isEmpty()){
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 多核算计划成本：根据工单生成计划成本日志
     */
    private void addPlanCostCalcLogForAca(List<Long> ids) {
        // This method follows the standard-cost one. It differs in using "aca" cost accounts and
        // in taking cost types from the settings themselves.
        QFilter filter = new QFilter("treeentryentity.producttype","=","C");
        filter.and("treeentryentity.id","in",ids);
        //工单最近发布日期
        Map<Long, Date> idDateMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pom_mftorder", "treeentryentity.id id,modifytime", new QFilter[]{new QFilter("treeentryentity.id", "in", ids)});
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            idDateMap.put(dynamicObject.getLong("id"),dynamicObject.getDate("modifytime"));
        }
        //组装组织工单ID
        Map<Long,List<Long>> orgOrderMap = new HashMap<>(ids.size());
        //查询工单信息
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("pom_mftorder", "org,id", new QFilter[]{filter});
        for(DynamicObject dynamicObject : objectCollection){
            orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"),s->new ArrayList<>()).add(dynamicObject.getLong("id"));
        }
        //工单数据
        List<DynamicObject> saveList = new ArrayList<>();
        //根据组织ID进行分组
        for (Map.Entry<Long,List<Long>> entry : orgOrderMap.entrySet()){
            Long manuOrg = entry.getKey();
            List<Long> orderIds = entry.getValue();
            //查询核算组织（生产组织和核算组织一样则返回生产组织，否则根据生产组织查询核算组织）
            Long org = getOrg(manuOrg);
            //根据核算组织查询多核算标准成本账簿
            List<Long> costAccounts = CostAccountHelper.getOrgStdCostAccount(org,"aca");
            //查询计划成本配置
            DynamicObjectCollection planConfigs = getPlanConfigs(org, costAccounts, "aca");
            // Settings are queried before cost types here, because getMnCostTypeByOrg derives the
            // cost types from the settings' costtype values.
            logger.info("计划规则配置个数：{}，核算组织：{}，成本账簿：{}",planConfigs.size(),org, costAccounts);
            //根据核算组织查询计划成本类型
            PlanCostParams planCostParam = getMnCostTypeByOrg(org, planConfigs);
            // A null result comes from having no settings, or no enabled cost type with a default
            // entry of attribute "1".
            if(planCostParam == null){
                logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}",manuOrg);
                continue;
            }
            //根据配置归集组装出来的工单
            List<Long> gdIds = new ArrayList<>(10);
            // The setting list is reused here, so the settings that supply cost types also decide
            // which orders are matched.
            for(DynamicObject planConfig : planConfigs){
                //根据存储的高级过滤条件序列化，查询高级过滤数据
                QFilter billFilters = getBillFilters("pom_mftorder", planConfig.getString("filter_tag"));
                if(billFilters == null){
                    billFilters = new QFilter("id","in",orderIds);
                }else {
                    billFilters.and("id","in",orderIds);
                }
                //计划成本归集的工单
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pom_mftorder", "id", new QFilter[]{billFilters});
                gdIds.addAll(DynamicObjectHelper.getIdList(dynamicObjects,"id"));
            }
            //归集后的工单进行计划数据处理
            QFilter billFilters = new QFilter("id","in",gdIds).and("treeentryentity.id","in",ids);
            billFilters.and("treeentryentity.producttype","=","C");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pom_mftorder","id,org,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.transmittime as transmittime",new QFilter[]{billFilters});
            for(DynamicObject dynamicObject : dynamicObjects){
                // The record layout is the same as for standard cost, but getMnCostTypeByOrg fills
                // the pair the other way round. The cost type record is the plan type, and its
                // entry's cost type is the accounting type.
                for(Map<String,Long> map : planCostParam.getCostTypeMap()){
                    DynamicObject planCostObj = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
                    planCostObj.set("org",planCostParam.getOrg());
                    planCostObj.set("plancosttype", map.get("planCostType"));
                    planCostObj.set("accountcosttype",map.get("accountCostType"));
                    planCostObj.set("billtype","pom_mftorder");
                    planCostObj.set("syncdate",new Date());
                    Date releaseDate = idDateMap.get(dynamicObject.getLong("entryid"));
                    planCostObj.set("releasedate",releaseDate);
                    planCostObj.set("orderno",dynamicObject.getString("billno"));
                    planCostObj.set("orderentryseq",dynamicObject.getInt("seq"));
                    planCostObj.set("orderentryid",dynamicObject.getLong("entryid"));
                    planCostObj.set("status","00");
                    planCostObj.set("lastexecdate",null);
                    planCostObj.set("trytimes",0);
                    saveList.add(planCostObj);
                }
            }
        }
        if(!saveList.isEmpty()){
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据生产组织查询核算组织
     */
    private Long getOrg(Long manuOrg){
        // Stays 0 when neither branch finds an org, and callers then query with org 0.
        long queryOrg = 0L;
        //生产组织是否为核算组织
        Boolean account = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "10");
        //生产组织是否具有生产职能
        Boolean produce = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "04");
        // The production org is used directly only when both function checks succeed. Otherwise
        // the company mapping decides.
        if (account && produce){
            queryOrg = manuOrg;
        }else {
            // The mapping is read with manuOrg as the key. A missing or null value leaves the
            // result at 0.
            Map<Long, Long> corpCalOrg = OrgHelper.getCompanyByOrgAndCorporation(manuOrg);
            if(!corpCalOrg.isEmpty() && null != corpCalOrg.get(manuOrg)){
                queryOrg = corpCalOrg.get(manuOrg);
            }
        }
        logger.info("计划成本日志自动同步，根据生产组织==>{}找到对应的核算组织==>{}",manuOrg,queryOrg);
        return queryOrg;
    }

    /**
     * 根据核算组织获取计划成本
     */
    private DynamicObjectCollection getPlanConfigs(Long org, List<Long> orgStdCostAccounts, String appNum) {
        // Only enabled plan-cost settings for the given org and cost accounts are returned.
        QFilter configFilter = new QFilter("org", "=", org);
        configFilter.and("costaccount","in",orgStdCostAccounts);
        configFilter.and("isplancost","=","1");
        configFilter.and("enable","=","1");
        // For multi-accounting, the costtype > 0 condition makes every returned setting name a
        // cost type for getMnCostTypeByOrg.
        if("aca".equals(appNum)){
            configFilter.and("costtype",">",0L);
        }
        return QueryServiceHelper.query("cad_plancost_setting","costtype,filter_tag", new QFilter[]{configFilter});
    }

    /**
     * 根据生产组织查询计划成本类型
     */
    private  PlanCostParams getCostTypeByOrg(Long queryOrg, Long manuOrg) {
        PlanCostParams planCostParam = new PlanCostParams();
        List<Map<String, Long>> result = new ArrayList<>(5);
        //组织+配置组织+失效生效后去查询 标准成本类型
        QFilter filter = new QFilter("costtype.type","=","0");
        filter.and("bizstatus","=","1");
        filter.and("effectdate","<=",new Date());
        filter.and("invaliddate",">",new Date());
        //成本类型多工厂
        if(OrgHelper.isOrgEnableMultiFactory(queryOrg)){
            //生产组织是否为库存组织
            boolean inventOrg = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "05");
            if (inventOrg){
                //成本类型多工厂id=生产组织id
                filter.and("storageorgunit","=",manuOrg);
            }else {
                //查询生产组织对应的库存组织
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrg, false);
                // With no linked org there is nothing to match, so no cost type is returned.
                if(allToOrg.isEmpty()){
                    return null;
                }
                //取第一个库存组织
                filter.and("storageorgunit","=",allToOrg.get(0));
            }
        }else {
            filter.and("calorg","=",queryOrg);
        }
        // A null return here or below tells the caller to skip the org.
        DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
        if(costTypeObjs.isEmpty()){
            return null;
        }
        // Duplicate cost type IDs from several assignments collapse into one.
        Set<Long> costTypeIds = costTypeObjs.stream().map(d -> d.getLong("costType")).collect(Collectors.toSet());
        logger.info("计划成本日志自动同步，根据生产组织找到对应的成本类型，生产组织==>{},成本类型==>{}",manuOrg,costTypeIds);
        //查询成本类型分录中成本类型属性为计划成本的成本类型
        QFilter costTypeFilter = new QFilter("id", "in", costTypeIds);
        costTypeFilter.and("enable","=","1");
        // Only entries with attribute "2" qualify. Each qualifying entry gives one pair: the cost
        // type record as the accounting type, and the entry's cost type as the plan type.
        costTypeFilter.and("costtypeentry.costtypeattr","=","2");
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as planCostId", new QFilter[]{costTypeFilter});
        if(costTypes.isEmpty()){
            return null;
        }
        for(DynamicObject costType : costTypes){
            Map<String,Long> map = new HashMap<>(5);
            map.put("accountCostType",costType.getLong("id"));
            map.put("planCostType",costType.getLong("planCostId"));
            result.add(map);
        }
        planCostParam.setOrg(queryOrg);
        planCostParam.setCostTypeMap(result);
        return planCostParam;
    }

    /**
     * 根据核算组织获取多核算的计划成本
     */
    private PlanCostParams getMnCostTypeByOrg(Long org,DynamicObjectCollection planConfigs) {
        PlanCostParams planCostParam = new PlanCostParams();
        List<Map<String,Long>> result = new ArrayList<>(5);
        // Empty settings yield null, so the caller skips the org.
        if(CadEmptyUtils.isEmpty(planConfigs)){
            return null;
        }
        Set<Long> costTypeIds = new HashSet<>(10);
        for (DynamicObject planConfig : planConfigs){
            // Settings that share a cost type add it only once.
            costTypeIds.add(planConfig.getLong("costtype"));
        }
        //多核算成本类型里面是否默认选中计划成本
        QFilter costTypeFilter = new QFilter("id", "in", costTypeIds);
        costTypeFilter.and("enable","=","1");
        // Only entries with attribute "1" that are marked default qualify, giving one pair per
        // such entry.
        costTypeFilter.and("costtypeentry.costtypeattr","=","1");
        costTypeFilter.and("costtypeentry.default","=",Boolean.TRUE);
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as mulCostId", new QFilter[]{costTypeFilter});
        if(costTypes.isEmpty()){
            return null;
        }
        for(DynamicObject costType : costTypes){
            Map<String,Long> map = new HashMap<>(5);
            map.put("accountCostType",costType.getLong("mulCostId"));
            map.put("planCostType",costType.getLong("id"));
            result.add(map);
        }
        planCostParam.setOrg(org);
        planCostParam.setCostTypeMap(result);
        return planCostParam;
    }

    /**
     * 根据存储的高级过滤序列化，查询数据
     */
    private QFilter getBillFilters(String entityName,String filterTag){
        // An empty tag gives a match-all filter, which callers then narrow by order ID.
        if(StringUtils.isEmpty(filterTag)){
            return QFilter.of("1=1", new Object[0]);
        }
        // The stored tag is a serialized FilterCondition. It is rebuilt into a QFilter using the
        // given entity's metadata.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }
}
