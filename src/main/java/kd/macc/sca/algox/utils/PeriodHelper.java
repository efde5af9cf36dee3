/*
 * Finds the previous period id, using 0 for none.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodHelper {

    /** Id of the period before periodId; 0 when there is none. */
    public static Long getPrePeriodId(Long periodId) {
        if (CadEmptyUtils.isEmpty(periodId)) {
            return 0L;
        }
        // Fully qualified because this class shares its simple name; a null result from the lookup
        // maps to 0.
        DynamicObject prePeriod = kd.macc.cad.common.helper.PeriodHelper.getPreviousPeriod(periodId);
        return prePeriod == null ? 0L : prePeriod.getLong("id");
    }
}
