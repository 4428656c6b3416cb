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
import com.elsalia.ncspdc.activity.LightActivity;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.view.SquareButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Lights screen from the home page switches lights, dims the dimmer and shows the BCM's states. */
@RunWith(RobolectricTestRunner.class)
public class LightsJobTest {

    private static final int LOAD_COMMAND = 0x1FFBC;
    private static final int DIMMER_COMMAND = 0x1FEDB;

    @Test
    public void switchesLightsDimsTheDimmerAndShowsTheBcmState() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity lights = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_LIGHT_GROUP");
        assertTrue(lights instanceof LightActivity);
        int on = lights.getResources().getInteger(R.integer.switch_on);

        // Living Room (io 1) is off: a tap switches it on.
        SquareButton living = lights.findViewById(1);
        living.performClick();
        assertNotNull(bcm.awaitSent(LOAD_COMMAND, 5000, 1, 0, 250, 0, 1, 0xFF));
        assertEquals(on, living.getSwitchType());

        // The BCM reports Kitchen (io 2) on at level 200.
        SquareButton kitchen = lights.findViewById(2);
        bcm.queue(6 << 26 | 0x1FFBD << 8 | 0x80, 2, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        long end = System.currentTimeMillis() + 5000;
        while (kitchen.getSwitchType() != on && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(on, kitchen.getSwitchType());

        // The Ceiling Dimmer (io 18) comes on at its stored level 50, sent doubled; Up adds 10.
        lights.findViewById(18).performClick();
        assertNotNull(bcm.awaitSent(DIMMER_COMMAND, 5000, 18, 0xFF, 100));
        View up = lights.findViewById(Light.generateButtonId(18, Light.BUTTON_UP));
        assertEquals(View.VISIBLE, up.getVisibility());
        SlidesJobTest.touch(lights, up, MotionEvent.ACTION_DOWN);
        SlidesJobTest.touch(lights, up, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(DIMMER_COMMAND, 5000, 18, 0xFF, 120));
        HomeScreen.idle();
        assertEquals("60", ((SquareButton) lights.findViewById(Light.generateButtonId(18, Light.BUTTON_LABEL))).getIconName());

        // A DC_DIMMER_STATUS_1 puts the dimmer at 200 (100 %); Kitchen's off, queued after it, shows too.
        bcm.queue(6 << 26 | 0x1FFBB << 8 | 0x80, 18, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        bcm.queue(6 << 26 | 0x1FFBD << 8 | 0x80, 2, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        HomeScreen.waitFor(() -> kitchen.getSwitchType() != on);
        assertEquals("100", ((SquareButton) lights.findViewById(Light.generateButtonId(18, Light.BUTTON_LABEL))).getIconName());
    }
}
