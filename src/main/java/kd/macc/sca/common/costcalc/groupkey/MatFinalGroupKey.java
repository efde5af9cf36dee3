/*
 * Value key for hash maps: two keys are equal when their part arrays hold equal elements in the
 * same order, and the hash code is built from the same parts.
 */
package kd.macc.sca.common.costcalc.groupkey;

import java.util.Arrays;

/**
 * Map key of a material final-cost row: its parts (e.g. cost object, element, sub-element,
 * material) compared by value.
 */
public class MatFinalGroupKey {
    private final Object[] parts;

    public MatFinalGroupKey(Object... parts) {
        this.parts = parts;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MatFinalGroupKey && Arrays.equals(parts, ((MatFinalGroupKey) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }
}
