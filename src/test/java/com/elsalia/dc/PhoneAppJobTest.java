package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** An Android phone app on an RFCOMM channel sends commands to the BCM and gets the statuses back. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppJobTest {

    @Test
    public void phoneCommandReachesTheBcmAndItsStatusReachesThePhone() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();
        Phone phone = Phone.connect(home);

        // Water pump on (type 9, io 1, operate 1), as the app sends it.
        phone.send(new byte[] {0, 9, 0, (byte) 0x80, 0, 1, 1});
        assertNotNull(bcm.awaitSent(0x1FFB2, 5000, 1));

        // The BCM reports the pump on; the phone gets the status (type 9, on = 1).
        bcm.queue(6 << 26 | 0x1FFB3 << 8 | 0x80, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        byte[] status = phone.awaitType(9);
        assertEquals(1, status[7]);

        // The phone closes its link: the DC drops the connection and listens on its channel again.
        AndroidDevice device = DCCenter.getInstance().getClientControl().getmBT().getAndroidDevice(1);
        phone.out.close();
        for (long end = System.currentTimeMillis() + 5000; device.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertFalse(device.isConnected());

        // A phone on channel 0 verifies itself (the DC answers its 8-byte connection state), then turns the fresh
        // tank heater (1) off in the extended protocol: DC load 0x22 gets the off code 3.
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) field(field(DCCenter.getInstance().getClientControl()
                .getmBT().getAndroidDevice(0), "mAccept"), "mmServerSocket")).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:00"));
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Phone.send(out, new byte[] {(byte) 0xAA, (byte) 0xFF, 1, 0, 2, 0, 5, 0x69, 0x41, 0x4F, 0x49, 0x49});
        assertTrue(shadowOf(socket).getOutputStreamSink().available() >= 8);
        Phone.send(out, new byte[] {(byte) 0xAA, (byte) 0xFF, 1, 3, 2, 0, 2, 1, 0});
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 0x22, 0, 250, 0, 3));
    }

    /** A phone connected to one of the DC's listening channels. */
    public static class Phone {
        final DataInputStream in;
        final OutputStream out;

        /** The user turns Bluetooth on (the DC starts listening), then a phone connects on channel 1 (client 11). */
        public static Phone connect(Activity home) throws Exception {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            HomeScreen.idle();
            BTClientManager bt = DCCenter.getInstance().getClientControl().getmBT();
            return new Phone(bt.getAndroidDevice(1), adapter, "00:11:22:33:44:01");
        }

        Phone(AndroidDevice device, BluetoothAdapter adapter, String mac) throws Exception {
            BluetoothServerSocket server = (BluetoothServerSocket) field(field(device, "mAccept"), "mmServerSocket");
            BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice(mac));
            in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            out = shadowOf(socket).getInputStreamFeeder();
            byte[] hello = new byte[9];
            in.readFully(hello);
            assertArrayEquals("Connected".getBytes(), hello);
            Object connection = field(device, "mConnect");
            for (long end = System.currentTimeMillis() + 5000;
                    field(connection, "maryWrite") == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
        }

        /** Sends a command; the DC takes one every 300 ms of the tablet's clock, so that clock runs on a while. */
        public void send(byte[] command) throws Exception {
            send(out, command);
        }

        /** As send(command), on a phone's raw stream. */
        static void send(OutputStream out, byte[] command) throws Exception {
            out.write(command);
            out.flush();
            for (int i = 0; i < 8; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }

        /** The next frame of this type the DC sends (a 2-byte length, then the frame). */
        public byte[] awaitType(int type) throws Exception {
            return await(type, -1);
        }

        /** The next frame of either type. */
        public byte[] awaitEither(int type, int other) throws Exception {
            for (byte[] b; ; ) {
                b = awaitType(-1);
                int t = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
                if (t == type || t == other) {
                    return b;
                }
            }
        }

        /** The next frame of this type (-1: any) whose result byte is result (-1: any). */
        public byte[] await(int type, int result) throws Exception {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                if (in.available() < 2) {
                    Thread.sleep(10);
                    continue;
                }
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                if ((type < 0 || ((b[0] & 0xFF) << 8 | (b[1] & 0xFF)) == type) && (result < 0 || (b[6] & 0xFF) == result)) {
                    return b;
                }
            }
            throw new AssertionError("no frame of type " + type + " result " + result);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
