/*
 * Tests the date-time helpers: the epoch millis of an hour and minute on a calendar's date, the
 * 12-hour clock text, and the time zone offset text.
 */
package com.elsalia.ncspdc.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Schedule times: the date's hour:minute in epoch millis, and the 12-hour text of the screens. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilityTest {

    @Test
    public void scheduleTimeKeepsTheCalendarsDateEvenWhenPast() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        now.clear();
        // A time with nonzero seconds and millis shows that the result keeps neither of them.
        now.set(2024, Calendar.MARCH, 15, 18, 45, 30);
        now.set(Calendar.MILLISECOND, 250);
        long before = now.getTimeInMillis();

        // 06:05 is already past at 18:45:30.250; the agents add the day themselves.
        assertEquals(before - ((12 * 60 + 40) * 60000L + 30250L),
                DateTimeUtility.scheduleMillisecondTime(now, 6, 5));
        // Worked example: from 18:45:30.250 to 23:59:00.000 is 5 h 13 min 29.750 s. The earlier
        // case runs back to 06:05:00.000, which is 12 h 40 min 30.250 s, so a result can fall
        // before the calendar's own time.
        assertEquals(before + (5 * 60 + 13) * 60000L + 29750L,
                DateTimeUtility.scheduleMillisecondTime(now, 23, 59));
        // The caller reads DAY_OF_WEEK from the same Calendar afterwards.
        assertEquals(before, now.getTimeInMillis());
    }

    @Test
    public void twelveHourClockWrapsMidnightAndNoon() {
        DateTimeUtility utility = new DateTimeUtility();
        // Hour 0 shows as 12 AM and hour 12 as 12 PM, and the hours are padded to two digits.
        assertEquals("12:05 AM", utility.get12HourClockTime(0, 5).toString());
        assertEquals("11:59 AM", utility.get12HourClockTime(11, 59).toString());
        assertEquals("12:00 PM", utility.get12HourClockTime(12, 0).toString());
        assertEquals("01:30 PM", utility.get12HourClockTime(13, 30).toString());
    }

    @Test
    public void timeZoneTextShowsSignedStandardOffset() {
        DateTimeUtility utility = new DateTimeUtility();
        // Half-hour and quarter-hour offsets check that the minutes are formatted, and UTC checks
        // that a zero offset gets a plus sign.
        assertEquals("GMT-03:30", utility.getTimeZoneText(TimeZone.getTimeZone("America/St_Johns"), false));
        assertEquals("GMT+05:45", utility.getTimeZoneText(TimeZone.getTimeZone("Asia/Kathmandu"), false));
        assertEquals("GMT+00:00", utility.getTimeZoneText(TimeZone.getTimeZone("UTC"), false));
    }
}
