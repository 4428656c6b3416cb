package com.elsalia.ncspdc.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.activity.JackActivity;
import com.elsalia.ncspdc.model.Jack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Jacks screen from the home page; the front jacks on the leveling command, the rear on the slide command. */
@RunWith(RobolectricTestRunner.class)
public class JacksJobTest {

    @Test
    public void jacksMoveWhileHeld() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity jacks = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_JACK");
        assertTrue(jacks instanceof JackActivity);

        // Front Jacks (group 74): push holds the leveling command with byte 1 = 4, release stops.
        View push = jacks.findViewById(Jack.generateButtonId(74, 0));
        SlidesJobTest.touch(jacks, push, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(0x1FFEE, 5000, 74, 4));
        SlidesJobTest.touch(jacks, push, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(0x1FFEE, 5000, 74, 0));

        // Rear Jacks (group 10): pull holds the slide command with byte 2 = 2 (in), release stops.
        View pull = jacks.findViewById(Jack.generateButtonId(10, 1));
        SlidesJobTest.touch(jacks, pull, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(0x1FFE7, 5000, 10, 0, 2));
        SlidesJobTest.touch(jacks, pull, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(0x1FFE7, 5000, 10, 0, 0));
    }
}
