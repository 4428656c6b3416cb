package com.elsalia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The status frame the DC hands to phones and the cloud (7-byte header, then the payload). */
public class ReceiveDataTest {

    @Test
    public void frameRoundTripsThroughItsBytes() {
        byte[] frame = {0x00, 0x03, 0x00, (byte) 0x80, 0x00, 0x11, 0x02, 0x0A, (byte) 0xFF};
        ReceiveData r = new ReceiveData();
        r.fromBytes(frame);
        assertEquals(3, r.getType());
        assertEquals(0x80, r.getHostAddress());
        assertEquals(0x11, r.getIOAddress());
        assertEquals("0AFF", r.getData());
        assertArrayEquals(frame, r.getByte());
    }

    @Test
    public void headerAloneHasNoPayload() {
        ReceiveData r = new ReceiveData();
        r.fromBytes(new byte[] {0, 26, 0, 1, 0, 2, 0});
        assertNull(r.data);
        assertEquals("", r.getData());
        assertEquals(7, r.getByte().length);
    }
}
