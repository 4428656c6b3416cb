package com.elsalia.background;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elsalia.dc.PhoneAppJobTest;
import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In automatic mode the DC itself drives zone 1's thermostat from the ambient temperature. */
@RunWith(RobolectricTestRunner.class)
public class HvacAutoJobTest {

    /** Thermostat command DGN; data: zone, mode (1 cool, 3 auto), fan, heat and cool set points. */
    private static final int THERMOSTAT = 0x1FEF9;

    @Test
    public void autoModeCoolsAWarmZoneAndNeverSendsAutoItself() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();
        PhoneAppJobTest.Phone phone = PhoneAppJobTest.Phone.connect(home);

        // Zone 1 reads 80 F (9589 in 1/32 K).
        bcm.queue(6 << 26 | 0x1FF9C << 8 | 0x85, 1, 0x75, 0x25, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        Thread.sleep(500);

        // The phone sets zone 1 to auto: heat 68 F (9376), cool 72 F (9447), fan auto.
        phone.send(new byte[] {0, 0x11, 0, (byte) 0x85, 0, 1, 0x0D, (byte) 0xA0, 0x24, (byte) 0xE7, 0x24, 4});

        // The DC cools, with the user's set points.
        assertNotNull(bcm.awaitSent(THERMOSTAT, 5000, 1, 1, 100, 0xA0, 0x24, 0xE7, 0x24));
        assertNull(bcm.awaitSent(THERMOSTAT, 0, 1, 3));
    }
}
