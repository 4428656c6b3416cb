package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.elsalia.ncspdc.fragment.settings.PasscodeJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The home page's water heater toggle opens the heater choice, sends the mode, shows the BCM's mode. */
@RunWith(RobolectricTestRunner.class)
public class WaterHeaterJobTest {

    @Test
    public void heaterChoiceSendsModeAndToggleShowsBcmMode() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        // The toggle's id is the heater's io address, 1 in the floor plan.
        ToggleButton heater = ((ViewGroup) home.findViewById(R.id.bottom_area2)).findViewById(1);
        assertEquals("Water\nHeater", heater.getText().toString());

        // Gas, chosen on the heater screen: water heater command 0x1FFF6 [io 1, 1], the first one since it opened.
        int from = bcm.sent().size();
        View choice = open(home, heater);
        choice.findViewById(R.id.gas).performClick();
        HomeScreen.idle();
        assertArrayEquals(new int[] {1, 1}, Arrays.copyOf(PasscodeJobTest.awaitAfter(bcm, from, 0x1FFF6), 2));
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

        // Off: byte 1 = 0, the first command since the screen showed electric; the toggle shows off.
        from = bcm.sent().size();
        choice = open(home, heater);
        choice.findViewById(R.id.off).performClick();
        HomeScreen.idle();
        assertArrayEquals(new int[] {1, 0}, Arrays.copyOf(PasscodeJobTest.awaitAfter(bcm, from, 0x1FFF6), 2));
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
