package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** BCM statuses reach the phones once per change, not DM_RV, and are kept for a phone that asks for them all. */
@RunWith(RobolectricTestRunner.class)
public class StatusIntakeJobTest {

    private static final int TANK = 6 << 26 | 0x1FFB7 << 8 | 0x80;

    @Test
    public void statusesReachPhonesOncePerChangeAndAreCached() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();
        PhoneAppJobTest.Phone phone = PhoneAppJobTest.Phone.connect(home);

        // Tank 1 at 1 of 2 reaches the phone; the same again and a DM_RV don't; tank 2 does.
        bcm.queue(TANK, 1, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(1, phone.awaitType(5)[5]);
        bcm.queue(TANK, 1, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        bcm.queue(6 << 26 | 0x1FECA << 8 | 0x80, 5, 0x80, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F);
        bcm.queue(TANK, 2, 2, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(2, phone.awaitType(5)[5]);

        // Asked for the current state (0x40), the DC gives every status it keeps: count, then length and frame each.
        phone.send(new byte[] {0x10, 0, 0, 0, 0, 0, 0x40});
        byte[] state = phone.await(0x1000, 0x40);
        List<String> tanks = new ArrayList<>();
        int count = state[7] & 0xFF | (state[8] & 0xFF) << 8;
        for (int i = 0, at = 9; i < count; i++, at += 2 + (state[at] & 0xFF)) {
            if (state[at + 3] == 5) {
                tanks.add("io " + state[at + 7] + " level " + state[at + 9]);
            }
        }
        assertTrue(tanks.toString(), tanks.contains("io 1 level 1"));
        assertTrue(tanks.toString(), tanks.contains("io 2 level 2"));
    }
}
