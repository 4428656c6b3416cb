package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.view.SquareButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tank bar opens the Tank screen: levels from the BCM, tank heaters switched and shown. */
@RunWith(RobolectricTestRunner.class)
public class TankLevelJobTest {

    @Test
    public void tankScreenShowsLevelsAndSwitchesHeaters() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        home.findViewById(R.id.top_tank_area).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(TankActivity.class.getName(), started.getComponent().getClassName());
        TankActivity screen = Robolectric.buildActivity(TankActivity.class, started).setup().get();
        HomeScreen.idle();

        // The tank module's galley tank (io 3), level 3 of 4.
        ProgressBar galley = screen.findViewById(3);
        bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x86, 3, 3, 4, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        for (long end = System.currentTimeMillis() + 10000; galley.getProgress() != 75 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(75, galley.getProgress());

        // Heater buttons' ids are their io plus the 5 merged tanks. Fresh heater on: DC load 0x22.
        int on = screen.getResources().getInteger(R.integer.switch_on);
        SquareButton fresh = screen.findViewById(1 + 5);
        SquareButton waste = screen.findViewById(2 + 5);
        fresh.performClick();
        assertEquals(on, fresh.getSwitchType());
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 0x22, 0, 250, 0, 1));

        // The BCM reports the waste tank heater (0x23) on.
        bcm.queue(6 << 26 | 0x1FFBD << 8 | 0x80, 0x23, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        for (long end = System.currentTimeMillis() + 10000; waste.getSwitchType() != on && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(on, waste.getSwitchType());
    }
}
