/*
 * Stand-in: the tablet's Wi-Fi service, as far as Robolectric's ShadowWifiManager lacks it.
 * disconnect() is not in the shadow (it answers false), so the Wi-Fi settings could never drop a
 * network; here it drops the current connection, as the tablet's supplicant does. Registered for
 * every start in robolectric.properties.
 */
package com.elsalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class TabletWifi extends ShadowWifiManager {

    @Implementation
    protected boolean disconnect() {
        WifiInfo info = getConnectionInfo();
        if (info != null) {
            shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        }
        return true;
    }
}
