/*
 * Plain holder passed to a plan-cost calculation: the org id and a list of cost-type pairs. Both
 * stay null until set, and the list is stored as given.
 */
package kd.macc.sca.common.plancost;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a plan-cost calculation: the accounting org and its cost-type pairs, each a map
 * with keys "accountCostType" and "planCostType".
 */
public class PlanCostParams {
    private Long org;
    private List<Map<String, Long>> costTypeMap;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public List<Map<String, Long>> getCostTypeMap() {
        return costTypeMap;
    }

    public void setCostTypeMap(List<Map<String, Long>> costTypeMap) {
        this.costTypeMap = costTypeMap;
    }
}
