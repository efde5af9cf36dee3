/*
 * Groups absorb adjustment amounts in a map. Two keys are equal when all seven fields are equal,
 * and nulls count as equal to nulls. hashCode uses the same seven fields, so equal keys land in
 * the same bucket.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * Map key of absorb adjustment amounts: account, cost center, cost object, resource, element,
 * sub-element and data type.
 */
public class AbsorbAdjustGroupKey {

    /**
     * All fields are final, so a key's hash cannot change while it sits in a map.
     */
    private final Long costAccountId;
    private final Long costCenterId;
    private final Long costObjectId;
    private final Long resourceId;
    private final Long elementId;
    private final Long subElementId;
    private final String dataType;

    public AbsorbAdjustGroupKey(Long costAccountId, Long costCenterId, Long costObjectId, Long resourceId,
            Long elementId, Long subElementId, String dataType) {
        this.costAccountId = costAccountId;
        this.costCenterId = costCenterId;
        this.costObjectId = costObjectId;
        this.resourceId = resourceId;
        this.elementId = elementId;
        this.subElementId = subElementId;
        this.dataType = dataType;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class check, so a subclass instance with the same fields also
        // compares equal.
        if (!(o instanceof AbsorbAdjustGroupKey)) {
            return false;
        }
        AbsorbAdjustGroupKey k = (AbsorbAdjustGroupKey) o;
        // Account and cost center have no getters but still take part in equality. Two keys that
        // differ only in cost center stay separate.
        return Objects.equals(costAccountId, k.costAccountId) && Objects.equals(costCenterId, k.costCenterId)
                && Objects.equals(costObjectId, k.costObjectId) && Objects.equals(resourceId, k.resourceId)
                && Objects.equals(elementId, k.elementId) && Objects.equals(subElementId, k.subElementId)
                && Objects.equals(dataType, k.dataType);
    }

    @Override
    public int hashCode() {
        // Any field added to equals must also be added here, or equal keys could hash apart.
        return Objects.hash(costAccountId, costCenterId, costObjectId, resourceId, elementId, subElementId,
                dataType);
    }
}
