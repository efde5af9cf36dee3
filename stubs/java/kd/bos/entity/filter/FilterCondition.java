// Stand-in of the host platform: a saved filter. Stored form (e.g. cad_plancost_setting.filter_tag), rows and-ed:
// {"filterRows":[{"fieldName":"treeentryentity.producttype","compareType":"=","value":"C"}]}
// compareType is a QFilter operator (=, !=, >, <, >=, <=, in, not in; in takes a JSON array).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRows = new ArrayList<>();

    public List<Map<String, Object>> getFilterRows() {
        return filterRows;
    }

    public void setFilterRows(List<Map<String, Object>> filterRows) {
        this.filterRows = filterRows;
    }
}
