/*
 * Date arithmetic for calculation runs: elapsed whole seconds between two instants, and a result
 * date capped at a period's end.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

public class TimeUtils {

    /** Whole seconds from start to end; 0 when either is missing. */
    public static long getSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        // Integer division truncates toward zero: 2,999 ms gives 2, and an end before start gives
        // a negative count, such as -1 for -1,500 ms.
        return (end.getTime() - start.getTime()) / 1000L;
    }

    /**
     * Business date of a result: now, but no later than the period end date.
     */
    public static Object compareToEndDate(Date periodEndDate) {
        Date now = new Date();
        return periodEndDate != null && now.after(periodEndDate) ? periodEndDate : now;
    }
}
