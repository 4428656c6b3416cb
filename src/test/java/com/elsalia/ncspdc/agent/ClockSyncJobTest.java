package com.elsalia.ncspdc.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;

/** The tablet takes its clock from the BCM's, and gives the BCM its own when the user sets it. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncJobTest {

    @Test
    public void clockComesFromTheBcmAndGoesBackWhenSet() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();

        // The DC asks all nodes for DATE_TIME_STATUS; the BCM answers 2026-03-15 (Sunday) 10:20:30.
        assertNotNull(bcm.awaitSent(0x0EAFF, 10000, 0xFF, 0xFF, 0x01));
        bcm.queue(6 << 26 | 0x1FFFF << 8 | 0x80, 26, 3, 15, 1, 10, 20, 30, 0);
        Calendar bcmTime = Calendar.getInstance();
        bcmTime.set(2026, Calendar.MARCH, 15, 10, 20, 30);
        for (long end = System.currentTimeMillis() + 5000;
                Math.abs(ShadowSystem.currentTimeMillis() - bcmTime.getTimeInMillis()) > 1000
                        && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(bcmTime.getTimeInMillis() / 1000, ShadowSystem.currentTimeMillis() / 1000);

        // The user sets the tablet's time: the BCM is set to it (year - 2000, month, day, day of week, hour, minute, 0, 0).
        home.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        HomeScreen.idle();
        Calendar now = Calendar.getInstance();
        BcmStandIn.Frame set = bcm.awaitSent(0x1FFFE, 5000, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_WEEK), now.get(Calendar.HOUR_OF_DAY));
        assertNotNull(set);
        assertEquals(now.get(Calendar.MINUTE), set.data[5], 1);
        assertEquals(0, set.data[6]);
    }
}
