package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home page's pump toggle shows the BCM's pump status and switches the pump. */
@RunWith(RobolectricTestRunner.class)
public class WaterPumpJobTest {

    @Test
    public void pumpToggleShowsBcmStatusAndSwitchesPump() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        // The toggle's id is the pump's io address, 0 in the floor plan.
        ToggleButton pump = ((ViewGroup) home.findViewById(R.id.bottom_area2)).findViewById(0);
        assertFalse(pump.isChecked());

        // The BCM reports the pump on.
        bcm.queue(6 << 26 | 0x1FFB3 << 8 | 0x80, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        for (long end = System.currentTimeMillis() + 10000; !pump.isChecked() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertTrue(pump.isChecked());

        // A touch switches it off: water pump command 0x1FFB2, byte 0 = 0.
        pump.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(pump.isChecked());
        assertNotNull(bcm.awaitSent(0x1FFB2, 5000, 0x00));
    }
}
