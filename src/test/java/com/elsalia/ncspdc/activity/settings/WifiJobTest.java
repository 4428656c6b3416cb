/*
 * Walks the Wi-Fi settings page through a whole session against the shadow WifiManager. Two scan
 * results and two saved networks with the same name are seeded first; then settings are opened and
 * Wi-Fi is switched on, with the test sending the state broadcasts itself. Each step acts through
 * the page's views or its dialogs. It then checks either the list rows or the shadow manager's
 * state: the enabled flag, configured networks, last enabled network or saved flag. The page
 * updates asynchronously, so checks go through await, which runs the main looper and advances its
 * clock until a condition holds.
 */
package com.elsalia.ncspdc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.fragment.settings.PasscodeJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Wi-Fi on, the scanned list, join, forget, add a network, Wi-Fi off. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobTest {

    /**
     * The same BSSID is given to the Home scan result and, later, to the connection info.
     */
    private static final String HOME_BSSID = "02:00:00:00:00:01";

    @Test
    public void switchesJoinsForgetsAndAddsNetworks() throws Exception {
        Activity home = HomeScreen.open().get();
        // Declares Wi-Fi hardware present before the settings page opens.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Starts disabled so that the switch click is what enables it.
        wifi.setWifiEnabled(false);
        // Home is WPA2-secured at -50 dBm on 2412 MHz; Cafe is open at -70 dBm on 2437 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -70, 2437)));
        // Two saved networks of one name, out of range, as the system may keep them.
        wifi.addNetwork(saved("Garage"));
        // The second add creates a second configuration with the same SSID; the three rows
        // expected later (two scanned, Garage once) show the duplicates listed as one.
        wifi.addNetwork(saved("Garage"));
        SettingActivity settings = (SettingActivity) PasscodeJobTest.open(home, null);
        settings.findViewById(R.id.settings_wifi).performClick();
        DcWifiManager page = (DcWifiManager) PasscodeJobTest.open(settings, DcWifiManager.class);

        // On: Wi-Fi comes up, the page scans and lists both networks, then the saved one once.
        page.findViewById(R.id.wifi_switch).performClick();
        assertTrue(wifi.isWifiEnabled());
        // The enabled-state broadcast is sent by the test rather than left to the shadow.
        page.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        RecyclerView list = page.findViewById(R.id.wifi_list);
        // Three rows: Home, Cafe and Garage.
        await(() -> list.getChildCount() == 3);
        // The ap_message_2 format string is filled with the count 3.
        assertEquals(String.format(page.getString(R.string.ap_message_2), 3),
                ((TextView) page.findViewById(R.id.total_access_point)).getText().toString());
        assertTrue(row(list, 0).startsWith("Home"));
        // Garage, saved but not scanned, comes last, after both scanned networks.
        assertTrue(row(list, 2).startsWith("Garage"));

        // Join: a short WPA password is refused, a good one saves and enables the network.
        list.getChildAt(0).performClick();
        // Idling lets the click build the dialog before the latest dialog is fetched.
        HomeScreen.idle();
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.passwd)).setText("short");
        join.findViewById(R.id.buttonRight).performClick();
        // "short" has five characters; it is refused with this toast and nothing is enabled.
        assertEquals(page.getString(R.string.wifi_password_length_check), ShadowToast.getTextOfLatestToast());
        ((EditText) join.findViewById(R.id.passwd)).setText("secret123");
        join.findViewById(R.id.buttonRight).performClick();
        // Joining finishes off the click's own call, so this waits until the shadow has recorded
        // an enabled network.
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        WifiConfiguration saved = find(wifi, "\"Home\"");
        // The SSID and key are stored wrapped in double quotes.
        assertEquals("\"Home\"", saved.SSID);
        assertEquals("\"secret123\"", saved.preSharedKey);
        // The shadow records the last enabled network as a pair whose first element is the network
        // id; it must be the new configuration's id.
        assertEquals(saved.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The supplicant completes: the row shows connected.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(HOME_BSSID);
        shadowOf(info).setNetworkId(saved.networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The Parcelable cast selects the putExtra overload that takes a SupplicantState.
        page.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        // Row 0's message gains the connected text once the page handles the broadcast.
        await(() -> row(list, 0).contains(page.getString(R.string.wifi_supplicant_state_connected)));

        // Forget: the connected row offers to disconnect, which removes the saved network.
        list.getChildAt(0).performClick();
        HomeScreen.idle();
        // The right button of the connected row's dialog confirms the disconnect.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRight).performClick();
        await(() -> find(wifi, "\"Home\"") == null);
        // The worker saves the configuration just after the removal.
        await(() -> shadowOf(wifi).wasConfigurationSaved());

        // Add: a blank SSID is refused; a named WPA network is saved.
        page.findViewById(R.id.buttonAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Confirming with the SSID still blank is refused with this toast.
        add.findViewById(R.id.buttonRight).performClick();
        assertEquals(page.getString(R.string.wifi_ssid_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.ssid)).setText("Attic");
        ((Spinner) add.findViewById(R.id.security_list)).setSelection(2);
        ((EditText) add.findViewById(R.id.passwd)).setText("abcdefgh");
        // Spinner position 2 is a WPA kind, since the password ends up stored as the preSharedKey.
        add.findViewById(R.id.buttonRight).performClick();
        assertEquals("\"abcdefgh\"", find(wifi, "\"Attic\"").preSharedKey);
        // On success the dialog is dismissed.
        assertFalse(add.isShowing());

        // Off.
        page.findViewById(R.id.wifi_switch).performClick();
        // A second click on the switch turns Wi-Fi off.
        assertFalse(wifi.isWifiEnabled());
    }

    /**
     * Builds an open network (key management NONE) with a quoted SSID; it is absent from the scan
     * results, so it is out of range.
     */
    private static WifiConfiguration saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    /**
     * Linear search on the quoted SSID; it returns the first match or null, so with duplicates
     * only the first is seen.
     */
    private static WifiConfiguration find(WifiManager wifi, String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (ssid.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    private static String row(RecyclerView list, int position) {
        // Reads the ap_message text of the laid-out child at this position, so positions count
        // on-screen rows only.
        return ((TextView) list.getChildAt(position).findViewById(R.id.ap_message)).getText().toString();
    }

    /** Runs the main thread, its clock too, until the screen shows what is awaited, for up to 10 s. */
    private static void await(Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advancing the looper clock by 100 ms each pass lets delayed posts fire as well as
            // the queued ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shown.call()) {
                return;
            }
            // The condition is checked after each idle; the test fails once 10 s of wall time have
            // passed.
            assertTrue("not shown in time", System.currentTimeMillis() < end);
            // The short sleep lets background threads make progress between passes.
            Thread.sleep(20);
        }
    }
}
