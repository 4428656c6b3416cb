/*
 * Walks the Bluetooth settings with shadowed Android Bluetooth classes. The adapter is switched on
 * and a bonded "Car" is set up. The devices page then lists the car, takes a found "Phone", pairs
 * it, and unpairs the car. Next, a connection is injected on the server socket of the first
 * Android channel, and the test checks that the client list shows the phone and empties on
 * Disconnect. The device, row and tap helpers build and read list rows, and await idles the main
 * thread until a condition holds or 10 s pass.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

/** Pair and unpair, and the connected phone-app clients (drop one), on the Bluetooth settings. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobTest {

    @Test
    public void pairsUnpairsAndDropsAPhone() throws Exception {
        Activity home = HomeScreen.open().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth comes on: the phone-app listeners start.
        shadowOf(adapter).setEnabled(true);
        // The state broadcast is sent by hand because enabling the shadow adapter sends none.
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BluetoothDevice car = device(adapter, "11:22:33:44:55:01", "Car");
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED);
        // The car must be both bonded and in the adapter's bonded set to appear on the paired
        // list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        SettingActivity settings = (SettingActivity) PasscodeJobTest.open(home, null);
        settings.findViewById(R.id.settings_bluetooth).performClick();
        final BluetoothActivity page = (BluetoothActivity) PasscodeJobTest.open(settings, BluetoothActivity.class);

        // The devices page scans at once; the bonded car is listed, a found phone is offered.
        page.findViewById(R.id.devices).performClick();
        HomeScreen.idle();
        assertTrue(adapter.isDiscovering());
        // The discovery-started broadcast is delivered by hand after checking that the click began
        // a scan.
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        final RecyclerView paired = page.findViewById(R.id.paired_list);
        // A row's text is the name, a newline, then the address.
        await(() -> row(paired, 0).equals("Car\n11:22:33:44:55:01"));
        BluetoothDevice phone = device(adapter, "11:22:33:44:55:02", "Phone");
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        final RecyclerView unpaired = page.findViewById(R.id.unpaired_list);
        await(() -> row(unpaired, 0).equals("Phone\n11:22:33:44:55:02"));
        // Tapping the unpaired row and confirming with button1 requests a bond with the phone.
        tap(unpaired, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        await(() -> phone.getBondState() == BluetoothDevice.BOND_BONDED);
        // The system tells that the bond is made; the page takes new requests again.
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        // Idling delivers the bond broadcast before the next tap, so the page accepts the unpair
        // request.
        HomeScreen.idle();
        tap(paired, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        await(() -> car.getBondState() == BluetoothDevice.BOND_NONE);

        // A phone app connected on the first Android channel is listed and can be dropped.
        page.onKeyDown(189, new KeyEvent(KeyEvent.ACTION_DOWN, 189));
        HomeScreen.idle();
        page.findViewById(R.id.status).performClick();
        HomeScreen.idle();
        // Reaches the first Android channel through reflection to get its accept thread's server
        // socket. The shadow then reports an incoming phone on that socket.
        Object channel = DCCenter.getInstance().getClientControl().getmBT().getAndroidDevice(0);
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(channel, "mAccept"), "mmServerSocket");
        shadowOf(server).deviceConnected(phone);
        final ListView clients = page.findViewById(R.id.listitem);
        // The list fills asynchronously, so await is used rather than an immediate count check.
        await(() -> clients.getChildCount() == 1);
        View client = clients.getChildAt(0);
        assertEquals("Phone", ((TextView) client.findViewById(R.id.txtName)).getText().toString());
        client.findViewById(R.id.btnDisconnect).performClick();
        await(() -> clients.getChildCount() == 0);
    }

    /**
     * Builds a remote device by address and gives it a name. setCreatedBond(true) lets its bond
     * request report success.
     */
    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // Returns "" while the row is not laid out, so await keeps polling instead of failing on
        // null.
        return row == null ? "" : ((TextView) row.findViewById(R.id.ap_message)).getText().toString();
    }

    /** A finger's tap on a row, as the list's touch listener sees it. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // getLeft and getTop are relative to the list, so x and y give the row's centre in the
        // list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down at the same point reads as a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        HomeScreen.idle();
    }

    /** Runs the main thread until the screen shows what is awaited, for up to 10 s. */
    private static void await(Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, so work posted by the last action is seen on the first
            // pass.
            HomeScreen.idle();
            if (shown.call()) {
                return;
            }
            // Fails once 10 s have passed without the condition holding.
            assertTrue("not shown in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
