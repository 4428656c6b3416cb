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
import com.elsalia.ncspdc.activity.AwningActivity;
import com.elsalia.ncspdc.model.Awning;
import com.elsalia.ncspdc.view.SquareButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Awnings screen from the home page; the awning light's latch and holding an awning out. */
@RunWith(RobolectricTestRunner.class)
public class AwningsJobTest {

    private static final int AWNING_COMMAND = 0x1FEF2;

    @Test
    public void awningLightFollowsTheBcmAndAwningMovesWhileHeld() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity awnings = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_AWNING");
        assertTrue(awnings instanceof AwningActivity);

        // The BCM reports the awning light (light group io 8) on; its latch shows it, and a tap
        // switches it off.
        SquareButton light = awnings.findViewById(8);
        int on = awnings.getResources().getInteger(R.integer.switch_on);
        bcm.queue(6 << 26 | 0x1FFBD << 8 | 0x80, 8, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        long end = System.currentTimeMillis() + 5000;
        while (light.getSwitchType() != on && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(on, light.getSwitchType());
        light.performClick();
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 8, 0, 250, 0, 3, 0xFF));

        // Door Awning (io 3): Out held sends [io, _, 1] until let go, then [io, _, 0].
        View out = awnings.findViewById(Awning.generateButtonId(3, 0));
        SlidesJobTest.touch(awnings, out, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(AWNING_COMMAND, 5000, 3, 0, 1));
        SlidesJobTest.touch(awnings, out, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(AWNING_COMMAND, 5000, 3, 0, 0));
    }
}
