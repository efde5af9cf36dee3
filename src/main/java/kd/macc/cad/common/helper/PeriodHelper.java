/*
 * Reads bd_period rows to answer date questions about periods: the overall span of several
 * periods, the dates of one, the period before it, and the current period of a cost account. Every
 * method queries afresh and keeps no state. A missing row gives null, or null dates, rather than
 * an exception.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Periods are bd_period rows with begindate and enddate.
 */
public class PeriodHelper {

    /**
     * "begindate" (earliest) and "enddate" (latest) of the periods, or null when they have no dates.
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Date begin = null;
        Date end = null;
        // Scans all rows once, keeping the earliest begin and the latest end and skipping null
        // dates. Example: periods 1–31 Jan and 1–28 Feb give begindate 1 Jan and enddate 28 Feb.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "begindate,enddate",
                new QFilter[] {new QFilter("id", "in", periodIds)})) {
            Date b = period.getDate("begindate");
            Date e = period.getDate("enddate");
            if (b != null && (begin == null || b.before(begin))) {
                begin = b;
            }
            if (e != null && (end == null || e.after(end))) {
                end = e;
            }
        }
        // Only the begin date decides the null return. An empty set, or rows without begin dates,
        // give null, while end may still be null in a returned map.
        if (begin == null) {
            return null;
        }
        Map<String, Date> dates = new HashMap<>(2);
        dates.put("begindate", begin);
        dates.put("enddate", end);
        return dates;
    }

    /**
     * [begindate, enddate]; both null for an unknown period.
     */
    public static Date[] getPeriodStartAndEndTime(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        // A two-element array of nulls lets callers read [0] and [1] without a length check.
        return period == null ? new Date[2] : new Date[] {period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * The period of the same period type that ends last before this one begins, or null.
     */
    public static DynamicObject getPreviousPeriod(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,periodtype",
                new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("enddate", "<", period.getDate("begindate"));
        // Sorting by enddate descending makes the first row the latest period that ends before
        // this one begins; the returned object holds only its id.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "enddate desc");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * Current period of the cost account (cal_sysctrlentity entry), with "id", or null.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod id",
                new QFilter[] {new QFilter("entry.costaccount", "=", costAccountId)});
        // entry.currentperiod is aliased id; 0 means the entry has no current period and is
        // treated like a missing row.
        return period == null || period.getLong("id") == 0L ? null : period;
    }
}
