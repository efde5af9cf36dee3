/*
 * Runs one query that narrows an entity by a caller's filter plus an in-list on a single field.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InFilterHelper {

    /**
     * Rows of the entity matching filter and inField in ids; filter itself is not changed. Empty
     * ids give an empty DataSet with the selected columns.
     */
    public static DataSet queryDataSetIn(String entityNumber, String selectFields, QFilter filter, String inField,
            List<?> ids) {
        // Both filters go in one array, so a row must match both; the first string is the algo key
        // the query runs under.
        return QueryServiceHelper.queryDataSet("InFilterHelper.queryDataSetIn", entityNumber, selectFields,
                new QFilter[] {filter, new QFilter(inField, "in", ids)}, null);
    }
}
