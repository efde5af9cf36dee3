/*
 * Identifies a cost object as a map key, optionally together with a cost center and a period.
 * Equality and hash both use all three fields, with nulls compared null-safely.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * Map key of a cost object, optionally within a cost center and a period.
 */
public class CostObjectKey {

    private final Long costCenterId;
    private final Long periodId;
    private final Long costObjectId;

    public CostObjectKey(Long costCenterId, Long costObjectId) {
        // The period is left null, so a key built this way never equals one that has a period. For
        // example, (5, null, 9) differs from (5, 1, 9).
        this(costCenterId, null, costObjectId);
    }

    public CostObjectKey(Long costCenterId, Long periodId, Long costObjectId) {
        this.costCenterId = costCenterId;
        this.periodId = periodId;
        this.costObjectId = costObjectId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CostObjectKey)) {
            return false;
        }
        CostObjectKey k = (CostObjectKey) o;
        // A key with a null cost center equals only another key whose cost center is also null.
        return Objects.equals(costCenterId, k.costCenterId) && Objects.equals(periodId, k.periodId)
                && Objects.equals(costObjectId, k.costObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(costCenterId, periodId, costObjectId);
    }
}
