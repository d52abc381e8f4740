/*
 * Checks TimeUtil's round trips between stored "yyyy-MM-dd HH:mm:ss" strings, Dates and
 * milliseconds in local time, its GMT formatting, and comparisons by calendar day.
 */
package cn.renvario.holy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void storedDatesRoundTripAsLocalTime() {
        String stored = "2014-03-05 08:09:10";
        Date d = TimeUtil.stringDateToDate(stored);
        assertEquals(stored, TimeUtil.dateToStringDate(d));
        assertEquals(d.getTime(), TimeUtil.dateToMills(stored));
        // A date-only string parses to local midnight.
        assertEquals("2014-03-05 00:00:00", TimeUtil.dateToStringDate(TimeUtil.stringDateToDate("2014-03-05")));
    }

    @Test
    public void gmtTimesUseTheSqliteFormat() {
        // Epoch 0 formats as midnight at the epoch in GMT, whatever the host's time zone.
        assertEquals("1970-01-01 00:00:00", TimeUtil.millsToGmtDateTime(0));
        assertTrue(TimeUtil.getUTCDatetimeAsString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void daysAreComparedByCalendarDay() {
        assertTrue(TimeUtil.isTimeInSameDay("2014-03-05 00:00:00", "2014-03-05 23:59:59"));
        Date from = TimeUtil.stringDateToDate("2014-03-30 00:00:00");
        Date to = TimeUtil.stringDateToDate("2014-04-02 00:00:00");
        // Whole calendar days across a month end: 30 March to 2 April is 3 days.
        assertEquals(3, TimeUtil.getDateDiff(from, to, Calendar.DATE));
        assertEquals("0305", TimeUtil.getMMDDFormattedDate(TimeUtil.stringDateToDate("2014-03-05")));
    }
}
