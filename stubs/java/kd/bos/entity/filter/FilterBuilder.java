// Stand-in of the host platform: turns a FilterCondition into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition == null || condition.getFilterRows() == null ? new java.util.ArrayList<Map<String, Object>>() : condition.getFilterRows()) {
            QFilter f = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            filter = filter == null ? f : filter.and(f);
        }
    }

    /** Null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}
