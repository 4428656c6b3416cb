package com.elsalia.ncspdc.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.activity.HitchActivity;
import com.elsalia.ncspdc.model.Hitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Hitch screen from the home page; Push and Pull move the hitch while held. */
@RunWith(RobolectricTestRunner.class)
public class HitchJobTest {

    private static final int LEVELING_COMMAND = 0x1FFEE;

    @Test
    public void pushAndPullMoveTheHitchWhileHeld() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity hitch = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_HITCH");
        assertTrue(hitch instanceof HitchActivity);

        // Push (io 1, tag 0) sends byte 1 = 4 while held, then 0.
        View push = hitch.findViewById(Hitch.generateButtonId(1, 0));
        SlidesJobTest.touch(hitch, push, MotionEvent.ACTION_DOWN);
        // The frame is awaited while the finger is still down, so the press alone must send the
        // move.
        assertNotNull(bcm.awaitSent(LEVELING_COMMAND, 5000, 1, 4));
        SlidesJobTest.touch(hitch, push, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(LEVELING_COMMAND, 5000, 1, 0));

        // Pull (tag 1) sends byte 1 = 1.
        View pull = hitch.findViewById(Hitch.generateButtonId(1, 1));
        SlidesJobTest.touch(hitch, pull, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(LEVELING_COMMAND, 5000, 1, 1));
        // Pull's release is sent but not awaited, so only its press byte is checked.
        SlidesJobTest.touch(hitch, pull, MotionEvent.ACTION_UP);
    }
}
