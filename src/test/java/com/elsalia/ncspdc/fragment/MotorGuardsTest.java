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
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.model.Hitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guards the hold-to-move screens rest on: a low house battery stops a held motor and refuses new presses. */
@RunWith(RobolectricTestRunner.class)
public class MotorGuardsTest {

    private static final int LEVELING_COMMAND = 0x1FFEE;

    @Test
    public void lowHouseBatteryStopsTheHeldMotorAndRefusesPresses() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity hitch = SlidesJobTest.open(HomeScreen.open(), "ID_BCM_CATEGORY_HITCH");
        View push = hitch.findViewById(Hitch.generateButtonId(1, 0));

        SlidesJobTest.touch(hitch, push, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(LEVELING_COMMAND, 5000, 1, 4));

        // The house battery (io 1) drops to 10.0 V while the finger is still down: the motor stops.
        bcm.queue(6 << 26 | 0x1FFFD << 8 | 0x80, 1, 20, 200, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        long end = System.currentTimeMillis() + 5000;
        BcmStandIn.Frame stop = null;
        while (stop == null && System.currentTimeMillis() < end) {
            HomeScreen.idle();
            stop = bcm.awaitSent(LEVELING_COMMAND, 50, 1, 0);
        }
        assertNotNull(stop);
        assertTrue(AlarmAgent.getDialogHashMap().containsKey(hitch.getString(R.string.low_power_dialog) + 1));

        // A new press is refused with the motor notice, and nothing moves.
        int moves = count(bcm);
        SlidesJobTest.touch(hitch, push, MotionEvent.ACTION_DOWN);
        assertTrue(AlarmAgent.getDialogHashMap().containsKey(hitch.getString(R.string.motor_low_power)));
        Thread.sleep(700);
        assertEquals(moves, count(bcm));
    }

    private static int count(BcmStandIn bcm) {
        int n = 0;
        for (BcmStandIn.Frame f : bcm.sent()) {
            if (f.dgn() == LEVELING_COMMAND && f.data[1] == 4) {
                n++;
            }
        }
        return n;
    }
}
