/*
 * Builds a bos_costcenter filter for an accounting org, optionally narrowed by one more condition;
 * for example, field f, op "=" and value v add f = v.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

public class CostCenterHelper {

    /**
     * Filter on bos_costcenter for the cost centers of the accounting org (accountorg), plus the
     * condition "field op value" when field is not null.
     */
    public static QFilter getCostCenterFilter(Long orgId, String field, String op, Object value) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (field != null) {
            filter.and(field, op, value);
        }
        return filter;
    }
}
