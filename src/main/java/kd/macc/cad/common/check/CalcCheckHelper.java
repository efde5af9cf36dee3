/*
 * Reads check data from the database: whether a task record has been interrupted, and which check
 * actions are configured for a calculation mode. Actions are created by reflection from the plugin
 * class named on each scheme entry. Each action receives the shared context and its own
 * SingleCalcCheckContext, which carries the entry's level.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcCheckHelper {

    /**
     * True when the task record's status in the database is "99" (interrupted).
     */
    public static boolean calcIsInterrupt(Long taskRecordId) {
        // A null id means there is nothing to look up, so the method returns without querying.
        if (taskRecordId == null) {
            return false;
        }
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[] {new QFilter("id", "=", taskRecordId)});
        // A task record that is not found counts as not interrupted.
        return taskRecord != null && "99".equals(taskRecord.getString("status"));
    }

    /**
     * Creates one action per item of the check schemes (cad_checkscheme) for the check mode and
     * app, in scheme order, all sharing ctx. A non-empty checkItemList keeps only those items.
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext ctx, List<Long> checkItemList,
            String calType, String appNum) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>();
        // Without a check mode no scheme can match, so the list is empty.
        if (calType == null) {
            return actions;
        }
        QFilter filter = new QFilter("checkmode", "=", calType);
        // With a null app the filter uses only the check mode, so schemes of every app are
        // returned.
        if (appNum != null) {
            filter.and("appnum", "=", appNum);
        }
        for (DynamicObject item : QueryServiceHelper.query("cad_checkscheme",
                "entryentity.checkitem checkitem,entryentity.checkitem.plugin plugin,entryentity.level level",
                filter.toArray())) {
            long checkItem = item.getLong("checkitem");
            // Entries with no check item are skipped. A null or empty checkItemList keeps every
            // item; otherwise, for example, [5, 7] keeps only items 5 and 7.
            if (checkItem == 0L || checkItemList != null && !checkItemList.isEmpty()
                    && !checkItemList.contains(checkItem)) {
                continue;
            }
            String plugin = item.getString("plugin");
            AbstractSingleCalcCheckAction action;
            try {
                action = (AbstractSingleCalcCheckAction) Class.forName(plugin).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("check plugin " + plugin + ": " + e);
            }
            action.setContext(ctx);
            action.setSingleCheckContext(new SingleCalcCheckContext(item.getString("level")));
            actions.add(action);
        }
        return actions;
    }
}
