/*
 * Measures elapsed time between two dates.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

public class TimeUtils {

    /**
     * Whole seconds from start to end.
     */
    public static long getSecondTime(Date start, Date end) {
        // Integer division truncates: 1999 ms gives 1, and -1500 ms gives -1.
        return (end.getTime() - start.getTime()) / 1000L;
    }
}
