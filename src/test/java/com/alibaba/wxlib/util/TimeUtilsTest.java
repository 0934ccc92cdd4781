/*
 * Tests TimeUtils' day bounds and the send time it reads from message ids. setUp pins the default
 * zone to Asia/Shanghai and tearDown restores the saved zone, so the midnight built with Calendar
 * matches the one TimeUtils computes on any machine.
 */
package com.alibaba.wxlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeUtilsTest {

    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void dayBounds() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so day0 is exact midnight in seconds.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 0, 0, 0);
        long day0 = c.getTimeInMillis() / 1000;
        // Noon in milliseconds plus 345 ms, so the results must drop the millisecond part.
        long noon = (day0 + 12 * 3600) * 1000 + 345;

        assertEquals(day0, TimeUtils.getGivenDay0ClockInSec(noon));
        assertEquals(day0 + 24 * 3600, TimeUtils.getGivenDay24ClockInSec(noon));
        // the bounds belong to their own day
        assertEquals(day0, TimeUtils.getGivenDay0ClockInSec(day0 * 1000));
        assertEquals(day0 + 24 * 3600, TimeUtils.getGivenDay24ClockInSec(day0 * 1000));
        // The last millisecond of the day, 86399999 ms after midnight, still maps to day0.
        assertEquals(day0, TimeUtils.getGivenDay0ClockInSec((day0 + 24 * 3600) * 1000 - 1));

        long now = System.currentTimeMillis() / 1000;
        assertTrue(TimeUtils.getCurDay0ClockInSec() <= now && now < TimeUtils.getCurDay24ClockInSec());
        // 86400 s apart, so the current day has no daylight-saving shift in this zone.
        assertEquals(24 * 3600, TimeUtils.getCurDay24ClockInSec() - TimeUtils.getCurDay0ClockInSec());

        // message ids carry their send time
        long msgId = (day0 << 32) | 12345;
        assertEquals(day0, TimeUtils.getMsgTimeFromMsgId(msgId));
    }
}
