/*
 * Handles a settlement business event by turning its business keys into settlement log ids and
 * reading the successful settle ("A") or unsettle ("B") logs among them. When settling, it
 * reverses, for each cost account, the vouchers generated from that account's in-process cost
 * bills of the current period, then moves the new reversal vouchers to the next period's start
 * date. When unsettling, it instead deletes the reversal vouchers linked to the bills of the
 * expected period. Control runs handleEvent, then dealVouchers, then createOppositeVoucher or
 * deleteOppositeVoucher, which share helper queries that map bills to voucher ids. Nothing is kept
 * between calls except the static logger, and errors are logged and rethrown so the event fails.
 */
package kd.macc.sca.mservice.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Registered as an event service plugin; each call works only on the ids carried by the given
 * event.
 */
public class SettleAccountEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(SettleAccountEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        // The cast assumes every event passed here is an EntityEvent; any other kind fails with a
        // ClassCastException before anything is logged.
        EntityEvent entityEvent=(EntityEvent) e;
        //获取结账事件 的事务提交的业务主键
        List<String> businessKeys = entityEvent.getBusinesskeys();
        logger.info("结账处理在制成本结转单凭证事件处理开始。结账日志id："+businessKeys);
        //业务主键即结账日志ID
        List<Long> setAccountLogIds = new ArrayList<>(10);
        for(String businessKey : businessKeys){
            // Each key must be a decimal long; a non-numeric key throws NumberFormatException
            // here, outside the try block, so it is not logged by the error handler below.
            setAccountLogIds.add(Long.parseLong(businessKey));
        }
        try {
            //获取结账日志，凭证处理
            this.dealVouchers(setAccountLogIds);
        } catch (Exception exp) {
            //异常捕获
            logger.error("结账处理在制成本结转单凭证事件处理出现错误：{}",exp.getMessage());
            logger.error(exp);
            // The exception is rethrown after logging, so the event framework sees the failure
            // instead of a returned id.
            throw exp;
        }
        logger.info("结账处理在制成本结转单凭证事件处理完成。结账日志id："+businessKeys);
        // The event id is returned only when every cost account was processed without an
        // exception.
        return e.getEventId();
    }

    /**
     * 结账或反结账：处理凭证(结账或反结账成功后才处理)
     *
     * @param setAccountLogIds 结账日志IDs
     */
    private void dealVouchers(List<Long> setAccountLogIds) {
        //1.过滤结账日志（成本核算单位 本期 下期 结账类型）
        QFilter filter = new QFilter("id", "in", setAccountLogIds);
        // Only settle (A) and unsettle (B) logs are read, and of those only the ones marked
        // successful, so failed runs never touch vouchers.
        filter.and(new QFilter("settletype", "in", new String[]{"A", "B"}));
        filter.and(new QFilter("success", "in", true));
        DynamicObjectCollection logs = QueryServiceHelper.query("cal_settleaccountlog",
                "costaccount,currentperiod,expectperiod,settletype",
                new QFilter[]{filter});
        // If no log matches, for example every log failed, nothing is done and the event still
        // succeeds.
        if (CadEmptyUtils.isEmpty(logs)) {
            return;
        }
        //2.为A则代表结账， 否则为反结账
        String settletype = logs.get(0).getString("settletype");
        // The first log's type decides the branch for every cost account in this event.
        Boolean isSettle = "A".equals(settletype);
        //3.过滤核算单位本期期间（每个核算单位只要一条数据）
        Map<Long, Long[]> accountPeriodMap = new HashMap<>(16);
        for (DynamicObject log : logs) {
            long costAccount = log.getLong("costaccount");
            // Keeps the first log per cost account; for logs (100, P1, P2) and (100, P3, P4) the
            // map holds only 100 -> [P1, P2].
            if (accountPeriodMap.containsKey(costAccount)) {
                continue;
            }
            long currentPeriod = log.getLong("currentperiod");
            long expectPeriod = log.getLong("expectperiod");
            accountPeriodMap.put(costAccount, new Long[]{currentPeriod, expectPeriod});
        }
        if (CadEmptyUtils.isEmpty(accountPeriodMap)) {
            return;
        }
        //4.逐核算单位处理凭证
        for (Map.Entry<Long, Long[]> entry : accountPeriodMap.entrySet()) {
            Long key = entry.getKey();
            Long[] value = entry.getValue();
            // Settling works on the current period's bills, while unsettling looks up bills of the
            // expected period; both branches receive the same pair.
            if (isSettle) {
                // value[0] 是当前期间，value[1]是结账后的期间
                this.createOppositeVoucher(key, value[0], value[1]);
            } else {
                // value[0] 是当前期间，value[1]是结账后的期间
                this.deleteOppositeVoucher(key, value[0], value[1]);
            }
        }
    }

    /**
     * 结账：冲销凭证并且改期间
     *
     * @param costAccount   核算单位
     * @param currentPeriod 当前期间
     * @param expectPeriod  下期
     */
    private void createOppositeVoucher(Long costAccount, Long currentPeriod, Long expectPeriod) {
        //1.查在制成本单id
        List<Object> produceBillIds = this.getProduceBillIds(costAccount, currentPeriod);
        //过滤凭证
        List<Object> glVoucherIds = this.getGlVoucherIds(produceBillIds);
        //2.冲销凭证
        OperateOption option = OperateOption.create();
        // The option is passed as the string "true" so the reversal operation runs with this flag
        // set.
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // Reverses all vouchers whose source bill is one of this account's current-period cost
        // bills; the result lists the original vouchers that were reversed successfully.
        OperationResult operationResult = OperationServiceHelper.executeOperate("voucheragainst", "gl_voucher",
                glVoucherIds.toArray(new Object[0]), option);
        // The reversals of the vouchers that were reversed move to the next period, even when others failed.
        if (!CadEmptyUtils.isEmpty(operationResult.getSuccessPkIds())) {
            //获取原始凭证id
            List<Object> successOriginalVoucherIds = operationResult.getSuccessPkIds();
            //获取冲销后新生成的冲销凭证
            List<Object> newReverseVoucherIds = this.getNewReverseVoucherIds(successOriginalVoucherIds);
            //冲销凭证改到下期
            this.updateGlVoucherBookDate(newReverseVoucherIds, expectPeriod);
        }
    }

    /**
     * 获取凭证冲销后的新凭证ID
     *
     * @param originalVoucherIds 原始凭证ID
     * @return 凭证冲销后的新凭证ID
     */
    private List<Object> getNewReverseVoucherIds(List<Object> originalVoucherIds) {
        // An empty input short-circuits to an empty list so no query is built with an empty
        // in-list.
        if (CadEmptyUtils.isEmpty(originalVoucherIds)) {
            return new ArrayList<>();
        }
        //冲销凭证的源单据为原始凭证
        QFilter filter = new QFilter("sourcebill", "in", originalVoucherIds);
        // Reversal vouchers point back to the voucher they reverse through sourcebill, and
        // isreverse separates them from the originals.
        filter.and(new QFilter("isreverse", "=", true));
        DynamicObjectCollection reverseVouchers = QueryServiceHelper.query("gl_voucher", "id", new QFilter[]{filter});
        return DynamicObjectHelper.getFieldList(reverseVouchers, "id");
    }

    /**
     * 反结账：删除冲销凭证
     *
     * @param costAccount   核算单位ID
     * @param currentPeriod 当前期间ID
     * @param expectPeriod  下次期间ID
     */
    private void deleteOppositeVoucher(Long costAccount, Long currentPeriod, Long expectPeriod) {
        // Bills are looked up for the expected period, the period the reversal vouchers were moved
        // to when settling.
        List<Object> produceBillIds = this.getProduceBillIds(costAccount, expectPeriod);
        //凭证的源单据为在制成本单
        QFilter vouchFilter = new QFilter("sourcebill", "in", this.getGlVoucherIds(produceBillIds));
        //仅删除冲销凭证
        vouchFilter.and(new QFilter("isreverse", "=", true));
        // A failed delete is logged and rethrown, so the event fails and returns no id.
        try {
            // The delete is built from a filter rather than loaded entities, so every voucher
            // matching both conditions is removed in one call.
            DeleteServiceHelper.delete("gl_voucher", new QFilter[]{vouchFilter});
        } catch (Exception e) {
            logger.error("反结账事件，删除冲销凭证失败。失败信息：", e);
            throw e;
        }
    }

    /**
     * 获取在制成本单Id
     *
     * @param costAccount 核算单位
     * @param period      期间
     * @return 在制成本单Id
     */
    private List<Object> getProduceBillIds(Long costAccount, Long period) {
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter.and(new QFilter("period", "=", period));
        //生成凭证的单据ID
        DynamicObjectCollection produceBills = QueryServiceHelper.query("sca_inproducebill", "id", new QFilter[]{filter});
        return DynamicObjectHelper.getFieldList(produceBills, "id");
    }

    /**
     * 通过在制成本单Id获取凭证Id
     *
     * @param ids 在制成本单Id
     * @return 凭证Id
     */
    private List<Object> getGlVoucherIds(List<Object> ids) {
        //凭证的源单据为在制成本单
        QFilter vouchFilter = new QFilter("sourcebill", "in", ids);
        // Every voucher whose source bill is in the list is returned, whether or not it is a
        // reversal.
        DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher", "id", new QFilter[]{vouchFilter});
        return DynamicObjectHelper.getFieldList(glVouchers, "id");
    }

    /**
     * 更新凭证期间和记账日期为下期，仅限冲销凭证
     *
     * @param ids          需要修改的凭证id
     * @param expectPeriod 核算单位期间方案下当前期间的下一期
     */
    private void updateGlVoucherBookDate(List<Object> ids, Long expectPeriod) {
        QFilter vouchFilter = new QFilter("id", "in", ids);
        // Only period and bookeddate are loaded, which is what the update below changes and saves.
        DynamicObject[] glVouchers = BusinessDataServiceHelper.load("gl_voucher",
                "period,bookeddate",
                new QFilter[]{vouchFilter}, null);
        if (CadEmptyUtils.isEmpty(glVouchers)) {
            return;
        }
        Map<String, Date> expectPeriodDates = PeriodHelper.getDateByPeriod(Collections.singleton(expectPeriod));
        // When the period helper gives no dates for the expected period, the vouchers are left
        // unchanged instead of being saved with a null date.
        if (expectPeriodDates == null) {
            return;
        }
        // Every voucher gets the start date of the expected period as its booked date, so all
        // moved reversals share one date.
        Date beginDate = expectPeriodDates.get("begindate");
        for (DynamicObject glVoucher : glVouchers) {
            //设置为下期，记账日期为下期开始日期
            glVoucher.set("period", expectPeriod);
            glVoucher.set("bookeddate", beginDate);
        }
        // All changed vouchers are saved together in one update call after the loop.
        SaveServiceHelper.update(glVouchers);
    }

    /**
     * 更新在制成本单凭证号信息
     *
     * @param produceBillIds 在制成本单id
     */
    private void updateProduceBillVoucherNum(List<Object> produceBillIds) {
        //查找凭证ids，类型+编号
        DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher",
                "id,sourcebill,billno",
                new QFilter[]{new QFilter("sourcebill", "in", produceBillIds)},
                "isreverse desc");
        Map<Long, List<String>> billVochNumMap = new HashMap<>(16);
        for (DynamicObject voucher : glVouchers) {
            billVochNumMap.computeIfAbsent(voucher.getLong("sourcebill"), p -> new ArrayList<>())
                    .add(voucher.getString("billno"));
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<Long, List<String>> billVochNum : billVochNumMap.entrySet()) {
            Long id = billVochNum.getKey();
            List<String> nums = billVochNum.getValue();
            params.add(new Object[]{String.join(",", nums), id});
        }
        DB.executeBatch(DBRoute.of("cal"),
                "update t_sca_inproducebill set fvouchernum = ? " +
                        " where fid = ? ", params);
    }

}
