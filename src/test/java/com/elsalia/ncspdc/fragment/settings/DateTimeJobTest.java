package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.DateTimeActivity;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** Automatic time on and off, the time zone, a manual date and time to the BCM and its clock back. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeJobTest {

    /**
     * DGN of the set-date-time frame the page sends; it is awaited with
     * PasscodeJobTest.awaitAfter.
     */
    private static final int SET_DATE_TIME = 0x1FFFE;

    @Test
    public void setsAutoTimeZoneAndClockThroughTheBcm() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        SettingActivity settings = (SettingActivity) PasscodeJobTest.open(home, null);
        settings.findViewById(R.id.settings_datetime).performClick();
        DateTimeActivity page = (DateTimeActivity) PasscodeJobTest.open(settings, DateTimeActivity.class);
        // button_1 first opens the edit view with the pickers; with automatic time on they start
        // disabled.
        page.findViewById(R.id.button_1).performClick();
        HomeScreen.idle();
        DatePicker date = page.findViewById(R.id.datepicker);
        TimePicker time = page.findViewById(R.id.timepicker);

        // The host's time is automatic; switching that off records it and frees the pickers.
        assertFalse(date.isEnabled());
        // Unchecking writes AUTO_TIME 0 to the system settings and DISABLE through
        // RealTimeClockAgent, then enables the pickers.
        page.findViewById(R.id.checkbox).performClick();
        assertEquals(0, Settings.Global.getInt(page.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(RealTimeClockAgent.DISABLE, new RealTimeClockAgent().getAutoTimeConfig(page));
        assertTrue(date.isEnabled());

        // The time zone applies to the system at once.
        Spinner zones = page.findViewById(R.id.spinner);
        // There is no break: if several entries start with "GMT+09:00", the last one stays
        // selected.
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).toString().startsWith("GMT+09:00")) {
                zones.setSelection(i);
            }
        }
        HomeScreen.idle();
        // 9 × 3,600,000 = 32,400,000 ms, the raw offset of GMT+09:00.
        assertEquals(9 * 3600000, TimeZone.getDefault().getRawOffset());

        // Save sends 15 June 2030 (a Saturday) 08:30 to the BCM; its clock frame sets the tablet's.
        date.updateDate(2030, Calendar.JUNE, 15);
        time.setHour(8);
        time.setMinute(30);
        // Frames sent before this save are skipped, so only its own frame can match.
        int from = bcm.sent().size();
        page.findViewById(R.id.button_1).performClick();
        // The expected data is year 30, month 6 counted from 1 (Calendar.JUNE is 5), day 15,
        // Calendar.SATURDAY (7), hour 8, minute 30, then two zeros.
        assertArrayEquals(new int[] {30, 6, 15, Calendar.SATURDAY, 8, 30, 0, 0}, PasscodeJobTest.awaitAfter(bcm, from, SET_DATE_TIME));
        // Queues the BCM's clock frame with the same date and time plus 5 seconds; the frame id is
        // built by shifting and or-ing its parts.
        bcm.queue(6 << 26 | 0x1FFFF << 8 | 0x80, 30, 6, 15, Calendar.SATURDAY, 8, 30, 5, 0xFF);
        // The edit fragment goes away only after the reply is handled, so this polls for up to 10
        // s, idling the main looper between sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (page.getSupportFragmentManager().findFragmentByTag("DateTimeEdit") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertNull(page.getSupportFragmentManager().findFragmentByTag("DateTimeEdit"));
        // The host keeps the clock that was set as its SystemClock.
        Calendar bcmTime = Calendar.getInstance();
        bcmTime.set(2030, Calendar.JUNE, 15, 8, 30, 5);
        // Compared in whole seconds, because set() keeps the Calendar's current milliseconds and
        // dividing by 1000 drops them.
        assertEquals(bcmTime.getTimeInMillis() / 1000, SystemClock.uptimeMillis() / 1000);

        // Automatic time on again: recorded, the pickers lock, Save just leaves.
        page.findViewById(R.id.button_1).performClick();
        HomeScreen.idle();
        page.findViewById(R.id.checkbox).performClick();
        assertEquals(1, Settings.Global.getInt(page.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(RealTimeClockAgent.ENABLE, new RealTimeClockAgent().getAutoTimeConfig(page));
        assertFalse(((DatePicker) page.findViewById(R.id.datepicker)).isEnabled());
        // With automatic time on, Save closes the edit fragment without waiting for a BCM reply,
        // so one idle is enough.
        page.findViewById(R.id.button_1).performClick();
        HomeScreen.idle();
        assertNull(page.getSupportFragmentManager().findFragmentByTag("DateTimeEdit"));
    }
}
