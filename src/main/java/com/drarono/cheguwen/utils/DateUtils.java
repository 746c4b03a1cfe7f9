/*
 * Formats and parses dates with fixed patterns kept in shared static formatters. Strings parse as
 * a date or a date-time depending on their length. Parse failures become null, or the current time
 * in parseMillis.
 */
package com.drarono.cheguwen.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date processing tools
 */

public class DateUtils {

    /**
     * Package-visible and left lenient; only the two formatters below are made strict.
     */
    static SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over
        // into the next year.
        dateTimeFormat.setLenient(false);
        dateFormat.setLenient(false);
    }

    public static String formatTime(long milliSeconds) {
        return shortDateFormat.format(new Date(milliSeconds));
    }

    public static double daysSince(String publishedTimestamp) {
        double daysSince = 0;
        try {
            long published = Long.valueOf(publishedTimestamp);
            Date publishedDate = new Date(published);
            Date now = new Date(System.currentTimeMillis());
            GregorianCalendar cal1 = new GregorianCalendar();
            GregorianCalendar cal2 = new GregorianCalendar();
            cal1.setTime(publishedDate);
            cal2.setTime(now);
            long interval = cal2.getTimeInMillis() - cal1.getTimeInMillis();
            // Long division truncates before the result becomes a double, so 36 hours gives 1.0. A
            // non-numeric timestamp leaves 0.
            daysSince = interval / 24 / 60 / 60 / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return daysSince;
    }

    public static Date parseDate(String strDate) {
        if (strDate == null || strDate.trim().equals("")) {
            return null;
        }
        Date parsedDate = null;

        try {
            strDate = strDate.trim();
            // date only when short, otherwise date and time
            if (strDate.length() <= 10) {
                // Ten characters or fewer is treated as "yyyy-MM-dd"; anything longer must match
                // "yyyy-MM-dd HH:mm:ss" exactly.
                parsedDate = dateFormat.parse(strDate);
            } else {
                parsedDate = dateTimeFormat.parse(strDate);
            }
        } catch (Exception e) {
        }
        // Null for null, blank or unparsable input.
        return parsedDate;
    }

    public static long parseMillis(String s) {
        Date date = parseDate(s);
        // Falls back to the current time, so callers cannot tell a bad string from now.
        return date == null ? new Date().getTime() : date.getTime();
    }

}
