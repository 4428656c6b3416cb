package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * One row of the Wi-Fi list: a scanned network, or a saved one (then out of range, mRssi
 * Integer.MAX_VALUE). security is 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP.
 */
public class AccessPoint
{
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;

    public String ssid;
    public String bssid;
    public int security;
    public int mRssi;
    private WifiConfiguration config;

    public AccessPoint(ScanResult result)
    {
        ssid = result.SSID;
        bssid = result.BSSID;
        mRssi = result.level;
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        if (capabilities.contains("WEP"))
            security = SECURITY_WEP;
        else if (capabilities.contains("PSK"))
            security = SECURITY_PSK;
        else if (capabilities.contains("EAP"))
            security = SECURITY_EAP;
        else
            security = SECURITY_NONE;
    }

    public AccessPoint(WifiConfiguration configuration)
    {
        config = configuration;
        ssid = reverseQuotedString(configuration.SSID);
        bssid = configuration.BSSID;
        mRssi = Integer.MAX_VALUE;
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            security = SECURITY_PSK;
        else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            security = SECURITY_EAP;
        else if (configuration.wepKeys[0] != null)
            security = SECURITY_WEP;
        else
            security = SECURITY_NONE;
    }

    /**
     * The saved network of this row, or null for a scanned one.
     */
    public WifiConfiguration getConfig()
    {
        return config;
    }

    public String getSecurityString(Context context, boolean concise)
    {
        switch (security)
        {
            case SECURITY_WEP:
                return "WEP";
            case SECURITY_PSK:
                return concise ? "WPA/WPA2" : "WPA/WPA2 PSK";
            case SECURITY_EAP:
                return concise ? "802.1x" : "802.1x EAP";
            default:
                return concise ? "" : "None";
        }
    }

    /**
     * The form WifiConfiguration keeps SSIDs and keys in: abc gives "abc".
     */
    public static String convertToQuotedString(String string)
    {
        return "\"" + string + "\"";
    }

    /**
     * Strips one pair of enclosing double quotes: "abc" gives abc, "" gives an empty string.
     * Anything not enclosed in quotes comes back as it is.
     */
    public static String reverseQuotedString(String string)
    {
        if (string != null && string.length() >= 2 && string.startsWith("\"") && string.endsWith("\""))
        {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }
}
