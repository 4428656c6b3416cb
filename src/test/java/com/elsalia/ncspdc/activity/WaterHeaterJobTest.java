package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** M4: the home page's water heater toggle opens the heater choice, sends the mode, shows the BCM's mode. */
@RunWith(RobolectricTestRunner.class)
public class WaterHeaterJobTest {

    @Test
    public void heaterChoiceSendsModeAndToggleShowsBcmMode() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        // The toggle's id is the heater's io address, 1 in the floor plan.
        ToggleButton heater = ((ViewGroup) home.findViewById(R.id.bottom_area2)).findViewById(1);
        assertEquals("Water\nHeater", heater.getText().toString());

        // Gas, chosen on the heater screen: water heater command 0x1FFF6 [io 1, 1].
        View choice = open(home, heater);
        choice.findViewById(R.id.gas).performClick();
        HomeScreen.idle();
        assertNotNull(bcm.awaitSent(0x1FFF6, 5000, 1, 1));
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("HeaterFragment").isVisible());
        assertTrue(heater.isChecked());
        assertEquals("Water\nHeater" + home.getString(R.string.water_heater_g), heater.getText().toString());

        // The BCM reports electric.
        bcm.queue(6 << 26 | 0x1FFF7 << 8 | 0x80, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00);
        String electric = "Water\nHeater" + home.getString(R.string.water_heater_e);
        for (long end = System.currentTimeMillis() + 10000;
                !electric.equals(heater.getText().toString()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(electric, heater.getText().toString());

        // Off: byte 1 = 0, and the toggle shows off.
        choice = open(home, heater);
        int before = bcm.sent().size();
        choice.findViewById(R.id.off).performClick();
        HomeScreen.idle();
        Thread.sleep(500);
        List<BcmStandIn.Frame> sent = bcm.sent();
        BcmStandIn.Frame last = null;
        for (BcmStandIn.Frame f : sent.subList(before, sent.size())) {
            if (f.dgn() == 0x1FFF6) {
                last = f;
            }
        }
        assertNotNull(last);
        assertArrayEquals(new int[] {1, 0}, Arrays.copyOf(last.data, 2));
        assertFalse(heater.isChecked());
    }

    /** Touches the toggle and returns the heater screen it shows. */
    private static View open(HomePageActivity home, ToggleButton heater) {
        heater.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        HomeScreen.idle();
        Fragment choice = home.getSupportFragmentManager().findFragmentByTag("HeaterFragment");
        assertTrue(choice.isVisible());
        return choice.getView();
    }
}
