/*
 * Drives the schedule screen the way a user reaches it: home tile, zone screen, schedule button,
 * then the activity built from the intent that button started. A first instance is left untouched
 * and must finish without writing, so the lookup of schedule 1 stays null. A second instance from
 * the same intent is then edited with arrow touches and a mode click. Leaving it through the
 * confirm dialog must store every edited field. Both instances share one Robolectric database, so
 * the null check holds only because it runs before the save.
 */
package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.model.HvacSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A zone's HVAC schedule, from the zone screen: edit times and temperatures, save on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class HvacScheduleJobTest {

    @Test
    public void scheduleScreenEditsTimesAndTemperaturesAndSavesThemForEveryDay() throws Exception {
        Activity home = HomeScreen.open().get();
        // The HVAC tile is found by its tag, and clicking it only records a started intent; the
        // zone activity is built from that intent on the next line.
        home.findViewById(android.R.id.content).findViewWithTag("ID_HVAC_CATEGORY_HVAC").performClick();
        Activity zone = Robolectric.buildActivity(HvacZoneActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        zone.findViewById(R.id.schedule_button).performClick();
        Intent started = shadowOf(zone).getNextStartedActivity();
        assertEquals(HvacScheduleActivity.class.getName(), started.getComponent().getClassName());
        // Leaving with nothing changed asks nothing and saves nothing.
        HvacScheduleActivity unchanged = Robolectric.buildActivity(HvacScheduleActivity.class, started).setup().get();
        unchanged.findViewById(R.id.home_button).performClick();
        // Runs the main looper so the work the click posted is done before finishing and the
        // database are checked.
        HomeScreen.idle();
        assertTrue(unchanged.isFinishing());
        assertNull(new HvacScheduleDBHelper(unchanged).queryHvacScheduleByScheduleId(1));

        // Built from the same intent, so it opens on zone 1's schedule, still empty because the
        // first instance saved nothing.
        HvacScheduleActivity screen = Robolectric.buildActivity(HvacScheduleActivity.class, started).setup().get();
        assertEquals(screen.getString(R.string.hvac_schedule_title) + " 1",
                ((TextView) screen.findViewById(R.id.title_area)).getText().toString());

        // Nothing stored: 78 F both, midnight both. A down to 77, B switched on and up to 79,
        // start one minute on, stop one minute back.
        tap(screen.findViewById(R.id.temperature_a_down));
        screen.findViewById(R.id.btn_mode_b).performClick();
        tap(screen.findViewById(R.id.temperature_b_up));
        // Start and stop both begin at midnight: one step up gives 00:01, and one step down from
        // 00:00 wraps back to 23:59, shown as 11:59 PM.
        tap(screen.findViewById(R.id.start_up));
        tap(screen.findViewById(R.id.stop_down));
        assertEquals("77\u2109", ((TextView) screen.findViewById(R.id.temperature_a)).getText().toString());
        assertEquals("79\u2109", ((TextView) screen.findViewById(R.id.temperature_b)).getText().toString());
        assertEquals("12:01 AM", ((TextView) screen.findViewById(R.id.start_time)).getText().toString());
        assertEquals("11:59 PM", ((TextView) screen.findViewById(R.id.stop_time)).getText().toString());

        // Leaving by the home icon asks first; Save writes zone 1's schedule for all seven days.
        screen.findViewById(R.id.home_button).performClick();
        HomeScreen.idle();
        // The dialog is looked up by its fragment tag only after idling, since a DialogFragment is
        // added through a fragment transaction that runs later; its button2 is taken as the Save
        // choice.
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ScheduleConfirm");
        confirm.getDialog().findViewById(R.id.button2).performClick();
        HomeScreen.idle();
        assertTrue(screen.isFinishing());
        // A new helper on the finished activity reads what Save wrote; the hour and minute fields
        // carry the 00:01 and 23:59 traced above.
        HvacSchedule saved = new HvacScheduleDBHelper(screen).queryHvacScheduleByScheduleId(1);
        assertNotNull(saved);
        assertEquals(77, saved.getTemperatureModeA());
        assertEquals(79, saved.getTemperatureModeB());
        assertTrue(saved.isModeB());
        assertEquals(0, saved.getStartHour());
        assertEquals(1, saved.getStartMinute());
        assertEquals(23, saved.getStopHour());
        assertEquals(59, saved.getStopMinute());
        for (boolean day : saved.getCheckDay()) {
            assertTrue(day);
        }
    }

    /**
     * Sends a down and then an up at the view's centre with the same timestamp, so the press goes
     * through the view's touch handling, which performClick would skip. Each event is recycled
     * after dispatch, and idling afterwards lets posted updates reach the text views.
     */
    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        HomeScreen.idle();
    }
}
