/*
 * Selects production order entry rows that are due for automatic finish settlement, collects their
 * cost-object data and turns them into CostCalcArgs, one per cost account. The public
 * getFinishCalcList takes a distributed lock per organization and gathers a map of cost account to
 * order entry id to auto-calc log ids. Those rows come either from pending sca_autocalclog rows
 * or, for FINISH_CALC, from the current period's finished cost-object range. The map is then
 * filtered through the group cost setting, and cost objects and quantities are imported through
 * cad business services under a second lock. Rows that drop out at any step get a failure status
 * and message on their log rows, and the shared map is trimmed in place. Per-instance maps cache
 * periods, currencies, cost accounts, ranges and the multi-factory flag for as long as the builder
 * lives.
 */
package kd.macc.sca.mservice.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;

/**
 * 工单关闭功能 提供工单关闭的成本核算对象相关数据的校验与归集
 */
public class CostRealtimeCalcBuilder {

    private static final Log logger = LogFactory.getLog(CostRealtimeCalcBuilder.class);

    /**
     * <成本账簿>:<当前期间>
     * <核算政策>:<核算币别>
     * <组织@成本账簿@期间>:<成本对象范围>
     * <成本核算组织>:<成本账簿>
     * <法人组织>:<使用多工厂>
     */

    private Map<Long, DynamicObject> mapAccountPeriod = new HashMap<>(16);
    private Map<Long, Long> mapCalpolicyCurrency = new HashMap<>(16);
    /**
     * Keyed by the org@account@period string built in getAllCostObjectRange, so lookups that
     * differ only in their cost-center list share one entry.
     */
    private Map<String, Set<Long>> mapAccountCostObjRange = new HashMap<>(16);
    private Map<Long, DynamicObjectCollection> mapOrgCostaccount = new HashMap<>(16);
    /**
     * Filled by getEnableFactory and read both when choosing manufacturing orgs for imports and
     * when building CostCalcArgs.
     */
    private Map<Long, Boolean> mapEnableFactory = new HashMap<>();

    /**
     * Used for every status except RUNNING. Besides status, time and message, it increments
     * ftrytimes, which drives the retry delay in EXECUTE_INTERVAL_MIN, and it stores the report
     * id. The %s takes a comma-separated batch of ids.
     */
    private static final String UPDATE_AUTOCALC_ERR_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,ftrytimes=ftrytimes+1,fexeclog=?,fcalcreportid=? where fid in(%s)";
    /**
     * RUNNING variant: it leaves ftrytimes and fcalcreportid untouched, so marking rows as running
     * never counts as a retry attempt.
     */
    private static final String UPDATE_AUTOCALC_RUN_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,fexeclog=? where fid in(%s)";
    /**
     * These bounds are applied in getDefaultExeSize to the batch size configured under
     * CODE_EXECSIZE; a configured 60000 becomes 50000 and 5 becomes 10.
     */
    private static final int MAX_EXECUTE_SIZE = 50000;
    private static final int MIN_EXECUTE_SIZE = 10;
    private static final int DEFAULT_EXECUTE_SIZE = 20000;
    private static final String CODE_EXECSIZE = "scaautofinexecsize";
    private static final String CODE_APPID = "macc";
    /**
     * Retry delay in minutes, indexed by a log row's trytimes. A failed row with trytimes 0
     * becomes eligible 10 minutes after lastexecdate and one with trytimes 3 after 120 minutes. A
     * row with trytimes 12 or more, past the last index 11, is never picked again by the scheduled
     * path.
     */
    private static final int[] EXECUTE_INTERVAL_MIN = {10, 30, 60, 120, 240, 480, 960, 1920, 3840, 7680, 10560, 15360};


    /**
     * Returns null when another caller holds this organization's calc lock, an empty list when
     * nothing is due, and otherwise one CostCalcArgs per cost account. accountOrderEntryIdMap
     * receives the due rows and is then trimmed by the inner overload, so after the call it holds
     * only the account and order-entry pairs that survived import and checks. Exceptions are
     * logged and rethrown.
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, List<Long> costaccountIds, String operType, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {
        List<CostCalcArgs> costCalcArgs = new ArrayList<>();
        DLock lock = null;
        try {
            // 根据分布式锁做并发控制
            String lockId = "CostRealtimeCalcBuilder-calc" + orgId;
            // This lock id differs from the one taken in checkAndImport, so the nested import lock
            // taken later in the same run does not collide with this outer lock.
            lock = DLock.create(lockId, ResManager.loadKDString("自动完工结算", "CostRealtimeCalcBuilder_22", "macc-sca-mservice", new Object[0]));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                // Null rather than an empty list tells the caller that another run for this
                // organization holds the lock.
                return null;
            }
            // Collection runs first, then the group-cost filter; both may already write failure
            // statuses to log rows before any import happens.
            Map<Long, Map<Long, List<Long>>> accountEntryIdMap = getNeedFinishCalcEntryList(orgId, costaccountIds, operType);
            accountEntryIdMap = groupAccountCalc(accountEntryIdMap);
            if (accountEntryIdMap.isEmpty()) {
                return costCalcArgs;
            }

            // The rows are copied into the caller's map before the inner overload runs, because
            // that overload removes entries from this same map and the caller reads its final
            // contents.
            accountOrderEntryIdMap.putAll(accountEntryIdMap);

            boolean needCheckRange = true;
            // FINISH_CALC rows were taken from getAllCostObjectRange for the current period, so
            // the range check is skipped for them.
            if ("FINISH_CALC".equals(operType)) {
                // 成本核算入口不校验范围
                needCheckRange = false;
            }
            costCalcArgs.addAll(getFinishCalcList(orgId, accountOrderEntryIdMap, needCheckRange));
        } catch (Exception e) {
            logger.error("完工产品自动结算处理出错.", e);
            throw e;
        } finally {
            // Closing in finally releases the lock whether collection finishes or throws.
            if (lock != null) {
                lock.close();
            }
        }
        return costCalcArgs;
    }

    /**
     * Narrows the map for accounts whose group cost setting uses the crop mode with the
     * eliminPrice scenario. Only order entries are kept whose cost object in the linked
     * legal-entity account has a cost confirmation with bizstatus B in that account's current
     * period. Accounts without such a setting, or whose linked account has no current period, pass
     * through unchanged. Log ids of dropped entries are marked BUSINESS_FAIL, and an account with
     * no kept entries vanishes from the result.
     */
    private Map<Long, Map<Long, List<Long>>> groupAccountCalc(Map<Long, Map<Long, List<Long>>> accountEntryIdMap) {
        // 集团成本设置为法人口径且场景为抵消价格时，只保留已在法人账簿中成本确认的工单行
        Map<Long, Map<Long, List<Long>>> accountEntryIdNewMap = new HashMap<>(10);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountEntryIdMap.entrySet()) {
            QFilter grpFilter = new QFilter("grpcostmode", "=", "crop").and("grpcostscen", "=", "eliminPrice").and("costaccount", "=", entry.getKey());
            DynamicObjectCollection grpCostSettings = QueryServiceHelper.query("cad_grpcostsetting", "costaccount,gcorpcostaccount,gcorpcostaccount.calorg orgid", new QFilter[]{grpFilter});
            if (CadEmptyUtils.isEmpty(grpCostSettings)) {
                accountEntryIdNewMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            // Only the first matching setting is used; its gcorpcostaccount and that account's
            // calorg decide where cost confirmations are looked up.
            Long orgId = grpCostSettings.get(0).getLong("orgid");
            Long costaccountId = grpCostSettings.get(0).getLong("gcorpcostaccount");
            DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
            if (periodDyn == null) {
                accountEntryIdNewMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            Long periodId = periodDyn.getLong("id");
            // 成本对象
            DynamicObjectCollection costobjects = getCostObject(new ArrayList<>(entry.getValue().keySet()), orgId, costaccountId);
            Map<Long, Long> costobjectEntryIdMap = new HashMap<>(16);
            costobjects.forEach(t -> costobjectEntryIdMap.put(t.getLong("id"), t.getLong("probill")));
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costaccountId);
            filter.and("period", "=", periodId);
            filter.and("bizstatus", "=", "B");
            filter.and(new QFilter("costobject", "in", costobjectEntryIdMap.keySet()));
            // Only the costobject column is needed to decide which order entries stay.
            DataSet costconfirmDs = QueryServiceHelper.queryDataSet("loadUnConfirmBillIds", "sca_costconfirm", "costobject", filter.toArray(), null);
            Set<Long> entryIds = new HashSet<>(10);

            // Each confirmed cost object is translated back to its order entry id; confirmations
            // whose cost object is missing from the map are ignored.
            for (Row row : costconfirmDs) {
                Long entryId = costobjectEntryIdMap.get(row.getLong("costobject"));
                if (!CadEmptyUtils.isEmpty(entryId)) {
                    entryIds.add(entryId);
                }
            }

            List<Long> errorLogIds = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> subentry : entry.getValue().entrySet()) {
                if (entryIds.contains(subentry.getKey())) {
                    accountEntryIdNewMap.computeIfAbsent(entry.getKey(), t -> new HashMap<>()).put(subentry.getKey(), subentry.getValue());
                } else if (subentry.getValue() != null) {
                    errorLogIds.addAll(subentry.getValue());
                }
            }
            if (!errorLogIds.isEmpty()) {
                updateAutoCalcLog(errorLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本核算对象在法人账簿中未进行成本确认。", "CostRealtimeCalcBuilder_30", "macc-sca-mservice", new Object[0]));
            }

        }
        return accountEntryIdNewMap;
    }

