package com.elsalia.dc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsalia.common.ReceiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state cache decides which BCM statuses go on: only changes, and house-battery changes of 0.2 V or more. */
@RunWith(RobolectricTestRunner.class)
public class StatusCacheRulesTest {

    @Test
    public void onlyChangesPassAndTheHouseBatteryIgnoresJitter() {
        RVCanReceive cache = RVCanReceive.getInstance();

        assertTrue(cache.recive(status(5, 1, 1)));
        assertFalse(cache.recive(status(5, 1, 1)));
        assertTrue(cache.recive(status(5, 1, 2)));
        assertTrue(cache.recive(status(5, 2, 2)));

        // io 2 in 0.05 V steps: 12.00 V, then 12.15 V (dropped), then 12.25 V.
        assertTrue(cache.recive(status(6, 2, 240, 0)));
        assertFalse(cache.recive(status(6, 2, 243, 0)));
        assertTrue(cache.recive(status(6, 2, 245, 0)));
        // Other voltages pass on any change.
        assertTrue(cache.recive(status(6, 1, 240, 0)));
        assertTrue(cache.recive(status(6, 1, 241, 0)));
    }

    private static ReceiveData status(int type, int io, int... data) {
        ReceiveData r = new ReceiveData();
        r.type = (short) type;
        r.hostAddress = 0x80;
        r.ioAddress = (short) io;
        r.data = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            r.data[i] = (byte) data[i];
        }
        return r;
    }
}
