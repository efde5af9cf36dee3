/*
 * Formats dates and gives the bounds of the current month in the JVM's default time zone.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        // A new formatter is built on every call, so no formatter instance is shared between
        // calls.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 00:00:00.000 on the first day of the current month.
     */
    public static Date getThisMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 23:59:59.999 on the last day of the current month.
     */
    public static Date getThisMonthEndDay() {
        Calendar cal = Calendar.getInstance();
        // From the month's first instant, going one month forward and then one millisecond back
        // lands on its last instant. Example: 1 Mar 00:00 → 1 Apr 00:00 → 31 Mar 23:59:59.999.
        cal.setTime(getThisMonthFirstDay());
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }
}
