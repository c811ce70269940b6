package com.elvinor.wyscoutsocial.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    /** The offset counts; a time older than a week shows "hh:mm EEE dd, yyyy", one from the last week "hh:mm - EEE dd, yyyy". */
    @Test
    public void formatsOldAndRecentTimes() throws Exception {
        String old = DateFormatter.formatDateString(null, "2019-05-20T19:30:00.000+0000");
        assertEquals(old, DateFormatter.formatDateString(null, "2019-05-20T21:30:00.000+0200"));
        assertTrue(old, old.matches("\\d\\d:\\d\\d \\w{3} 20, 2019"));
        long now = System.currentTimeMillis() / 1000;
        String recent = DateFormatter.formatTimestamp(null, now - 3600);
        assertTrue(recent, recent.matches("\\d\\d:\\d\\d - \\w{3} \\d\\d, \\d{4}"));
        String lastWeek = DateFormatter.formatTimestamp(null, now - 8 * 24 * 3600);
        assertTrue(lastWeek, lastWeek.matches("\\d\\d:\\d\\d \\w{3} \\d\\d, \\d{4}"));
    }

    @Test(expected = ParseException.class)
    public void dateWithoutMillisecondsIsRefused() throws Exception {
        DateFormatter.parseIsoDate("2019-05-20T19:30:00+0000");
    }
}
