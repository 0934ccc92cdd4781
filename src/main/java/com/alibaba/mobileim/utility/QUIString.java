/*
 * Formats counts for badges, with an optional "99+" cap.
 */
package com.alibaba.mobileim.utility;

/**
 * Text helpers for counts shown in the UI.
 */
public class QUIString {

    private static final long MAX_SHOWN_COUNT = 99;

    /**
     * The count as text; with limit, counts above 99 show as "99+".
     */
    public static String formatCount(long count, boolean limit) {
        // With limit, 150 gives "99+" and 99 gives "99". Without limit, any count, negative ones
        // included, is printed as is.
        if (limit && count > MAX_SHOWN_COUNT) {
            return MAX_SHOWN_COUNT + "+";
        }
        return String.valueOf(count);
    }
}
