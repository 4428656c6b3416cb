package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Phone link rules: a phone's own motor echo goes to the other phones only; an unverified channel 0 is dropped. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkRulesTest {

    @Test
    public void echoSkipsTheSenderAndAnUnverifiedPhoneIsDropped() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();
        PhoneAppJobTest.Phone sender = PhoneAppJobTest.Phone.connect(home);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BTClientManager bt = DCCenter.getInstance().getClientControl().getmBT();
        PhoneAppJobTest.Phone other = new PhoneAppJobTest.Phone(bt.getAndroidDevice(2), adapter, "00:11:22:33:44:02");

        // The sender moves slide 1 out; the BCM reports it moving: the other phone is told, the sender is not.
        sender.send(new byte[] {0, 4, 0, (byte) 0x80, 0, 1, 4});
        bcm.queue(6 << 26 | 0x1FFE8 << 8 | 0x80, 1, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(1, other.awaitType(4)[5]);
        bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x80, 1, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(5, sender.awaitEither(4, 5)[1]);

        // A phone on channel 0 that does not verify itself within a second is dropped.
        AndroidDevice first = bt.getAndroidDevice(0);
        BluetoothServerSocket server = (BluetoothServerSocket) PhoneAppJobTest.field(
                PhoneAppJobTest.field(first, "mAccept"), "mmServerSocket");
        shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:00"));
        for (long end = System.currentTimeMillis() + 5000; !first.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(first.isConnected());
        for (long end = System.currentTimeMillis() + 5000; first.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertFalse(first.isConnected());

        // A phone on channel 0 that sends a command without verifying itself is dropped; the command goes nowhere.
        Object accept = PhoneAppJobTest.field(first, "mAccept");
        for (long end = System.currentTimeMillis() + 5000; (accept == null
                || PhoneAppJobTest.field(accept, "mmServerSocket") == server) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            accept = PhoneAppJobTest.field(first, "mAccept");
        }
        BluetoothSocket unverified = shadowOf((BluetoothServerSocket) PhoneAppJobTest.field(accept, "mmServerSocket"))
                .deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:00"));
        PhoneAppJobTest.Phone.send(shadowOf(unverified).getInputStreamFeeder(), new byte[] {0, 9, 0, (byte) 0x80, 0, 1, 1});
        assertNull(bcm.awaitSent(0x1FFB2, 1000, 1));
        assertFalse(first.isConnected());
        assertNotSame(accept, PhoneAppJobTest.field(first, "mAccept"));
    }
}
