package com.elsalia.ncspdc.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the app's start the DC is a node on the CAN bus: it claims its address, names itself, reports DM_RV. */
@RunWith(RobolectricTestRunner.class)
public class CanLinkJobTest {

    /** The claim: the serial from the adapter name's last six hex digits (00A1B2), then the fixed fields. */
    private static final int[] CLAIM = {0xB2, 0xA1, 0x00, 36, 0, 0, 0, 0x80};

    @Test
    public void dcClaimsItsAddressAnswersRequestsAndGivesWayToALowerClaim() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Tablet.start();

        // At start, an address request for its own address 0x44 from the null address.
        assertEquals(0x18EA44FE, bcm.awaitSent(0x0EA44, 5000, 0, 0xEE, 0).id);

        // A request to all nodes for the claim is answered with the claim.
        bcm.queue(6 << 26 | 0xEA << 16 | 0xFF << 8 | 0xFE, 0, 0xEE, 0);
        BcmStandIn.Frame claim = bcm.awaitSent(0x0EE00, 5000);
        assertEquals(0x18EE0044, claim.id);
        assertArrayEquals(CLAIM, claim.data);

        // The product id, asked by the BCM, goes out as an announce and four packets.
        bcm.queue(6 << 26 | 0xEA << 16 | 0x44 << 8 | 0x80, 0xEB, 0xFE, 0);
        assertNotNull(bcm.awaitSent(0x0ECFF, 5000, 0x20, 22, 0, 4, 0, 0xEB, 0xFE, 0));
        StringBuilder id = new StringBuilder();
        for (int seq = 1; seq <= 4; seq++) {
            int[] packet = bcm.awaitSent(0x0EBFF, 5000, seq).data;
            for (int i = 1; i < 8 && packet[i] != 0; i++) {
                id.append((char) packet[i]);
            }
        }
        assertEquals("ASA*NCSPDC*RVS*201707*", id.toString());

        // DM_RV, unasked, about every 5 s.
        assertNotNull(bcm.awaitSent(0x1FECA, 8000, 5, 0x44, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F));

        // Another node claims 0x44 with a lower name: the DC gives way and asks for 0x90.
        bcm.queue(6 << 26 | 0xEE << 16 | 0x00 << 8 | 0x44, 1, 0, 0, 36, 0, 0, 0, 0x80);
        assertEquals(0x18EA90FE, bcm.awaitSent(0x0EA90, 5000, 0, 0xEE, 0).id);
        // Requests for the new address are answered from it.
        bcm.queue(6 << 26 | 0xEA << 16 | 0x90 << 8 | 0xFE, 0, 0xEE, 0);
        assertArrayEquals(CLAIM, awaitId(bcm, 0x18EE0090).data);
    }

    /** The first sent frame with this id, waiting up to 5 s. */
    private static BcmStandIn.Frame awaitId(BcmStandIn bcm, int id) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (BcmStandIn.Frame f : bcm.sent()) {
                if (f.id == id) {
                    return f;
                }
            }
        }
        throw new AssertionError("not sent: " + Integer.toHexString(id));
    }
}
