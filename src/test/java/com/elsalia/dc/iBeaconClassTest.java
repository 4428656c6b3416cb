package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** TPMS sensors' beacons, as TPMSActivity reads them from a BLE scan record. */
public class iBeaconClassTest {

    /** Flags, then manufacturer data with a company id that is not Apple's, then the beacon. */
    private static byte[] record(int length) {
        byte[] r = new byte[length];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x0D, 0x00, 0x02, 0x15,
                (byte) 0xB5, 0x4A, (byte) 0xDC, 0x00, 0x67, (byte) 0xF9, 0x11, (byte) 0xD9,
                (byte) 0x96, 0x69, 0x08, 0x00, 0x20, 0x0C, (byte) 0x9A, 0x6A,
                0x12, 0x34, (byte) 0x80, 0x01, (byte) 0xC5};
        System.arraycopy(head, 0, r, 0, Math.min(length, head.length));
        return r;
    }

    @Test
    public void readsUuidAndUnsignedMajorMinor() {
        iBeaconClass.iBeacon b = iBeaconClass.fromScanData(null, -60, record(62));
        assertEquals("b54adc00-67f9-11d9-9669-0800200c9a6a", b.proximityUuid);
        assertEquals(0x1234, b.major);
        assertEquals(0x8001, b.minor);
    }

    @Test
    public void noBeaconWithoutPrefixOrWhenCutShort() {
        byte[] other = record(62);
        other[8] = 0x16;
        assertNull(iBeaconClass.fromScanData(null, -60, other));
        assertNull(iBeaconClass.fromScanData(null, -60, record(28)));
    }
}
