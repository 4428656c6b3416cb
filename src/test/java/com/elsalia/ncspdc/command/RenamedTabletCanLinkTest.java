package com.elsalia.ncspdc.command;

import static org.junit.Assert.assertArrayEquals;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user renamed the tablet, so its adapter name no longer ends in six hex digits: the app still starts. */
@RunWith(RobolectricTestRunner.class)
public class RenamedTabletCanLinkTest {

    @Test
    public void dcClaimsItsAddressWithSerialZero() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Tablet.start("My RV");

        bcm.queue(6 << 26 | 0xEA << 16 | 0xFF << 8 | 0xFE, 0, 0xEE, 0);
        assertArrayEquals(new int[] {0, 0, 0, 36, 0, 0, 0, 0x80}, bcm.awaitSent(0x0EE00, 5000).data);
    }
}
