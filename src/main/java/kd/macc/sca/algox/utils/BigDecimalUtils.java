/*
 * Replaces a null BigDecimal with zero so that sums never meet null.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
