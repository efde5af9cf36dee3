/*
 * Holds what a calculation run reports back to its caller: a status code, whether the run finished
 * without an exception, and the ids of the calc results it produced.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a calculation run: status of its calc report ("3" error, "4" success, "5" warning),
 * whether it ran without an exception, and the ids of the calc results it produced.
 */
public class CostCalcResult {
    private String status;
    private boolean allSuccess;
    private List<Long> calcResultIds = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public List<Long> getCalcResultIds() {
        return calcResultIds;
    }

    public void setCalcResultIds(List<Long> calcResultIds) {
        // A null list becomes a new empty one, so getCalcResultIds never returns null and callers
        // can add ids to it directly.
        this.calcResultIds = calcResultIds == null ? new ArrayList<>() : calcResultIds;
    }
}
