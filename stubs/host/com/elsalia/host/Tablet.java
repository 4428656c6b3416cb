/*
 * Stand-in: the tablet's part of the app's start under Robolectric. Before the manifest's
 * application (DCApplication) is created, it puts in place the two parts of the tablet that
 * Robolectric lacks: the "flexcan" system service with the BCM stand-in behind it, and a Bluetooth
 * adapter named like the tablet's, whose service gives the tablet's address. robolectric.properties sets lazyApplication=ON, so Robolectric
 * creates the application only when start() asks for it. Every run and test starts through here.
 */
package com.elsalia.host;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetooth;
import android.content.AttributionSource;
import android.content.Intent;
import android.os.IFlexcanService;
import android.os.Process;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class Tablet {
    /** The tablet's adapter name; RVCCommand takes its last six characters as the serial number. */
    public static final String BLUETOOTH_NAME = "NCSPDC-00A1B2";
    public static final String BLUETOOTH_ADDRESS = "00:A1:B2:C3:D4:E5";
    private static final String PACKAGE = "com.elsalia.ncspdc";

    /** One per sandbox: RVCCommand binds the service once and keeps it. */
    private static final BcmStandIn BCM = new BcmStandIn();

    private Tablet() {
    }

    /** The tablet's Bluetooth service, as the app calls it. */
    public interface TabletBluetooth {
        String getAddress();
    }

    public static BcmStandIn bcm() {
        return BCM;
    }

    /** Registers the stand-ins, then has Robolectric create the manifest's application. */
    public static Application start() {
        return start(BLUETOOTH_NAME);
    }

    /** As start(), with the tablet's adapter under another name. */
    public static Application start(String bluetoothName) {
        BCM.clear();
        ShadowServiceManager.addBinderService("flexcan", IFlexcanService.class, BCM);
        // BluetoothAdapter.getDefaultAdapter() would create the application to learn who asks,
        // so the default adapter is made here with the app's identity.
        BluetoothAdapter adapter = BluetoothAdapter.createAdapter(
                new AttributionSource.Builder(Process.myUid()).setPackageName(PACKAGE).build());
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        adapter.setName(bluetoothName);
        // The tablet's Bluetooth service answers getAddress() with no argument (the DC's id, which
        // CloudDevice and AppleService read by reflection); SDK 35's takes one, so this one answers.
        ReflectionHelpers.setField(adapter, "mService", Proxy.newProxyInstance(Tablet.class.getClassLoader(),
                new Class<?>[] {IBluetooth.class, TabletBluetooth.class},
                (proxy, method, args) -> method.getName().equals("getAddress") ? BLUETOOTH_ADDRESS
                        : method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app and builds the manifest's launcher activity from the launcher intent. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }
}
