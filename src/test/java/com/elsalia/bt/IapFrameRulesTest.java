package com.elsalia.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elsalia.host.Tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The iAP rules the iPhone link rests on: frames are checked, and only a passed authentication opens the link. */
@RunWith(RobolectricTestRunner.class)
public class IapFrameRulesTest {

    private static final byte[] PASSED = {(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC};

    @Test
    public void badFramesAreRefusedAndOnlyAPassedAuthenticationOpensTheLink() {
        Tablet.start();
        AppleService apple = new AppleService();

        // StartIDPS: LEN through CHK sum to 0.
        byte[] start = apple.StartIDPS();
        int sum = 0;
        for (int i = 2; i < start.length; i++) {
            sum += start[i];
        }
        assertEquals(0, sum & 0xFF);

        // An ACK of StartIDPS: good, then with a wrong checksum, a wrong start byte, a failed status.
        byte[] ack = frame(0x02, 0x00, 0x38);
        assertEquals(0x11, apple.ReadDataFromiDevice(ack)[4]);
        byte[] bad = ack.clone();
        bad[bad.length - 1]++;
        assertNull(apple.ReadDataFromiDevice(bad));
        bad = ack.clone();
        bad[0] = 0x54;
        assertNull(apple.ReadDataFromiDevice(bad));
        assertNull(apple.ReadDataFromiDevice(frame(0x02, 0x04, 0x38)));

        // The iPhone's verdict on the signature: only status 0 passes.
        assertArrayEquals(new byte[4], Arrays.copyOf(apple.ReadDataFromiDevice(frame(0x19, 0x01)), 4));
        assertArrayEquals(PASSED, Arrays.copyOf(apple.ReadDataFromiDevice(frame(0x19, 0x00)), 4));
    }

    /** 55, LEN, lingo 0, command, transaction 00 01, payload, checksum. */
    private static byte[] frame(int command, int... payload) {
        byte[] f = new byte[7 + payload.length];
        f[0] = 0x55;
        f[1] = (byte) (4 + payload.length);
        f[3] = (byte) command;
        f[5] = 1;
        for (int i = 0; i < payload.length; i++) {
            f[6 + i] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }
}
