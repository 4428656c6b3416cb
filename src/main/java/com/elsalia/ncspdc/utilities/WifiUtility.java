package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiUtility
{
    private static final String TAG = "WifiUtility";

    /**
     * The password kinds of DcWifiManager's connect dialog; null there means an open network.
     */
    public enum SecurityMode
    {
        WEP, WPA2
    }

    private WifiManager wifiManager;

    public WifiUtility(Context context)
    {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts an open soft access point named ssid through the platform's hidden
     * setWifiApEnabled, which a system app may call. Returns false where the platform has no such
     * method or refuses.
     */
    public boolean enableWifiAp(String ssid)
    {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        try
        {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, true);
        }
        catch (Exception e)
        {
            Log.e(TAG, "enableWifiAp " + e);
            return false;
        }
    }
}
