/*
 * Unit-tests the Wi-Fi access point model without any screen: SSID quoting and unquoting, the
 * security kind taken from scan capability strings, and the state of an entry built from a saved
 * configuration.
 */
package com.elsalia.ncspdc.utilities;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi list rows: SSID quoting and the security kind the screen keys on. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointTest {

    @Test
    public void quotingRoundTripsAndLeavesUnquotedTextAlone() {
        assertEquals("\"Camp Wifi\"", AccessPoint.convertToQuotedString("Camp Wifi"));
        assertEquals("Camp Wifi", AccessPoint.reverseQuotedString(AccessPoint.convertToQuotedString("Camp Wifi")));
        // An empty name must come back empty for the "SSID empty" check.
        assertEquals("", AccessPoint.reverseQuotedString("\"\""));
        // A lone quote is not a quoted pair, so it is returned unchanged, and so is the
        // placeholder text.
        assertEquals("\"", AccessPoint.reverseQuotedString("\""));
        assertEquals("<unknown ssid>", AccessPoint.reverseQuotedString("<unknown ssid>"));
    }

    @Test
    public void securityKindFromScanCapabilities() {
        // The kinds asserted are 0 for open, 1 for WEP, 2 for pre-shared key and 3 for EAP
        // enterprise.
        assertEquals(0, scanned("[ESS]").security);
        assertEquals(1, scanned("[WEP][ESS]").security);
        assertEquals(2, scanned("[WPA2-PSK-CCMP][ESS]").security);
        assertEquals(3, scanned("[WPA2-EAP-CCMP][ESS]").security);
    }

    @Test
    public void savedNetworkIsUnquotedOutOfRangeAndKeepsItsConfig() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        AccessPoint ap = new AccessPoint(config);
        assertEquals("Home", ap.ssid);
        assertEquals(2, ap.security);
        // A saved network built without a scan gets Integer.MAX_VALUE as its signal level, which
        // the test reads as out of range.
        assertEquals(Integer.MAX_VALUE, ap.mRssi);
        assertEquals(config, ap.getConfig());
    }

    /**
     * Only the capabilities vary; SSID, BSSID and level are fixed.
     */
    private static AccessPoint scanned(String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = "Park";
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = capabilities;
        result.level = -60;
        return new AccessPoint(result);
    }
}
