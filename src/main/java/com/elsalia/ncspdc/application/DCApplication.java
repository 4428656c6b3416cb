/*
 * Application subclass that, at process start, swaps the platform's static SERIF typeface for a
 * font loaded from assets. It then reads manifest meta-data into public static flags and sets
 * RealTimeClockAgent.cachedDateTime to the first instant of the configured month. Other code reads
 * those statics, so their manifest values hold only after onCreate has run. The two clearing
 * methods reset persisted state by wiping SharedPreferences files synchronously; they leave the
 * schedule database alone.
 */
package com.elsalia.ncspdc.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DCApplication extends MultiDexApplication {

    /**
     * These defaults last only when reading meta-data fails before the field is reached. Once the
     * bundle is read, an absent key gives 0 or false, so manifestOtaEnable drops from true to
     * false.
     */
    public static int manifestCurrentYear = 2018;
    public static int manifestCurrentMonth = 1;
    public static boolean manifestOtaEnable = true;
    public static boolean tpmsEnable = false;
    public static boolean weightEnable = false;

    private final String TAG = "DCApplication";
    private final String defaultTypeface = "SERIF";

    public final int RTC_DEFAULT_DAY = 1;
    public final int RTC_DEFAULT_HOUR = 0;
    public final int RTC_DEFAULT_MINIUTE = 0;
    public final int RTC_DEFAULT_SECOND = 0;
    public final int RTC_DEFAULT_MILLISECOND = 0;

    @Override
    public void onCreate() {
        try {
            // The asset path comes from a string resource, and the reflection below overwrites
            // Typeface.SERIF so views that ask for serif get this font. A missing asset or an
            // inaccessible field is only logged, and startup continues with the stock serif.
            Typeface customFontTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.application_typeface));
            Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultTypeface);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(TAG, "Can not set custom font " + getResources().getString(R.string.application_typeface) + "instead of [" + defaultTypeface + "] ");
        }
        new RealTimeClockAgent();
        ApplicationInfo appInfo;
        try {
            // If metaData is null or the lookup throws, the catch below swallows it. Fields
            // assigned before the failure keep their new values, and later ones keep their
            // defaults.
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            this.manifestCurrentYear = meta.getInt("manifest_current_year");
            this.manifestCurrentMonth = meta.getInt("manifest_current_month");

            RealTimeClockAgent.cachedDateTime.set(Calendar.YEAR, manifestCurrentYear);
            // Calendar months are zero-based, so manifest month 1 with year 2018 becomes 1 January
            // 2018, 00:00:00.000.
            RealTimeClockAgent.cachedDateTime.set(Calendar.MONTH, manifestCurrentMonth - 1);
            RealTimeClockAgent.cachedDateTime.set(Calendar.DAY_OF_MONTH, RTC_DEFAULT_DAY);
            RealTimeClockAgent.cachedDateTime.set(Calendar.HOUR_OF_DAY, RTC_DEFAULT_HOUR);
            RealTimeClockAgent.cachedDateTime.set(Calendar.MINUTE, RTC_DEFAULT_MINIUTE);
            RealTimeClockAgent.cachedDateTime.set(Calendar.SECOND, RTC_DEFAULT_SECOND);
            RealTimeClockAgent.cachedDateTime.set(Calendar.MILLISECOND, RTC_DEFAULT_MILLISECOND);
            this.manifestOtaEnable = meta.getBoolean("manifest_ota_enable");
            this.tpmsEnable = meta.getBoolean("tpms_enable");
            this.weightEnable = meta.getBoolean("weight_enable");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear the stored cloud account name and password
     */
    public void clearCloudAccountInfo() {
        SharedPreferences shared = this.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("CloudAccount", "");
        editor.putString("CloudPassword", "");
        editor.commit();
    }

    /**
     * Clear all shared preference data back to default
     */
    public void clearAllSharedPreferenceRecord() {
        // Each of the nine preference files is cleared and committed separately, so the reset is
        // not atomic across files.
        this.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("iOSDevice", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("LOGFILE", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("BcmPreference", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("GeneratorPreference", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("HvacPreference", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("lightDimmer", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("SystemPasscode", Context.MODE_PRIVATE).edit().clear().commit();
        this.getSharedPreferences("RealTimeClockAgent", Context.MODE_PRIVATE).edit().clear().commit();
    }

}
