/*
 * Drives the generator screen the way a user reaches it: the home page from HomeScreen.open, then
 * the generator tile, with one schedule saved to the database first. Presses are raw touch events,
 * and the test advances the main looper clock so the screen's 100 ms hold delay can fire. Each
 * command is checked by its frame on the BcmStandIn. Each status is queued back to the screen and
 * polled for on the views. The order matters: the stop step needs the running status from the
 * start step, and the prime-release check counts only frames sent after the press.
 */
package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.dao.GeneratorScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.GeneratorStatus;
import com.elsalia.ncspdc.view.CircleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The generator screen, from its home button: start, prime, auto, fuel, hours, schedule on/off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GeneratorJobTest {

    /**
     * DGN of the on/off/prime command; awaitSent matches frames by DGN and data prefix, with 1 for
     * on, 0 for off and 2 for prime.
     */
    private static final int GENERATOR_COMMAND = 0x1FFDA;
    private static final int BCM_GENERATOR_COMMAND = 0x1FE96;
    /**
     * Full 29-bit CAN id with priority 6 in bits 26 to 28, the DGN shifted left 8, and 0x80 in the
     * low byte, so 0x18000000 | 0x01FFDC00 | 0x80 = 0x19FFDC80.
     */
    private static final int GENERATOR_STATUS = 6 << 26 | 0x1FFDC << 8 | 0x80;

    @Test
    public void generatorScreenStartsPrimesSwitchesAutoAndShowsFuelHoursAndSchedule() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        // A stored schedule (06:30 to 08:15) for the schedule switch.
        GeneratorSchedule stored = new GeneratorSchedule();
        stored.setStartHour(6);
        stored.setStartMinute(30);
        stored.setStopHour(8);
        stored.setStopMinute(15);
        stored.setCategory(1);
        stored.setScheduleId(1);
        // Saved before the screen opens so the schedule switch later has times to show; schedule
        // id 1 matches what the schedule screen reads and writes.
        new GeneratorScheduleDBHelper(home).saveSchedule(stored);

        // The tile is found by its category tag anywhere under the content view.
        home.findViewById(android.R.id.content).findViewWithTag("ID_BCM_CATEGORY_GENERATOR").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GeneratorActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GeneratorActivity> controller = Robolectric.buildActivity(GeneratorActivity.class, started).setup();
        GeneratorActivity screen = controller.get();
        // The controls are looked up by ids derived from the io address and a slot: 0 prime, 1
        // start/stop, 2 auto, 3 fuel bar, 4 hour meter.
        int io = 1;
        CircleButton prime = screen.findViewById(GeneratorStatus.generateViewId(io, 0));
        CircleButton state = screen.findViewById(GeneratorStatus.generateViewId(io, 1));
        CircleButton mode = screen.findViewById(GeneratorStatus.generateViewId(io, 2));
        int red = ContextCompat.getColor(screen, R.color.colorRed);
        int green = ContextCompat.getColor(screen, R.color.colorGreen);

        // A tap shorter than the 100 ms hold sends nothing.
        touch(state, MotionEvent.ACTION_DOWN);
        touch(state, MotionEvent.ACTION_UP);
        // Down and up arrive before the clock moves, so any delayed hold action is already
        // cancelled; the 150 ms idle then proves nothing fires late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(bcm.awaitSent(GENERATOR_COMMAND, 1000));

        // Start: held past 100 ms sends on; the BCM reports running and the button offers stop.
        touch(state, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotNull(bcm.awaitSent(GENERATOR_COMMAND, 5000, 1));
        bcm.queue(GENERATOR_STATUS, 3, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        // A stroke of red means the button now offers stop; it changes only once status byte 3
        // from the BCM is handled.
        HomeScreen.waitFor(() -> state.getStrokeColor() == red);
        touch(state, MotionEvent.ACTION_UP);
        assertEquals(red, state.getStrokeColor());

        // Stop: held while running sends off; the BCM reports stopped and the button offers start.
        touch(state, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotNull(bcm.awaitSent(GENERATOR_COMMAND, 5000, 0));
        touch(state, MotionEvent.ACTION_UP);
        bcm.queue(GENERATOR_STATUS, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        HomeScreen.waitFor(() -> state.getStrokeColor() == green);

        // Prime: held sends prime (2), released sends off (0).
        touch(prime, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotNull(bcm.awaitSent(GENERATOR_COMMAND, 5000, 2));
        // Snapshot of the sent log, so the wait below sees only frames sent after the release and
        // not the off command already sent by the stop step.
        int sent = bcm.sent().size();
        touch(prime, MotionEvent.ACTION_UP);
        HomeScreen.waitFor(() -> bcm.sent().subList(sent, bcm.sent().size()).stream()
                .anyMatch(f -> f.dgn() == GENERATOR_COMMAND && f.data[0] == 0));

        // Prime held, then the touch cancelled (the window took it): off (0) goes out as on release.
        int before = bcm.sent().size();
        touch(prime, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        HomeScreen.waitFor(() -> bcm.sent().subList(before, bcm.sent().size()).stream()
                .anyMatch(f -> f.dgn() == GENERATOR_COMMAND && f.data[0] == 2));
        int primed = bcm.sent().size();
        // A cancel must end the prime just like a release; otherwise the generator would be left
        // priming.
        touch(prime, MotionEvent.ACTION_CANCEL);
        HomeScreen.waitFor(() -> bcm.sent().subList(primed, bcm.sent().size()).stream()
                .anyMatch(f -> f.dgn() == GENERATOR_COMMAND && f.data[0] == 0));

        // Auto: a tap asks the BCM for auto mode and explains it.
        mode.performClick();
        BcmStandIn.Frame auto = bcm.awaitSent(BCM_GENERATOR_COMMAND, 5000);
        assertNotNull(auto);
        assertEquals(1, auto.data[1]);

        // Fuel from tank 21 (3 of 4) and the hour meter (123.4 h) from the BCM.
        bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x80, 21, 3, 4, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        // Tank 21 at level 3 of 4 gives 75 percent, and the meter is expected to show zero-padded
        // to five digits before the point.
        bcm.queue(6 << 26 | 0x1FE97 << 8 | 0x80, 0, 0, 1, 0, 4, 123, 0, 0);
        ProgressBar fuel = screen.findViewById(GeneratorStatus.generateViewId(io, 3));
        TextView hours = screen.findViewById(GeneratorStatus.generateViewId(io, 4));
        HomeScreen.waitFor(() -> fuel.getProgress() == 75 && "00123.4".equals(hours.getText().toString()));

        // Schedule on: the stored times show, and the setting is kept when the screen stops.
        screen.findViewById(R.id.schedule_area).performClick();
        assertTrue(((ToggleButton) screen.findViewById(R.id.schedule_point)).isChecked());
        assertEquals("06:30 AM", ((TextView) screen.findViewById(R.id.start_time)).getText().toString());
        assertEquals("08:15 AM", ((TextView) screen.findViewById(R.id.end_time)).getText().toString());
        controller.pause().stop();
        // The default false makes the check fail unless pausing and stopping the screen actually
        // wrote the flag.
        assertTrue(screen.getSharedPreferences("GeneratorPreference", Context.MODE_PRIVATE).getBoolean("schedule_on", false));
    }

    /**
     * Sends one event at the view's centre through dispatchTouchEvent, so the view's own touch
     * handling runs, not performClick; the event is recycled after use.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
