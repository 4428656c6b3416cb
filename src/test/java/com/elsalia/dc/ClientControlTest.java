package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.elsalia.common.ReceiveData;
import com.elsalia.host.Tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.lang.reflect.Field;

/** Statuses reach the phone apps by client id: one client, or all but the one a command came from. */
@RunWith(RobolectricTestRunner.class)
public class ClientControlTest {

    @Test
    public void writeGoesToTheNamedClientAndWriteWithOutSkipsIt() throws Exception {
        Tablet.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SystemLog.init(act);
        ClientControl client = new ClientControl();
        client.init(act);
        client.start();

        // Phones on Android channels 1 and 2, client ids 11 and 12.
        DataInputStream phone11 = connect(client.getmBT().getAndroidDevice(1), adapter, "00:11:22:33:44:01");
        DataInputStream phone12 = connect(client.getmBT().getAndroidDevice(2), adapter, "00:11:22:33:44:02");

        ReceiveData toOne = status(1);
        ReceiveData toOthers = status(2);
        ReceiveData toOneAgain = status(3);
        client.write(toOne, 11);
        client.writeWithOut(toOthers, 11);
        client.write(toOneAgain, 11);

        assertArrayEquals(toOne.getByte(), frame(phone11));
        assertArrayEquals(toOneAgain.getByte(), frame(phone11));
        assertArrayEquals(toOthers.getByte(), frame(phone12));
    }

    private static ReceiveData status(int result) {
        ReceiveData r = new ReceiveData();
        r.type = 3;
        r.ioAddress = 5;
        r.result = (byte) result;
        return r;
    }

    /** Plays a phone connecting to the channel's listening socket; returns what the phone receives. */
    private static DataInputStream connect(AndroidDevice device, BluetoothAdapter adapter, String mac)
            throws Exception {
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(device, "mAccept"), "mmServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice(mac));
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        byte[] hello = new byte[9];
        in.readFully(hello);
        assertArrayEquals("Connected".getBytes(), hello);
        // The connection takes writes once its thread has made its queue.
        Object connection = field(device, "mConnect");
        for (long end = System.currentTimeMillis() + 5000;
                field(connection, "maryWrite") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return in;
    }

    /** One status as an Android channel sends it: a 2-byte length, then the frame. */
    private static byte[] frame(DataInputStream in) throws Exception {
        // The pipe fails a read that waits on a writer thread that has ended (the accept thread).
        for (long end = System.currentTimeMillis() + 5000;
                in.available() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
