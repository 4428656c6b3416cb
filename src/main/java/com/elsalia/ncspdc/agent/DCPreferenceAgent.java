package com.elsalia.ncspdc.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The class to manage global shared preferences that are not related to a specific device.
 *
 */
public class DCPreferenceAgent {

	/**
	 * Shared preferences name restricted to application.
	 */
	public static final String PREFERENCE_NAME = "BcmPreference";
	
	/**
	 * Shared preferences key to save license agreement status.
	 */
	public static final String AGREEMENT = "license_agreement";

	/**
	 * Shared preferences key to save primary status.
	 */
	public static final String PRIMARY_DC = "primary_dc";

	/**
	 * Shared preferences key to save enter detection status.
	 */
	public static final String ENTER_DETECTION = "enter_detection";

	/**
	 * Shared preferences key to save the status whether language
	 * was changed by user.
	 */
	public static final String LOCALE_SETTING = "locale_setting";
	
	/**
	 * PP_SETTING names a separate preferences file, not a key in PREFERENCE_NAME; PP_TYPE is the
	 * key read and written inside that file.
	 */
	public static final String PP_SETTING = "PPSettingFile";
	
	public static final String PP_TYPE = "PPType";

	/**
	 * Shared preferences name restricted to application, used for TPMS settings.
	 */
	public static final String TPMS_SETTING = "TPMSSettingFile";

	/**
	 * Load preferred license agreement status from shared preferences.
	 *
	 * @param context The context of caller.
	 * @return The preferred license agreement status.
	 */
	public boolean loadLicenseAgreement(Context context) {
		// Every load and save here opens the same private file by name. Android keeps one instance
		// per name in the process, so repeated lookups do not reread the file.
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		// An absent key reads as false, so the agreement counts as not accepted until
		// saveLicenseAgreement has run once.
		boolean loadValue = preferences.getBoolean(AGREEMENT, false);
		return loadValue;
	}

	/**
	 * Save license agreement status to shared preferences.
	 *
	 * @param context The context of caller.
	 */
	public void saveLicenseAgreement(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Only true is ever written. The flag can only be cleared with
		// deleteSharedPreferenceValue(context, AGREEMENT).
		editor.putBoolean(AGREEMENT, true);
		// commit() writes to disk synchronously and does not return until the write finishes.
		editor.commit();
	}

	/**
	 * Load preferred primary status from shared preferences. 
	 * 
	 * @param context The context of caller.
	 * @return The preferred primary status.
	 */
	public boolean loadPrimary(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install counts as primary until false is saved.
		return preferences.getBoolean(PRIMARY_DC, true);
	}

