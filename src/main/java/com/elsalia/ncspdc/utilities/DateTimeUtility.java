package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The system's automatic date/time and time-zone switches, and the time texts of the schedule and
 * time-zone screens.
 */
public class DateTimeUtility
{
    public static boolean getTimeSettingAuto(Context context)
    {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static void setTimeSettingAuto(Context context, boolean auto)
    {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, auto ? 1 : 0);
    }

    public static void setTimeZoneSettingAuto(Context context, boolean auto)
    {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, auto ? 1 : 0);
    }

    /**
     * Epoch milliseconds of calendar's date at hour:minute:00.000, in calendar's time zone. A time
     * already past stays on that date; calendar itself is not changed.
     */
    public static long scheduleMillisecondTime(Calendar calendar, int hour, int minute)
    {
        Calendar time = (Calendar) calendar.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /**
     * hour 0-23 and minute 0-59 as "hh:mm AM" / "hh:mm PM" (0 is 12 AM, 12 is 12 PM), with a
     * smaller AM/PM.
     */
    public SpannableString get12HourClockTime(int hour, int minute)
    {
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        String clock = String.format(Locale.US, "%02d:%02d", hour12, minute);
        SpannableString text = new SpannableString(clock + (hour < 12 ? " AM" : " PM"));
        text.setSpan(new RelativeSizeSpan(0.6f), clock.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The zone's standard offset, e.g. "GMT-05:00", followed by its long name when withName is
     * true.
     */
    public String getTimeZoneText(TimeZone timeZone, boolean withName)
    {
        int minutes = timeZone.getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        String text = String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
        if (withName)
        {
            text += " " + timeZone.getDisplayName(false, TimeZone.LONG);
        }
        return text;
    }
}
