package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.view.CircleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** An HVAC zone, from its home button: mode, fan, set point, vent, flow, the BCM's status, schedule on/off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class HvacZoneJobTest {

    private static final int THERMOSTAT_COMMAND = 0x1FEF9;
    private static final int ROOF_FAN_COMMAND = 0x1FEA6;

    @Test
    public void zoneSendsThermostatAndVentCommandsShowsStatusAndSwitchesSchedule() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        // A stored schedule for zone 1 (09:00 to 17:00) for the schedule switch.
        HvacSchedule stored = new HvacSchedule();
        stored.setStartHour(9);
        stored.setStopHour(17);
        Arrays.fill(stored.getCheckDay(), true);
        stored.setCategory(2);
        stored.setScheduleId(1);
        new HvacScheduleDBHelper(home).saveSchedule(stored);

        home.findViewById(android.R.id.content).findViewWithTag("ID_HVAC_CATEGORY_HVAC").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HvacZoneActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<HvacZoneActivity> controller = Robolectric.buildActivity(HvacZoneActivity.class, started).setup();
        HvacZoneActivity screen = controller.get();
        assertEquals("Front Zone", ((TextView) screen.findViewById(R.id.title_area)).getText().toString());
        int zone = 1;

        // Off -> Fan -> Cool, fan Auto -> Low, 78 -> 79 F: one thermostat command after the pause.
        View mode = screen.findViewById(HvacStatus.generateViewId(zone, 0));
        mode.performClick();
        mode.performClick();
        screen.findViewById(HvacStatus.generateViewId(zone, 2)).performClick();
        tap(screen.findViewById(R.id.set_up));
        assertEquals("79\u2109", ((TextView) screen.findViewById(R.id.setting_temperature)).getText().toString());
        // 79 F = 26.1 C in 1/32 C from -273 C: 9571 = 0x2563; cool (1) with a set fan (0x10), low speed 50.
        BcmStandIn.Frame thermostat = bcm.awaitSent(THERMOSTAT_COMMAND, 10000, zone);
        assertNotNull(thermostat);
        assertArrayEquals(new int[] {zone, 0x11, 50, 0x63, 0x25, 0x63, 0x25}, Arrays.copyOf(thermostat.data, 7));

        // Vent on, vent fan low, flow in: one roof fan command (after the one cooling sends to close the dome).
        screen.findViewById(HvacStatus.generateViewId(zone, 3)).performClick();
        screen.findViewById(HvacStatus.generateViewId(zone, 4)).performClick();
        screen.findViewById(HvacStatus.generateViewId(zone, 5)).performClick();
        BcmStandIn.Frame vent = bcm.awaitSent(ROOF_FAN_COMMAND, 10000, zone, 0x15, 0x32);
        assertNotNull(vent);
        assertArrayEquals(new int[] {zone, 0x15, 0x32, 0x51, 0xFF, 0xFF, 0x63, 0x25}, vent.data);

        // The thermostat reports heat at 72 F (0x24E7) and the room at 72 F.
        bcm.queue(6 << 26 | 0x1FFE2 << 8 | 0x80, zone, 0x02, 0, 0xE7, 0x24, 0xE7, 0x24, 0xFF);
        bcm.queue(6 << 26 | 0x1FF9C << 8 | 0x80, zone, 0xE7, 0x24, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        TextView setPoint = screen.findViewById(R.id.setting_temperature);
        TextView room = screen.findViewById(R.id.env_temperature);
        int heatColor = ContextCompat.getColor(screen, R.color.colorOrange2);
        HomeScreen.waitFor(() -> "72\u2109".equals(setPoint.getText().toString()) && "72\u2109".equals(room.getText().toString())
                && ((CircleButton) mode).getStrokeColor() == heatColor);

        // The roof fan reports its room at 77 F (0x2540) and its set point at 72 F: each is kept as itself.
        bcm.queue(6 << 26 | 0x1FEA7 << 8 | 0x80, zone, 0x15, 0x32, 0x51, 0x40, 0x25, 0xE7, 0x24);
        HvacStatus fan = DeviceStatusRecord.getHvacHashMap().get(zone);
        HomeScreen.waitFor(() -> fan.getVentSetpointTemperatureQuantity() == 0x24E7);
        assertEquals(0x2540, fan.getVentEnvironmentTemperatureQuantity());

        // A set point above the range is held at 90 F (0x2620), and up goes no higher.
        bcm.queue(6 << 26 | 0x1FFE2 << 8 | 0x80, zone, 0x02, 0, 0x00, 0x27, 0x00, 0x27, 0xFF);
        HomeScreen.waitFor(() -> "90\u2109".equals(setPoint.getText().toString()));
        tap(screen.findViewById(R.id.set_up));
        assertEquals("90\u2109", setPoint.getText().toString());

        // Down held (89 F), then the touch cancelled (the pager took a swipe): no more steps.
        touch(screen.findViewById(R.id.set_down), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        Thread.sleep(1500);
        HomeScreen.idle();
        assertEquals("89\u2109", setPoint.getText().toString());

        // Schedule on shows the stored times; the zone's setting is kept when the screen stops.
        screen.findViewById(R.id.schedule_area).performClick();
        assertTrue(((ToggleButton) screen.findViewById(R.id.schedule_point)).isChecked());
        assertEquals("09:00 AM", ((TextView) screen.findViewById(R.id.start_time)).getText().toString());
        assertEquals("05:00 PM", ((TextView) screen.findViewById(R.id.stop_time)).getText().toString());
        controller.pause().stop();
        assertTrue(screen.getSharedPreferences("HvacPreference", Context.MODE_PRIVATE).getBoolean("schedule_on_1", false));
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void touch(View v, int... actions) {
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        HomeScreen.idle();
    }
}
