/*
 * Keeps calculation locks as database rows. A caller takes the account-wide lock of a type with
 * checkAndRequireXMutex, runs, then removes it with releaseXMutex, while releaseMuteFromSet
 * removes the per-factory rows of the same type. Every method filters on type plus cost account,
 * so locks of different types on one account never collide. The holder user and hold time are
 * written but never read here.
 */
package kd.macc.sca.algox.wip;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * Calculation locks ("finish", "pdend") kept as sca_calcmutex rows, so every run sees the others.
 * An account-level lock has manuorg 0; a per-factory lock carries its manufacturing org.
 */
public class CalcMutexHelper {

    private static final String ENTITY = "sca_calcmutex";

    /**
     * Takes the exclusive lock of the cost account. Returns null when taken, or the error text
     * when a lock of this type is already held on the account.
     */
    public static String checkAndRequireXMutex(String type, Long costAccountId) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and("costaccount", "=", costAccountId);
        // The query does not filter on manuorg, so a per-factory row of the same type also blocks
        // the account-wide lock; the message text is localised under the key CalcMutexHelper_0.
        if (!QueryServiceHelper.query(ENTITY, "id", filter.toArray()).isEmpty()) {
            return ResManager.loadKDString("成本账簿正在计算中，请稍后再试。", "CalcMutexHelper_0", "macc-sca-algox");
        }
        DynamicObject mutex = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        mutex.set("type", type);
        mutex.set("costaccount", costAccountId);
        // Manuorg 0 marks the row as account-wide, which is the only value releaseXMutex deletes.
        mutex.set("manuorg", 0L);
        mutex.set("holder", RequestContext.get().getCurrUserId());
        mutex.set("holdtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {mutex});
        return null;
    }

    public static void releaseXMutex(String type, Long costAccountId) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and("costaccount", "=", costAccountId);
        // Only the account-wide row is removed; per-factory rows of this type stay until
        // releaseMuteFromSet is called with their org ids.
        filter.and("manuorg", "=", 0L);
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * Releases the per-factory locks of the account; nothing to release without multi-factory.
     */
    public static void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        // With multi-factory off, or with a null or empty org set, no delete is issued at all, and
        // an account-wide row is never touched by this method.
        if (!enableMulFactory || CadEmptyUtils.isEmpty(manuOrgIds)) {
            return;
        }
        QFilter filter = new QFilter("type", "=", type);
        filter.and("costaccount", "=", costAccountId);
        filter.and("manuorg", "in", manuOrgIds);
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }
}