    /**
     * 获取需要完工自动结算的： 成本对象列表数据
     *
     * @param orgId           法人组织
     * @param costaccountIds  成本账簿
     * @param operType        操作类型，如 PAGEAUTOCALC、FINISH_CALC
     * @return 成本账簿-工单行-日志id列表
     */
    private Map<Long, Map<Long, List<Long>>> getNeedFinishCalcEntryList(Long orgId, List<Long> costaccountIds, String operType) {

        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap = Maps.newHashMapWithExpectedSize(2);
        if ("FINISH_CALC".equals(operType)) {
            // 成本核算入口
            DynamicObjectCollection orgCostaccounts = getOrgCostaccount(orgId);
            DynamicObjectCollection calcOrgCostaccounts = null;
            // A null list, or one that contains 0, means every usable account of the organization.
            // Otherwise only listed ids that are also usable accounts are processed; for example,
            // [5, 9] with usable accounts 5 and 7 leaves only 5.
            if (costaccountIds != null && !costaccountIds.contains(0L)) {
                calcOrgCostaccounts = new DynamicObjectCollection();
                for (DynamicObject orgCostaccount : orgCostaccounts) {
                    if (costaccountIds.contains(orgCostaccount.getLong("id"))) {
                        calcOrgCostaccounts.add(orgCostaccount);
                    }
                }
            } else {
                calcOrgCostaccounts = orgCostaccounts;
            }
            for (DynamicObject orgCostaccount : calcOrgCostaccounts) {
                Long id = orgCostaccount.getLong("id");
                DynamicObject currentPeriod = getCurrentPeriod(id);
                if (currentPeriod == null) {
                    continue;
                }
                // Cost centers are passed as null; the range lookup is keyed on org, account and
                // period only.
                Set<Long> costobjects = getAllCostObjectRange(orgId, id, null, currentPeriod.getLong("id"));
                if (costobjects.isEmpty()) {
                    continue;
                }
                // 根据成本对象获取mo单据行信息
                List<Long> mftOrderEntryIds = getCostObjectProbillIds(costobjects);
                for (Long orderentryId : mftOrderEntryIds) {
                    // The value is null because this path has no log rows; later steps skip null
                    // lists when collecting ids to update.
                    accountOrderEntryIdMap.computeIfAbsent(id, t -> Maps.newHashMapWithExpectedSize(16)).put(orderentryId, null);
                }
            }
            return accountOrderEntryIdMap;
        }


        // 获取需要处理的运行自动完工结算日志
        int top = getDefaultExeSize();
        QFilter orgFilter = new QFilter("org", "=", orgId);

        QFilter costaccountFilter = new QFilter("costaccount", "in", costaccountIds);

        // Only logs whose syncdate falls in the current calendar month are considered.
        Date startDay = DateUtils.getThisMonthFirstDay();

        Date endDay = DateUtils.getThisMonthEndDay();

        QFilter timeFilter = new QFilter("syncdate", ">=", startDay);
        timeFilter.and("syncdate", "<=", endDay);
        QFilter statusFilter = null;
        // The page-triggered run takes only never-executed rows and caps the batch at 200 instead
        // of the configured size. Every other type also retries FAIL and BUSINESS_FAIL rows.
        if ("PAGEAUTOCALC".equals(operType)) {
            statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
            top = 200;
        } else {
            statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue(), AutoCalcStatusEnum.FAIL.getValue(), AutoCalcStatusEnum.BUSINESS_FAIL.getValue()});
        }
        DataSet autoCalcLogDs = QueryServiceHelper.queryDataSet("orderclose", "sca_autocalclog", "id,org,costaccount,orderentryid,status,lastexecdate,trytimes", new QFilter[]{orgFilter, costaccountFilter, timeFilter, statusFilter}, null);// 查询数据库

        List<Long> allBillIds = Lists.newArrayListWithExpectedSize(16);
        int i = 0;
        Date curDate = new Date();
        for (Row row : autoCalcLogDs) {
            Long accountId = row.getLong("costaccount");
            Long orderentryId = row.getLong("orderentryid");
            Long id = row.getLong("id");

            String status = row.getString("status");
            Date lastexecdate = row.getDate("lastexecdate");
            int trytimes = row.getInteger("trytimes");

            // Backoff applies to FAIL rows and to BUSINESS_FAIL rows that have run before.
            // NOT_EXECUTE rows, and BUSINESS_FAIL rows without lastexecdate, are taken at once.
            // Example: trytimes 2 with lastexecdate 09:00 gives 60 minutes, so the row is skipped
            // until 10:00.
            if (AutoCalcStatusEnum.FAIL.getValue().equals(status) || (AutoCalcStatusEnum.BUSINESS_FAIL.getValue().equals(status) && lastexecdate != null)) {
                if (trytimes > EXECUTE_INTERVAL_MIN.length - 1) {
                    continue;
                }
                int minute = EXECUTE_INTERVAL_MIN[trytimes];
                Date exeDate = org.apache.commons.lang3.time.DateUtils.addMinutes(lastexecdate, minute);
                if (exeDate.after(curDate)) {
                    continue;
                }

            }
            allBillIds.add(id);
            accountOrderEntryIdMap.computeIfAbsent(accountId, t -> Maps.newHashMapWithExpectedSize(16)).computeIfAbsent(orderentryId, t -> new ArrayList<>(1)).add(id);

            // Only accepted rows are counted, so rows skipped by backoff don't use up the top
            // limit; the loop stops once top rows are taken.
            i++;
            if (i >= top) {
                break;
            }
        }
        autoCalcLogDs.close();

        if (accountOrderEntryIdMap.isEmpty()) {
            return accountOrderEntryIdMap;
        }

        // 调整状态为运行中
        DynamicObjectCollection costAccounts = getOrgCostaccount(orgId);
        List<Long> accountIds = Lists.newArrayList();
        costAccounts.forEach(t -> accountIds.add(t.getLong("id")));

        // All accepted rows are marked RUNNING first. Rows whose account is outside the usable
        // list are overwritten with BUSINESS_FAIL just below, so their final status is the
        // failure.
        updateAutoCalcLog(allBillIds, AutoCalcStatusEnum.RUNNING.getValue(), " ");

        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdNewMap = Maps.newHashMapWithExpectedSize(2);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            // Usable accounts are those returned by getOrgCostaccount: enabled, with calorg equal
            // to the organization, and enabled and initialized for standard cost in sca.
            if (accountIds.contains(entry.getKey())) {
                accountOrderEntryIdNewMap.put(entry.getKey(), entry.getValue());
            } else {
                List<Long> needUpdateLogIds = getNeedUpdateIds(entry.getValue());
                updateAutoCalcLog(new ArrayList<>(needUpdateLogIds), AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("未匹配账薄信息，请确认。", "CostRealtimeCalcBuilder_14", "macc-sca-mservice", new Object[0]));
            }

        }

        return accountOrderEntryIdNewMap;
    }

    /**
     * Reads the batch size cached for the app. On a cache miss it reads the parameter (default
     * 20000), clamps it to 10..50000 and caches the clamped value, so later calls skip the
     * parameter lookup while the cache entry lasts.
     */
    private int getDefaultExeSize() {
        int batchSize = DEFAULT_EXECUTE_SIZE;
        Integer cacheBatchSize = AppCache.get(CODE_APPID).get(CODE_EXECSIZE, Integer.class);
        if (cacheBatchSize == null) {
            batchSize = CadBgParamUtils.getScmParamForInt(CODE_EXECSIZE, DEFAULT_EXECUTE_SIZE);
            if (batchSize > MAX_EXECUTE_SIZE) {
                batchSize = MAX_EXECUTE_SIZE;
            } else if (batchSize < MIN_EXECUTE_SIZE) {
                batchSize = MIN_EXECUTE_SIZE;
            }
            AppCache.get(CODE_APPID).put(CODE_EXECSIZE, batchSize);
        } else {
            batchSize = cacheBatchSize.intValue();
        }
        return batchSize;
    }

    /**
     * 完工自动结算数据
     *
     * @param orgId                    法人组织
     * @param accountOrderEntryIdMap   成本账簿-单据行列表
     * @param needCheckRange           是否校验范围
     * @return 结算参数列表
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap, boolean needCheckRange) {
        List<DynamicObject> costobjects = null;
        String errorMsg = ResManager.loadKDString("未正确归集到成本核算对象数据，请确认。", "CostRealtimeCalcBuilder_23", "macc-sca-mservice", new Object[0]);
        try {
            long time = System.currentTimeMillis();
            costobjects = checkAndImport(orgId, accountOrderEntryIdMap);
            logger.info("自动完工结算-归集{}条数据耗费时间{}秒", accountOrderEntryIdMap.size(), (System.currentTimeMillis() - time) / 1000.0);
        } catch (KDBizException ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            errorMsg = ex.getMessage();
        } catch (Exception ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            logger.error(ex);
        }
        // Null here means checkAndImport could not take its lock or threw. Treating it as empty
        // sends every entry's log ids to the FAIL update below.
        if (costobjects == null) {// 出现异常或未获取到锁
            costobjects = new DynamicObjectCollection();
        }

        // 取差集生成失败日志
        Set<Long> costobjectProbillIds = Sets.newHashSetWithExpectedSize(costobjects.size());
        // The probill set is pooled across all accounts, so an entry is kept under an account if
        // any collected cost object points to its order entry.
        costobjects.forEach(t -> costobjectProbillIds.add(t.getLong("probill")));
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> orderEntryIdToLogMap = entry.getValue();
            Set<Long> noCostobjectEntryIds = new HashSet<>(orderEntryIdToLogMap.keySet());
            noCostobjectEntryIds.removeAll(costobjectProbillIds);
            for (Long proId : noCostobjectEntryIds) {
                // Removing from the value map changes the caller's map in place; null log lists
                // from the FINISH_CALC path add nothing to update.
                List<Long> billIds = orderEntryIdToLogMap.remove(proId);
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    needUpdateLogIds.addAll(billIds);
                }
            }
        }

        if (!needUpdateLogIds.isEmpty()) {
            updateAutoCalcLog(new ArrayList<>(needUpdateLogIds), AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
        }

        if (costobjects.isEmpty()) {
            return Lists.newArrayList();
        }

        return getFinishCalcArgs(orgId, costobjects, accountOrderEntryIdMap, needCheckRange);
    }

    /**
     * 获取成本账簿、成本中心、成本对象等信息
     *
     * @param accountOrgId           法人组织
     * @param costobjects            成本对象列表
     * @param accountOrderEntryIdMap 成本账簿-单据行列表
     * @param needCheckRange         是否校验范围
     * @return 结算参数列表
     */
    private List<CostCalcArgs> getFinishCalcArgs(Long accountOrgId, List<DynamicObject> costobjects, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap, boolean needCheckRange) {
        List<CostCalcArgs> costCalcArgs = new ArrayList<>();
        Map<Long, List<DynamicObject>> accountObjects = Maps.newHashMapWithExpectedSize(8);// 成本账簿-成本对象列表
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> entryValue = entry.getValue();
            for (DynamicObject obj : costobjects) {
                if (entryValue.containsKey(obj.getLong("probill"))) {
                    // One cost object can land under several accounts when the same order entry id
                    // appears under more than one account in the map.
                    accountObjects.computeIfAbsent(entry.getKey(), t -> Lists.newArrayList()).add(obj);
                }
            }
        }
        List<DynamicObject> costaccountDyns = getOrgCostaccount(accountOrgId);

        for (Map.Entry<Long, List<DynamicObject>> accountCostOjbectEntry : accountObjects.entrySet()) {

            Map<Long, List<Long>> orderEntryMap = accountOrderEntryIdMap.get(accountCostOjbectEntry.getKey());
            DynamicObject costAccount = null;
            for (DynamicObject costaccountDyn : costaccountDyns) {
                if (accountCostOjbectEntry.getKey().equals(costaccountDyn.getLong("id"))) {
                    costAccount = costaccountDyn;
                    break;
                }
            }
            if (costAccount == null) {
                // 未获取到成本账簿更新重算日志
                List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("未匹配账薄信息，请确认。", "CostRealtimeCalcBuilder_14", "macc-sca-mservice", new Object[0]));
                continue;
            }
            String errorMsg = ResManager.loadKDString("未正确获取到结算参数。", "CostRealtimeCalcBuilder_24", "macc-sca-mservice", new Object[0]);
            try {
                // getCostAccount may update logs and remove entries from orderEntryMap before
                // returning null, so failure statuses for that case are already written.
                CostCalcArgs costCalcArg = getCostAccount(accountOrgId, costAccount, accountCostOjbectEntry.getValue(), orderEntryMap, needCheckRange);
                if (costCalcArg != null) {
                    costCalcArgs.add(costCalcArg);
                } else {
                    // 剔除不符合计算条件的工单行
                    accountOrderEntryIdMap.remove(accountCostOjbectEntry.getKey());
                }
            } catch (Exception ex) {
                // Only a business exception's message reaches the log row; any other exception
                // keeps the generic message.
                if (ex instanceof KDBizException) {
                    errorMsg = ex.getMessage();
                }
                // 未正确获取到结算参数 更新日志结算失败信息
                List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
            }
        }
        return costCalcArgs;
    }

    /**
     * Flattens the log-id lists of one account's entry map into a de-duplicated list. Null lists
     * are skipped, and a null map gives null to the caller.
     */
    public List<Long> getNeedUpdateIds(Map<Long, List<Long>> entryValue) {
        if (entryValue == null) {
            return null;
        }
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        for (List<Long> value : entryValue.values()) {
            if (value != null) {
                needUpdateLogIds.addAll(value);
            }
        }
        return new ArrayList<>(needUpdateLogIds);
    }

    /**
     * Fills a CostCalcArgs for one account: current period and its dates, the calc policy's
     * currency, the optional finished-range check, fixed check settings, per-cost-center object
     * counts and manufacturing orgs. It returns null when the period or currency is missing,
     * marking logs BUSINESS_FAIL in those two cases. It also returns null when no cost object
     * survives the range check or when the id set ends up empty.
     */
    private CostCalcArgs getCostAccount(Long accountOrgId, DynamicObject costAccount, List<DynamicObject> costobjects, Map<Long, List<Long>> orderEntryMap, boolean needCheckRange) {
        CostCalcArgs costCalcArg = new CostCalcArgs();
        costCalcArg.setOrgId(accountOrgId);
        costCalcArg.setCostAccountId(costAccount.getLong("id"));

        Set<Long> costObjectIds = new HashSet<>(10);
        // 收集成本对象及其成本中心
        Set<Long> costcenterIds = new HashSet<>(10);
        costobjects.forEach(t -> {
            Long id = t.getLong("id");
            Long costcenter = t.getLong("costcenter");
            costObjectIds.add(id);
            costcenterIds.add(costcenter);
        });
        costCalcArg.setCostObjectIds(costObjectIds);

        DynamicObject currentPeriod = getCurrentPeriod(costCalcArg.getCostAccountId());
        if (currentPeriod == null) {
            logger.info("成本核算对象成本账簿(costAccountId={})的核算期间不存在", costCalcArg.getCostAccountId());
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本账簿没有结束初始化。", "CostRealtimeCalcBuilder_25", "macc-sca-mservice", new Object[0]));
            return null;
        }

        // The period's begindate and enddate are used later to judge whether an order was closed
        // inside this period.
        costCalcArg.setPeriodId(currentPeriod.getLong("id"));
        costCalcArg.setStartDate(currentPeriod.getDate("begindate"));
        costCalcArg.setEndDate(currentPeriod.getDate("enddate"));

        // The currency comes from the account's calc policy and is looked up only once per policy.
        Long currency = getCalpolicyCurrency(costAccount.getLong("calpolicy"));

        if (currency == null) {
            logger.info("成本核算对象成本账簿(costAccountId=" + costCalcArg.getCostAccountId() + ")的核算政策的币别不存在");
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("未获取到成本账簿对应的币别。", "CostRealtimeCalcBuilder_26", "macc-sca-mservice", new Object[0]));
            return null;
        }
        costCalcArg.setCurrencyId(currency);


        // Cost objects outside the finished range for this period are sorted by reason using their
        // planned output bill, and each reason gets its own BUSINESS_FAIL message.
        if (needCheckRange) {// 非完工结算入口才校验
            Set<Long> costObjectRange = getAllCostObjectRange(costCalcArg.getOrgId(), costCalcArg.getCostAccountId(), costCalcArg.getCostCenterIds(), costCalcArg.getPeriodId());
            Set<Long> errorCostobjectRange = Sets.newHashSet();
            errorCostobjectRange.addAll(costCalcArg.getCostObjectIds());
            errorCostobjectRange.removeAll(costObjectRange);
            if (!errorCostobjectRange.isEmpty()) {
                Map<Long, DynamicObject> costobjectPlanDynMap = getCostobjectPlanDyns(errorCostobjectRange, costCalcArg);
                List<Long> closeStatusLogIds = Lists.newArrayList();
                List<Long> timeLogIds = Lists.newArrayList();
                List<Long> otherLogIds = Lists.newArrayList();
                for (DynamicObject costobject : costobjects) {
                    if (errorCostobjectRange.contains(costobject.getLong("id"))) {
                        Long probillId = costobject.getLong("probill");
                        // Removing the entry from orderEntryMap keeps these log ids out of any
                        // later failure update for this account. A null result means the entry has
                        // no logs or was already handled, so it is skipped.
                        List<Long> logIds = orderEntryMap.remove(probillId);
                        if (logIds == null) {
                            continue;
                        }
                        DynamicObject planObj = costobjectPlanDynMap.get(costobject.getLong("id"));
                        if (planObj == null) {// 未找到有效计划产量单
                            otherLogIds.addAll(logIds);
                            continue;
                        }
                        boolean closestatu = planObj.getBoolean("closestatu");
                        Date closedatetime = planObj.getDate("closedatetime");
                        // Reasons are checked in this order: no plan bill, not closed, closed
                        // outside the period, and otherwise the generic out-of-range message.
                        // Example: for a period from the 1st to the 31st, a closedatetime on the
                        // 5th of the next month gives the date message, while a closed plan with a
                        // null closedatetime falls through to the generic one.
                        if (!closestatu) {//关闭状态=否
                            closeStatusLogIds.addAll(logIds);
                            continue;
                        }
                        if (closedatetime != null && (closedatetime.before(costCalcArg.getStartDate()) || closedatetime.after(costCalcArg.getEndDate()))) {//关闭记账日期不在期间内
                            timeLogIds.addAll(logIds);
                            continue;
                        }
                        otherLogIds.addAll(logIds);
                    }
                }
                // 更新订单关闭日志,工单业务状态不为“关闭”
                updateAutoCalcLog(closeStatusLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("识别到工单业务状态不为“关闭”。", "CostRealtimeCalcBuilder_27", "macc-sca-mservice", new Object[0]));
                updateAutoCalcLog(timeLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("工单行的关闭记账日期不在当前期间。", "CostRealtimeCalcBuilder_28", "macc-sca-mservice", new Object[0]));
                updateAutoCalcLog(otherLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本对象不在本期的计算范围，请确认是否已结算。", "CostRealtimeCalcBuilder_19", "macc-sca-mservice", new Object[0]));
            }
            // Only ids inside the finished range stay in the arguments. If none stay, the account
            // yields no CostCalcArgs and the caller drops it from the map.
            costCalcArg.getCostObjectIds().retainAll(costObjectRange);
            if (CollectionUtils.isEmpty(costCalcArg.getCostObjectIds())) {
                logger.info("成本核算对象成本账簿(costAccountId={})的核算期间(periodId={})没有符合条件的成本核算对象", costCalcArg.getCostAccountId(), costCalcArg.getPeriodId());
                return null;
            }
        }

        costCalcArg.setCostTypeId(costAccount.getLong("costtype"));

        // This call may replace the default difference rates with those the current user has
        // stored.
        this.putCostCalcArgsOtherInfo(costCalcArg);

        if (costCalcArg.getCostObjectIds().isEmpty()) {
            return null;
        }

        Set<Long> manuorgSet = Sets.newHashSetWithExpectedSize(6);
        // Counts cost objects per cost center among those kept; for example, ids 1, 2 and 3 in
        // center 100 and id 4 in center 200 give {100: 3, 200: 1}.
        Map<Long, Integer> mapCostCenterObjSize = new HashMap<>(16);
        for (DynamicObject dyobj : costobjects) {
            Long id = dyobj.getLong("id");
            Long costcenter = dyobj.getLong("costcenter");
            if (costCalcArg.getCostObjectIds().contains(id)) {
                Long manuorg = dyobj.getLong("manuorg");
                if (!CadEmptyUtils.isEmpty(manuorg)) {
                    manuorgSet.add(manuorg);
                }
                // 设置成本中心对象数量
                Integer len = mapCostCenterObjSize.get(costcenter);
                if (len == null) {
                    len = 1;
                } else {
                    len++;
                }
                mapCostCenterObjSize.put(costcenter, len);
            }
        }

        // Manufacturing orgs are passed on only when the organization uses multiple factories;
        // otherwise the collected set is cleared and an empty set is sent.
        boolean isOrgEnableMultiFactory = this.getEnableFactory(accountOrgId);
        costCalcArg.setEnableMulFactory(isOrgEnableMultiFactory);
        if (!isOrgEnableMultiFactory) {
            manuorgSet.clear();
        }
        costCalcArg.setManuOrgIds(manuorgSet);
        costCalcArg.setCcAndCoInfos(mapCostCenterObjSize);
        costCalcArg.setAppNum("sca");

        return costCalcArg;
    }

    /**
     * Loads planned output bills for the given cost objects in the argument's organization,
     * leaving out the listed log-type source bills. When a cost object has several bills, the last
     * one returned overwrites earlier ones in the map.
     */
    private Map<Long, DynamicObject> getCostobjectPlanDyns(Set<Long> costobjectIds, CostCalcArgs costCalcArg) {
        QFilter filter = new QFilter("costobject", "in", costobjectIds);
        filter.and("accountorg", "=", costCalcArg.getOrgId());
        filter.and("srcbilltype", "not in", new String[]{"pom_xmftorderlog", "om_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder_splitog"});// 排除日志类单据
        Map<Long, DynamicObject> dynplanMap = Maps.newHashMapWithExpectedSize(10);
        DynamicObjectCollection dynPlans = QueryServiceHelper.query("cad_plannedoutputbill", "id,costobject,closestatu,closedatetime", filter.toArray());
        if (CadEmptyUtils.isEmpty(dynPlans)) {
            return dynplanMap;
        }
        for (DynamicObject dyn : dynPlans) {
            dynplanMap.put(dyn.getLong("costobject"), dyn);
        }
        return dynplanMap;
    }


    private DynamicObjectCollection getCostObject(Collection<Long> calcList, Map<Long, DynamicObject> mfbillentryCostobjectMap) {
        DynamicObjectCollection costObjects = new DynamicObjectCollection();
        for (Long id : calcList) {
            DynamicObject costObj = mfbillentryCostobjectMap.get(id);
            if (costObj != null) {
                costObjects.add(costObj);
            }
        }

        return costObjects;
    }

    private List<Long> getProbills(DynamicObjectCollection costobjects) {
        List<Long> probills = new ArrayList<>();
        for (DynamicObject costObject : costobjects) {
            probills.add(costObject.getLong("probill"));
        }
        return probills;
    }

    /**
     * 校验工单分录 下查询出的：行数 与查询出来的的材料耗用分配数据的行数
     * 行数相等则本期已经进行了材料耗用分配，否则将其剔除进行过滤
     *
     * @param accountId         成本账簿id
     * @param costobjects       成本对象列表
     * @return 材料耗用分配数据不完整的成本对象id，没有时返回null
     */
    private Set<Long> checkMatAlloc(Long accountId, DynamicObjectCollection costobjects) {
        Map<Long, Integer> mfpMap = new HashMap<>();
        Map<Long, Integer> matMap = new HashMap<>();

        List<Long> mftorderentryids = getProbills(costobjects);
        QFilter sourceFilter = new QFilter("billentry.manuentryid", "in", mftorderentryids);
        sourceFilter.and("billstatus", "=", "C");
        DataSet mdcProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftproorder", "id,billentry.manuentryid entryid", sourceFilter.toArray(), null);
        DataSet omProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omoutbill", "id,billentry.manuentryid entryid", sourceFilter.toArray(), null);
        mdcProOrderDs = mdcProOrderDs.union(omProOrderDs);
        if (!mdcProOrderDs.isEmpty()) {
            mdcProOrderDs = mdcProOrderDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();
            mdcProOrderDs.forEach(t -> mfpMap.put(t.getLong("entryid"), t.getInteger("totalcount")));
            mdcProOrderDs.close();
        }

        if (mfpMap.isEmpty()) {
            return null;
        }

        Map<Long, Long> costobjectEntryIdMap = new HashMap<>(16);
        Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
        Set<Long> costOjectIds = new HashSet<>();
        costobjects.forEach(t -> {
            Long costObjectId = t.getLong("id");
            costobjectEntryIdMap.put(costObjectId, t.getLong("probill"));
            costOjectIds.add(costObjectId);
            mfbillentryCostobjectMap.put(t.getLong("probill"), costObjectId);
        });

        QFilter targetFilter = new QFilter("entryentity.costobejctentry", "in", costOjectIds);
        targetFilter.and("costaccount", "=", accountId);
        targetFilter.and("allocstatus", "=", "2");
        DataSet matAllocDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_matalloc", "id,costaccount,entryentity.costobejctentry entryid", targetFilter.toArray(), null);
        if (!matAllocDs.isEmpty()) {
            matAllocDs = matAllocDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();
            matAllocDs.forEach(t -> {
                Long entryid = costobjectEntryIdMap.get(t.getLong("entryid"));
                matMap.put(entryid, t.getInteger("totalcount"));
            });
            matAllocDs.close();
        }

        List<Long> noCalcList = new ArrayList<>();
        for (Map.Entry<Long, Integer> mfpEntry : mfpMap.entrySet()) {
            Long entryid = mfpEntry.getKey();
            if (matMap.containsKey(entryid)) {
                int count = mfpEntry.getValue();
                if (matMap.get(entryid) != count) {// 数量不满足
                    noCalcList.add(entryid);
                }
            } else {
                noCalcList.add(entryid);
            }
        }

        logger.info("材料耗用分配数据不完整的工单分录列表:{}", StringUtils.join(noCalcList, ","));
        if (noCalcList.isEmpty()) {
            return null;
        }

        Set<Long> noAllocObjects = new HashSet<>(16);
        for (Long noCalcOrder : noCalcList) {
            noAllocObjects.add(mfbillentryCostobjectMap.get(noCalcOrder));
        }
        return noAllocObjects;
    }

    /**
     * 获得成本账簿下 所有成本中心的 计算范围（完工入库） 的 成本对象ID
     */
    private Set<Long> getAllCostObjectRange(Long orgId, Long costaccountId, List<Long> costcenters, Long periodId) {
        String key = String.format("%1$s@%2$s@%3$s", orgId, costaccountId, periodId);
        if (mapAccountCostObjRange.containsKey(key)) {
            return mapAccountCostObjRange.get(key);
        }

        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(orgId);
        args.setCostAcctId(costaccountId);
        args.setPeriodId(periodId);
        Set<Long> costobjectRange = FinishCalcHelper.getFinishedCostObject(args);

        mapAccountCostObjRange.put(key, costobjectRange);

        return costobjectRange;

    }

    /**
     * 设置成本核算其他信息
     *
     * @param costCalcArgs 传参数据实体
     */
    private void putCostCalcArgsOtherInfo(CostCalcArgs costCalcArgs) {
        costCalcArgs.setCheckWay(1);
        costCalcArgs.setMatCalType("3");
        costCalcArgs.setMfgCalType("4");
        costCalcArgs.setMinDiffRate(new BigDecimal("-0.1"));
        costCalcArgs.setMaxDiffRate(new BigDecimal("0.1"));
        // 查找当前用户记录中配置的差异率，替换默认参数值
        QFilter[] filters = {new QFilter("user", "=", RequestContext.getOrCreate().getCurrUserId())};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "finishcalwizardsrate", filters);
        if (userDataRecord != null) {
            String finishRate = userDataRecord.getString("finishcalwizardsrate");
            if (StringUtils.isNotBlank(finishRate)) {
                String[] rates = finishRate.split(",");
                if (rates.length == 2) {
                    costCalcArgs.setMinDiffRate(new BigDecimal(rates[0]));
                    costCalcArgs.setMaxDiffRate(new BigDecimal(rates[1]));
                }
            }
        }
        costCalcArgs.setCheckConfigId(FinshCalcCheck.CALCCHECKCONFIGID);
    }

    /**
     * Memoizes the calc policy's currency, misses included. A policy with no record is stored with
     * a null value, and because containsKey is checked, later calls return null without querying
     * again.
     */
    private Long getCalpolicyCurrency(Long calpolicy) {
        if (mapCalpolicyCurrency.containsKey(calpolicy)) {
            return mapCalpolicyCurrency.get(calpolicy);
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy)});
        if (result == null) {
            mapCalpolicyCurrency.put(calpolicy, null);
        }
        if (result != null) {
            Long currency = result.getLong("currency");
            mapCalpolicyCurrency.put(calpolicy, currency);
            return currency;
        }
        return null;
    }

    /**
     * Per-organization memo of getOrgCostaccountFromDb. An empty collection is cached too, so an
     * organization with no usable account is queried only once per instance.
     */
    private DynamicObjectCollection getOrgCostaccount(Long accountOrgId) {
        if (mapOrgCostaccount.containsKey(accountOrgId)) {
            return mapOrgCostaccount.get(accountOrgId);
        }

        DynamicObjectCollection costaccounts = getOrgCostaccountFromDb(accountOrgId);
        mapOrgCostaccount.put(accountOrgId, costaccounts);
        return costaccounts;
    }

    /**
     * 获取启用标准成本的已启用并已初始化成本账簿
     *
     * @param accountOrgId 核算组织
     * @param appnum       应用编码
     * @return 成本账簿id列表
     */
    private List<Long> getCostaccount(Long accountOrgId, String appnum) {
        QFilter filter = new QFilter("org", "=", accountOrgId);
        filter.and("entryentity.isenabled", "=", true);
        filter.and("entryentity.isinit", "=", true);
        filter.and("appnum", "=", appnum);
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filter.toArray());
        if (!CollectionUtils.isEmpty(costAccountIds)) {
            // Each matching sca_startstdcost entry row yields one id; when nothing matches, an
            // empty list is returned rather than null.
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toList());
        }
        return Lists.newArrayList();
    }

    /**
     * A usable account must be enabled in cal_bd_costaccount for this calorg and must also appear
     * in the sca standard-cost start list. The sort puts the main account first and the rest by
     * number.
     */
    private DynamicObjectCollection getOrgCostaccountFromDb(Long accountOrgId) {
        List<Long> costaccountIds = getCostaccount(accountOrgId, "sca");
        String selectFields = "id, name,costtype,calpolicy,ismainaccount";
        QFilter filter = new QFilter("calorg", "=", accountOrgId);// 查询成本账簿
        filter.and("enable", "=", true);
        filter.and("id", "in", costaccountIds);

        String orderby = "ismainaccount DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, filter.toArray(), orderby);

    }

    /**
     * Only found periods are memoized, so a missing period is queried again on each call and is
     * picked up once the account gets one.
     */
    private DynamicObject getCurrentPeriod(Long costAccountID) {
        if (mapAccountPeriod.containsKey(costAccountID)) {
            return mapAccountPeriod.get(costAccountID);
        }
        DynamicObject period = getCurrentPeriodFromDb(costAccountID);

        if (period != null) {
            mapAccountPeriod.put(costAccountID, period);
        }

        return period;

    }

    /**
     * Loads the system-control record that has an entry for the account, then scans its entries
     * for that same account, since the loaded entry collection is not limited to the matching row.
     * Returns that entry's currentperiod, or null when no record or entry matches.
     */
    private DynamicObject getCurrentPeriodFromDb(Long costAccountID) {
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount," + "entry.currentperiod.begindate,entry.currentperiod.enddate," + "entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy," + "entry.calpolicy.periodtype,entry.isenabled";
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[]{filter});
        if (sysPeriod == null) {
            return null;
        }

        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");

        for (DynamicObject entry : entrys) {
            long recordCostAccountID = entry.getLong("costaccount.id");
            if (costAccountID == recordCostAccountID) {
                retValue = entry.getDynamicObject("currentperiod");
                break;
            }
        }
        return retValue;
    }

    /**
     * 校验成本核算对象是否存在，不存在则归集（需要加锁）
     * @param orgId                  组织ID
     * @param accountOrderEntryIdMap <成本账簿:<单据行:日志id列表>>
     * @return 成本核算对象列表，未获取到锁时返回null
     */
    private List<DynamicObject> checkAndImport(Long orgId, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {
        List<DynamicObject> costobjects = new ArrayList<>(10);

        // 按组织加锁，避免并发归集
        String lockId = "CostRealtimeCalcBuilder" + orgId;

        DLock lock = null;
        try {
            lock = DLock.create(lockId, ResManager.loadKDString("完工结算-数据自动归集", "CostRealtimeCalcBuilder_13", "macc-sca-mservice", new Object[0]));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                return null;
            }

            for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
                // Each account is imported separately with null cost centers, so orderEntryImport
                // falls back to the organization's cost centers; accounts whose entries yield no
                // cost objects add nothing.
                DynamicObjectCollection subcostobjects = orderEntryImport(new ArrayList<>(entry.getValue().keySet()), orgId, null, entry.getKey());

                if (subcostobjects != null) {
                    costobjects.addAll(subcostobjects);
                }
            }

            return costobjects;
        } catch (Exception e) {
            logger.error("完工产品自动结算归集验证与归集处理出错.", e);
            // The exception is rethrown so that getFinishCalcList can use a KDBizException
            // message, such as a mutex message from an import step, as the failure text.
            throw e;
        } finally {
            if (lock != null) {
                lock.close();
            }
        }

    }

    /**
     * Imports data for one account's order entries in a fixed order. Cost objects come first,
     * because only entries that end up with a cost object go on to the later steps: planned
     * output, completion quantity, resource use, material use and finally material allocation.
     * Each cad import that reports type mutex throws KDBizException, which stops the steps after
     * it. Returns the cost objects, or null when none exist even after import.
     */
    private DynamicObjectCollection orderEntryImport(List<Long> mftorderentryids, Long orgId, Set<Long> costcenters, Long costAccountId) {
        List<Long> orgCostcenters = getOrgCostcenter(orgId);

        boolean isOrgEnableMultiFactory = getEnableFactory(orgId);

        List<Long> manuOrgs = new ArrayList<>(10);
        if (isOrgEnableMultiFactory) {
            // Manufacturing orgs are gathered only when multi-factory is on; otherwise every
            // import receives an empty list.
            manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true));
        }

        // 校验并归集成本对象
        DynamicObjectCollection costobjects = checkCostObject(mftorderentryids, orgId, costAccountId, costcenters != null ? new ArrayList<>(costcenters) : orgCostcenters, manuOrgs);
        if (costobjects == null || costobjects.isEmpty()) {
            // 所有行的成本对象都不存在。 则不需要消耗资源进行后续计算。
            return null;
        }

        List<Long> costobjectProbillIds = Lists.newArrayList();
        costobjects.forEach(t -> costobjectProbillIds.add(t.getLong("probill")));
        // 计划生产数量归集
        plannAndImport(costobjectProbillIds, orgId, costAccountId, orgCostcenters, manuOrgs);

        // 实际生产数量归集
        factnAndImport(costobjectProbillIds, orgId, costAccountId, orgCostcenters, manuOrgs);

        // 资源耗用量归集
        resourceAndImport(costobjectProbillIds, orgId, costAccountId, orgCostcenters, manuOrgs);

        // 材料耗用量归集
        matUseAndImport(costobjectProbillIds, orgId, costAccountId, orgCostcenters, manuOrgs);

        // 材料分配归集
        Set<Long> accounts = new HashSet<>(10);
        accounts.add(costAccountId);
        matAllocAuto(costobjectProbillIds, accounts);
        return costobjects;
    }


    /**
     * Cost centers of the organization, limited to orgduty 4. They feed every import step, and the
     * cost-object import too when no explicit set is given.
     */
    private List<Long> getOrgCostcenter(Long orgId) {
        List<Long> costcenterIds = Lists.newArrayList();
        QFilter filter = CostCenterHelper.getCostCenterFilter(orgId, null, null, null);
        filter.and("orgduty", "=", 4L);
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id", filter.toArray(), null);
        for (Row row : costCenterDs) {
            costcenterIds.add(row.getLong("id"));
        }
        return costcenterIds;
    }

    /**
     * Only when the number of cost objects found differs from the number of entries, asks the cad
     * costObjectService to import the entries that have none, then queries again. Example: 5
     * entries with 3 cost objects found sends the 2 missing entry ids for import and returns
     * whatever exists after the second query.
     */
    private DynamicObjectCollection checkCostObject(List<Long> mftorderentryids, Long orgId, Long costaccountId, List<Long> costcenterIds, List<Long> manuOrgs) {
        DynamicObjectCollection costobjects = getCostObject(mftorderentryids, orgId, costaccountId);
        int planSize = mftorderentryids.size();
        if (planSize != costobjects.size()) {
            Set<Long> needInvokeObjIds = new HashSet<>(16);
            Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
            costobjects.forEach(t -> mfbillentryCostobjectMap.put(t.getLong("probill"), t.getLong("id")));
            for (Long id : mftorderentryids) {
                if (!mfbillentryCostobjectMap.containsKey(id)) {
                    needInvokeObjIds.add(id);
                }
            }
            logger.info("成本对象需要归集的数据:" + needInvokeObjIds);
			Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject", new Object[]{null, new ArrayList<>(needInvokeObjIds), orgId, costaccountId, costcenterIds, manuOrgs, "sca", null});
			logger.info("成本核算对象校验并做归集处理结果:" + result);
            costobjects = getCostObject(mftorderentryids, orgId, costaccountId);
        }
        return costobjects;
    }

    /**
     * Matches cost objects by probill with sotype PB and billstatus C, scoped by GroupCostHelper's
     * org and account filter for cad_costobject.
     */
    private DynamicObjectCollection getCostObject(List<Long> mftorderentryids, Long orgId, Long costaccountId) {
        QFilter filter = new QFilter("probill", "in", mftorderentryids);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        filter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_costobject"));
        return QueryServiceHelper.query("cad_costobject", "id,org,costcenter,sotype,bizstatus,probill,srcbillnumber,srcbillrow,manuorg", filter.toArray());
    }

    /**
     * Maps cost-object ids to their order entry ids, keeping only PB objects with billstatus C; a
     * set collapses repeated probills into one id each.
     */
    private List<Long> getCostObjectProbillIds(Set<Long> costobjectIds) {
        QFilter filter = new QFilter("id", "in", costobjectIds);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "probill", filter.toArray());
        Set<Long> probillids = new HashSet<>(16);
        for (DynamicObject costobject : costobjects) {
            probillids.add(costobject.getLong("probill"));
        }
        return new ArrayList<>(probillids);
    }

    /**
     * 计划生产量归集
     *
     * @param mftorderentryids 生产订单分录Id集合
     * @param orgId            法人组织ID
     * @param costaccountId    成本账簿ID
     * @param costcenterIds    成本中心IDS
     * @param manuOrgs         生产组织IDS
     */
    private void plannAndImport(List<Long> mftorderentryids, Long orgId, Long costaccountId, List<Long> costcenterIds, List<Long> manuOrgs) {
        // 进行归集处理
		Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "plannedOutputService", "importPlannedOut", new Object[]{null, orgId, costaccountId, costcenterIds, new ArrayList<>(mftorderentryids), manuOrgs, "sca", null});
        // The cad service result is read as a map. A type of mutex turns its msg into a
        // KDBizException, whose text ends up on the failed log rows.
        Map<String, String> map = (Map) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("计划生产数量校验并做归集处理结果:" + result);
    }

    /**
     * 实际生产量归集
     *
     * @param mftorderentryids 生产订单分录Id集合
     * @param orgId            法人组织ID
     * @param costaccountId    成本账簿ID
     * @param costcenterIds    成本中心Id 集合
     * @param manuOrgs         生产订单组织IDS
     */
    private void factnAndImport(List<Long> mftorderentryids, Long orgId, Long costaccountId, List<Long> costcenterIds, List<Long> manuOrgs) {
		// Same mutex handling as the planned-output step; a throw here comes after the
		// planned-output import has already run.
		Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "factnedOutPutService", "importCompletion", new Object[]{null, mftorderentryids, orgId, costaccountId, costcenterIds, manuOrgs, "sca", null});
        Map<String, String> map = (Map) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("完工入库数量校验并做归集处理结果:" + result);
    }

    /**
     * 资源耗用归集
     *
     * @param mftorderentryids 生产订单分录IDS
     * @param orgId            法人组织ID
     * @param costaccountId    成本账簿ID
     * @param costcenterIds    成本中心Id 集合
     * @param manuOrgs         生产组织IDS
     */
    private void resourceAndImport(List<Long> mftorderentryids, Long orgId, Long costaccountId, List<Long> costcenterIds, List<Long> manuOrgs) {
		// A mutex here aborts material use and allocation for this account and, through
		// checkAndImport, for every account still to come, which then all fail in
		// getFinishCalcList.
		Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "resourceUseService", "importResourceUse", new Object[]{null, mftorderentryids, orgId, costaccountId, costcenterIds, manuOrgs, "sca", null});
        Map<String, String> map = (Map) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("资源耗用量校验并做归集处理结果:" + result);
    }

    /**
     * 材料耗用归集
     *
     * @param mftorderentryids 生产订单
     * @param orgId            法人组织ID
     * @param costaccountId    成本账簿ID
     * @param costcenterIds    成本中心Id 集合
     * @param manuOrgs         生产组织IDS
     */
    private void matUseAndImport(List<Long> mftorderentryids, Long orgId, Long costaccountId, List<Long> costcenterIds, List<Long> manuOrgs) {
		// Unlike the other imports, this one also names sca_matusecollect as its target.
		Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse", new Object[]{null, mftorderentryids, orgId, costaccountId, costcenterIds, manuOrgs, "sca", "sca_matusecollect", null});
        Map<String, String> map = (Map) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("材料耗用校验并做归集处理结果:" + result);
    }

    /**
     * 材料耗用分配
     *
     * @param mftorderentryids 生产订单
     * @param accounts         成本账簿ID合集
     */
    private void matAllocAuto(List<Long> mftorderentryids, Set<Long> accounts) {
        // The account ids are passed as a JSON array in the operate option; a set holding 42
        // becomes [42]. The helper's result is only logged and doesn't change any log status.
        OperateOption op = OperateOption.create();
        op.setVariableValue("accounts", JSONSerializer.toJSON(accounts).toString());
		Object result = MatAllocImportHelper.importByWIP(mftorderentryids, op);
        logger.info("材料耗用分配的自动引入处理结果:" + result);
    }

    /**
     * Memoized per organization; the result is never null, because a primitive boolean is what
     * gets stored.
     */
    private Boolean getEnableFactory(Long orgId) {
        if (mapEnableFactory.containsKey(orgId)) {
            return mapEnableFactory.get(orgId);
        }

        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

        mapEnableFactory.put(orgId, isOrgEnableMultiFactory);
        return mapEnableFactory.get(orgId);
    }

    /**
     * 更新自动重算日志
     *
     * @param billIds 日志id列表
     * @param status  状态
     * @param log     结算日志内容
     */
    public void updateAutoCalcLog(List<Long> billIds, String status, String log) {
        // Report id 0 is sent when no report is known; the RUNNING statement doesn't use it.
        updateAutoCalcLog(billIds, status, log, 0L);
    }

    /**
     * 更新自动重算日志
     *
     * @param billIds  日志id列表
     * @param status   状态
     * @param log      结算日志内容
     * @param reportId 结算报告ID
     */
    public void updateAutoCalcLog(List<Long> billIds, String status, String log, Long reportId) {
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        int size = 0;

        if (log == null) {
            log = "";
        }
        if (log.length() > 2000) {
            log = log.substring(0, 1999);
        }

        String sqlFormat = UPDATE_AUTOCALC_ERR_LOG;
        Object[] paramArray = {status, new Date(), log, reportId};

        // RUNNING uses the statement without the report id, so the parameter array shrinks to
        // three values to match its placeholders.
        if (AutoCalcStatusEnum.RUNNING.getValue().equals(status)) {
            sqlFormat = UPDATE_AUTOCALC_RUN_LOG;
            paramArray = new Object[]{status, new Date(), log};
        }

        for (Long billId : billIds) {
            size++;
            sb.append(billId).append(",");

            if (size > 50) {
                String sql = String.format(sqlFormat, sb.toString().substring(0, sb.length() - 1));

                doSqlExecute(DBRoute.of("cal"), sql, paramArray);

                sb.delete(0, sb.length());
                size = 0;
            }
        }
        // Any ids left after the last full batch of 51 go out in one final statement.
        if (sb.length() > 0) {
            String sql = String.format(sqlFormat, sb.toString().substring(0, sb.length() - 1));

            DB.execute(DBRoute.of("cal"), sql, paramArray);
        }
    }

    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }
}