	/**
	 * Save primary status to shared preferences.
	 * 
	 * @param context The context of caller.
	 * @param primary The status to be saved.
	 */
	public void savePrimary(Context context, boolean primary) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PRIMARY_DC, primary);
		editor.commit();
	}

	/**
	 * Load preferred enter detection status from shared preferences.
	 *
	 * @param context The context of caller.
	 * @return The preferred enter detection status.
	 */
	public boolean loadEnterDetection(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so enter detection is on until the user turns it off.
		return preferences.getBoolean(ENTER_DETECTION, true);
	}

	/**
	 * Save enter detection status to shared preferences.
	 *
	 * @param context 			The context of caller.
	 * @param detectionOption 	The status to be saved.
	 */
	public void saveEnterDetection(Context context, boolean detectionOption) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ENTER_DETECTION, detectionOption);
		editor.commit();
	}

	/**
	 * load preferred status that is locale changed by user.
	 *
	 * @param context 	The context of caller.
	 * @return 			The preferred language status
	 */
	public boolean loadLocaleSetting(Context context) {
		SharedPreferences preferences
				= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to false, meaning the user has not changed the language.
		return preferences.getBoolean(LOCALE_SETTING, false);
	}

	/**
	 * save status that if locale is changed or not.
	 *
	 * @param context 	The context of caller.
	 * @param value 	The status whether the locale is changed.
	 */
	public void saveLocaleSetting(Context context, boolean value) {
		SharedPreferences preferences
				= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(LOCALE_SETTING, value);
		editor.commit();
	}

	/**
	 * delete the shared preference value
	 *
	 * @param context 	the context of caller.
	 * @param name 		the key of shared preference value.
	 */
	public void deleteSharedPreferenceValue(Context context, String name) {
		SharedPreferences preferences
				= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Removes the key only from PREFERENCE_NAME; keys in TPMS_SETTING or PP_SETTING are not
		// reached. Removing a key that is not present changes nothing.
		editor.remove(name);
		editor.commit();
	}

	/**
	 * set the new locale of DC through reflection on
	 * "android.app.ActivityManagerNative": the current configuration is read,
	 * its locale and userSetLocale fields are changed and the configuration
	 * is written back.
	 *
	 * @param newLocale The new locale that need to be changed
	 * @return 			True when the new locale is set
	 * @throws Exception when any reflective step fails
	 */
	public boolean saveChange(Locale newLocale) throws Exception {

        // Every step is reflective. A missing class, method or field, or a refused access,
        // propagates as an exception instead of returning false.
        Class<?> activityManagerNativeClazz = Class.forName("android.app.ActivityManagerNative");
        // getDefault is static, so the object passed to invoke is ignored.
        Object activityManagerNativeObj = activityManagerNativeClazz
                .getMethod("getDefault").invoke(activityManagerNativeClazz);
        Object configurationObj = activityManagerNativeObj.getClass()
                .getMethod("getConfiguration").invoke(activityManagerNativeObj);
        // getDeclaredField looks only at the runtime class itself, so both fields must be declared
        // there and not on a superclass.
        configurationObj.getClass().getDeclaredField("locale")
                .set(configurationObj, newLocale);
        configurationObj.getClass().getDeclaredField("userSetLocale")
                .setBoolean(configurationObj, true);
        // The method is looked up with a Configuration parameter, so configurationObj must be a
        // Configuration.
        activityManagerNativeObj.getClass().getMethod("updateConfiguration", Configuration.class)
                .invoke(activityManagerNativeObj, configurationObj);

		// This method never returns false; a failure shows up only as a thrown exception.
		return true;
	}

	/**
	 * Save TPMS values from TPMSAgent to sharedPreferences.
	 */
	public void writeTPMSSetting(Context context) {
		// Reads the live map held by TPMSAgent, not a copy.
		HashMap<String, String> tempTpmsIdMap = TPMSAgent.getTpmsIdMap();

		// An empty map writes nothing, so previously saved values stay on disk.
		if(tempTpmsIdMap.size() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(TPMS_SETTING, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// Keys are only added or overwritten, never removed. A key missing from the map keeps
			// its old stored value.
			Set key = tempTpmsIdMap.keySet();
			Iterator it = key.iterator();

			while (it.hasNext()) {
				String keyName = (String) it.next();
				String keyValue = tempTpmsIdMap.get(keyName);
				editor.putString(keyName, keyValue);
			}
			editor.commit();
		}
	}

	/**
	 * Load TPMS value from sharedPreferences to TPMSAgent.
	 */
	public void loadTPMSSeting(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(TPMS_SETTING, Context.MODE_PRIVATE);
		HashMap<String, String> tempTpmsIdMap = TPMSAgent.getTpmsIdMap();
		// The shared map is cleared and refilled in place, so every holder of it sees the new
		// contents. Afterwards it always has exactly these twelve keys.
		tempTpmsIdMap.clear();
		// Only these twelve keys are loaded; any other key in the file is ignored. A key that was
		// never saved loads as "".
		tempTpmsIdMap.put("LF", preferences.getString("LF", ""));
		tempTpmsIdMap.put("RF", preferences.getString("RF", ""));
		tempTpmsIdMap.put("LR", preferences.getString("LR", ""));
		tempTpmsIdMap.put("RR", preferences.getString("RR", ""));
		tempTpmsIdMap.put("LF2", preferences.getString("LF2", ""));
		tempTpmsIdMap.put("RF2", preferences.getString("RF2", ""));
		tempTpmsIdMap.put("LR2", preferences.getString("LR2", ""));
		tempTpmsIdMap.put("RR2", preferences.getString("RR2", ""));
		tempTpmsIdMap.put("LF3", preferences.getString("LF3", ""));
		tempTpmsIdMap.put("RF3", preferences.getString("RF3", ""));
		tempTpmsIdMap.put("LR3", preferences.getString("LR3", ""));
		tempTpmsIdMap.put("RR3", preferences.getString("RR3", ""));
	}
	
	public int getWeightType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PP_SETTING, Context.MODE_PRIVATE);
		// Defaults to 1 when no weight type has been saved.
		return preferences.getInt(PP_TYPE, 1);
	}
	
	public void saveWeightType(Context context, int value)	{
		SharedPreferences preferences = context.getSharedPreferences(PP_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PP_TYPE, value);
		editor.commit();
	}
}
