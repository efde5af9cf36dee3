/*
 * Collects the filter conditions for a run's queries, either appended to a caller's list or
 * combined into one filter on sca_calcresult, and renders a filter list as readable text for logs.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * Builds the common filters of a run: its org, cost account and period, and its cost objects.
 */
public class CostCalcFilterBuilder {

    /** Adds org (on orgField) = args.orgId, period = args.periodId and, if asked, costaccount. */
    public void warpQFilter4Period(List<QFilter> filters, String orgField, boolean withCostAccount,
            CostCalcArgs args) {
        // The conditions are appended in the order org, cost account, period. Only the org field
        // name comes from the caller; "costaccount" and "period" are fixed names.
        filters.add(new QFilter(orgField, "=", args.getOrgId()));
        if (withCostAccount) {
            filters.add(new QFilter("costaccount", "=", args.getCostAccountId()));
        }
        filters.add(new QFilter("period", "=", args.getPeriodId()));
    }

    /** Adds field in costObjectIds (an empty list matches nothing). */
    public void wrapQFilter4CostObjects(List<QFilter> filters, String field, List<Object> costObjectIds) {
        filters.add(new QFilter(field, "in", costObjectIds));
    }

    public String buildQFilterLogString(List<QFilter> filters) {
        StringBuilder sb = new StringBuilder();
        for (QFilter filter : filters) {
            // A separator goes only between filters: [a, b] gives "(a) and (b)", and an empty list
            // gives an empty string.
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append('(').append(filter).append(')');
        }
        return sb.toString();
    }

    /** The run's sca_calcresult rows: org, optionally costaccount, period and cost objects. */
    public QFilter buildCalcResultCommonFilter(CostCalcArgs args, List<Object> costObjectIds,
            boolean withCostAccount, boolean withPeriod, boolean withCostObjects) {
        // Org is always part of the filter, and each flag adds its own condition. With all flags
        // false only org is filtered, and costObjectIds is read only when withCostObjects is true.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (withCostAccount) {
            filter.and("costaccount", "=", args.getCostAccountId());
        }
        if (withPeriod) {
            filter.and("period", "=", args.getPeriodId());
        }
        if (withCostObjects) {
            filter.and("costobject", "in", costObjectIds);
        }
        return filter;
    }
}
