/*
 * Holds one batch's working results, shared by the actions of that batch. The actions read and add
 * to the collections it returns directly, and the getters return the fields themselves rather than
 * copies. It also keeps the run's CostCalcResultManager, so an action can reach the run-wide
 * state.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * Results of one batch: its calc result headers by cost object and the bills it made. Nothing is
 * passed on to the run's manager by itself.
 */
public class SingleBatchResultManager {

    private final CostCalcResultManager resultManager;
    /**
     * Insertion order decides the order in which the save actions walk the headers.
     */
    private final Map<Long, CalcResultHeader> calcResults = new LinkedHashMap<>();
    /**
     * Sets, so an id added twice is kept once.
     */
    private final Set<Long> costConfirmIds = new HashSet<>();
    private final Set<Long> autoConfirmIds = new HashSet<>();
    /**
     * A list, so adding the same header twice keeps both entries.
     */
    private final List<CalcResultHeader> needGenCalcResult = new ArrayList<>();

    public SingleBatchResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    /** Calc result headers of the batch by cost object id. */
    public Map<Long, CalcResultHeader> getCalcResults() {
        return calcResults;
    }

    public Collection<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    public Collection<Long> getAutoConfirmIds() {
        return autoConfirmIds;
    }

    public Collection<CalcResultHeader> getNeedGenCalcResult() {
        return needGenCalcResult;
    }
}
