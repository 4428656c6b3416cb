package com.elsalia.ncspdc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.TriggerActivity;
import com.elsalia.ncspdc.view.SquareButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Triggers screen from the home page; a latch toggles, a momentary trigger runs while held. */
@RunWith(RobolectricTestRunner.class)
public class TriggersJobTest {

    private static final int LOAD_COMMAND = 0x1FFBC;

    @Test
    public void latchTogglesMomentaryRunsWhileHeldAndBcmStateShows() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity triggers = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_TRIGGER");
        assertTrue(triggers instanceof TriggerActivity);
        int on = triggers.getResources().getInteger(R.integer.switch_on);

        // Porch Fan (io 9, latch): a tap switches it on.
        SquareButton porch = triggers.findViewById(9);
        porch.performClick();
        assertNotNull(bcm.awaitSent(LOAD_COMMAND, 5000, 9, 0, 250, 0, 1, 0xFF));
        assertEquals(on, porch.getSwitchType());

        // Horn (io 10, momentary): on while held, off when let go.
        View horn = triggers.findViewById(10);
        SlidesJobTest.touch(triggers, horn, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(LOAD_COMMAND, 5000, 10, 0, 250, 0, 1, 0));
        SlidesJobTest.touch(triggers, horn, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(LOAD_COMMAND, 5000, 10, 0, 250, 0, 3, 0xFF));

        // The BCM reports Aux Power (io 11, latch) on.
        SquareButton aux = triggers.findViewById(11);
        bcm.queue(6 << 26 | 0x1FFBD << 8 | 0x80, 11, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        long end = System.currentTimeMillis() + 5000;
        while (aux.getSwitchType() != on && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(on, aux.getSwitchType());
    }
}
