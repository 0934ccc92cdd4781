/*
 * Computes local-midnight bounds as epoch seconds by truncating a Calendar in the default time
 * zone, and extracts a message's send time from its id.
 */
package com.alibaba.wxlib.util;

import java.util.Calendar;

/**
 * Day bounds in the local time zone, in seconds, and the send time carried by a message id.
 */
public class TimeUtils {

    /**
     * 00:00 of the day holding timeMillis, in seconds.
     */
    public static long getGivenDay0ClockInSec(long timeMillis) {
        return dayStart(timeMillis).getTimeInMillis() / 1000;
    }

    /**
     * 24:00 of the day holding timeMillis (00:00 of the next day), in seconds.
     */
    public static long getGivenDay24ClockInSec(long timeMillis) {
        Calendar c = dayStart(timeMillis);
        // Adding a calendar day instead of 86400 seconds keeps the bound on the next midnight
        // across a daylight-saving change.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() / 1000;
    }

    public static long getCurDay0ClockInSec() {
        return getGivenDay0ClockInSec(System.currentTimeMillis());
    }

    public static long getCurDay24ClockInSec() {
        return getGivenDay24ClockInSec(System.currentTimeMillis());
    }

    /**
     * Message ids carry their send time in seconds in the high 32 bits (see WXUtil.getUUID).
     */
    public static long getMsgTimeFromMsgId(long msgId) {
        // The unsigned shift drops the low 32 bits and gives a non-negative result even for a
        // negative id.
        return msgId >>> 32;
    }

    /**
     * Clears the time-of-day fields in the default zone; e.g. 15:30:12.500 becomes 00:00:00.000 of
     * the same date.
     */
    private static Calendar dayStart(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
