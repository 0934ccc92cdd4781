/*
 * Formats dates as text with 24-hour times in the device's default time zone; a new
 * SimpleDateFormat per call means no formatter is shared between threads.
 */
package com.milavan.wireless.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Date and time, e.g. "2016-05-20 14:03".
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }

    /**
     * Month, day and time, e.g. "05-20 14:03".
     */
    public static String formatMonthDayTime(Date date) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
    }
}
