// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.core.util;

import java.util.Calendar;

public final class DateUtils {
    private DateUtils() {
    }

    /** Midnight (default time zone) of that day; month counts from 0 as in Calendar. */
    public static Calendar getCalendarDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }
}
