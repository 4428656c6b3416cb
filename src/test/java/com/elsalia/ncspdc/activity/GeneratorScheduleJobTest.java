/*
 * Tests the generator schedule screen, reached through the home page and the generator screen. It
 * checks that leaving with both times at midnight asks for a change and stores nothing, that the
 * arrow buttons step the times across midnight, and that a confirmed save stores schedule 1 for
 * every day. It also checks that the confirm dialog does not survive a configuration change. Each
 * dialog is a fragment tagged ScheduleConfirm, looked up after the main looper is idled.
 */
package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.elsalia.ncspdc.dao.GeneratorScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The generator schedule screen, from the generator screen: edit the times, save on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GeneratorScheduleJobTest {

    @Test
    public void scheduleScreenEditsTimesAndSavesThemForEveryDay() throws Exception {
        Activity screen = open().get();

        // With nothing stored both times are midnight: leaving asks to change them, and confirming saves nothing.
        screen.findViewById(R.id.home_button).performClick();
        // Showing a DialogFragment commits a fragment transaction asynchronously, so the tag
        // lookup below would find nothing without this idle.
        HomeScreen.idle();
        DialogFragment refused = (DialogFragment) ((GeneratorScheduleActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("ScheduleConfirm");
        assertEquals(screen.getString(R.string.schedule_confirm_time),
                ((TextView) refused.getDialog().findViewById(R.id.description)).getText().toString());
        refused.getDialog().findViewById(R.id.button2).performClick();
        HomeScreen.idle();
        // The same confirm button keeps the screen open when the times are both midnight.
        assertFalse(screen.isFinishing());
        assertNull(new GeneratorScheduleDBHelper(screen).queryGeneratorScheduleByScheduleId(1));

        // Start one minute back, stop one on.
        tap(screen.findViewById(R.id.start_down));
        tap(screen.findViewById(R.id.stop_up));
        HomeScreen.idle();
        // From 00:00, one minute back wraps to 23:59 and one on gives 00:01, shown in 12-hour form
        // as 11:59 PM and 12:01 AM.
        assertEquals("11:59 PM", ((TextView) screen.findViewById(R.id.start_time)).getText().toString());
        assertEquals("12:01 AM", ((TextView) screen.findViewById(R.id.stop_time)).getText().toString());

        // Leaving by the home icon asks first; Save writes schedule 1 for all seven days.
        screen.findViewById(R.id.home_button).performClick();
        HomeScreen.idle();
        DialogFragment confirm = (DialogFragment) ((GeneratorScheduleActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("ScheduleConfirm");
        confirm.getDialog().findViewById(R.id.button2).performClick();
        HomeScreen.idle();
        assertTrue(screen.isFinishing());
        GeneratorSchedule saved = new GeneratorScheduleDBHelper(screen).queryGeneratorScheduleByScheduleId(1);
        assertNotNull(saved);
        // Stored hours are 24-hour values, so 11:59 PM is kept as 23 and 59.
        assertEquals(23, saved.getStartHour());
        assertEquals(59, saved.getStartMinute());
        assertEquals(0, saved.getStopHour());
        assertEquals(1, saved.getStopMinute());
        // Every entry of the day array must be set, whatever its length.
        for (boolean day : saved.getCheckDay()) {
            assertTrue(day);
        }
    }

    @Test
    public void aConfirmRecreatedWithItsScreenCloses() throws Exception {
        ActivityController<GeneratorScheduleActivity> screen = open();
        screen.get().findViewById(R.id.home_button).performClick();
        HomeScreen.idle();

        // A configuration change rebuilds the screen with a new schedule page: the dialog asked by the old one closes.
        screen.recreate();
        HomeScreen.idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("ScheduleConfirm"));
    }

    /** The schedule screen, opened from the generator screen. */
    private static ActivityController<GeneratorScheduleActivity> open() throws Exception {
        Activity home = HomeScreen.open().get();
        home.findViewById(android.R.id.content).findViewWithTag("ID_BCM_CATEGORY_GENERATOR").performClick();
        Activity generator = Robolectric.buildActivity(GeneratorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        generator.findViewById(R.id.schedule_button).performClick();
        Intent started = shadowOf(generator).getNextStartedActivity();
        assertEquals(GeneratorScheduleActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GeneratorScheduleActivity.class, started).setup();
    }

    /**
     * Delivers down then up at the centre with one timestamp, a short press through the view's
     * touch handling.
     */
    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
