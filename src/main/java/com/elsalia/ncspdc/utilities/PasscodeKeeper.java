/*
 * Stores and checks passcodes for three access levels. The level comes from a static passcodeMode.
 * checkPasscode compares the engineer and administrator levels with fixed literals, and the user
 * level with a passcode kept in the private SharedPreferences file. It also keeps the lock time in
 * that file and holds static flags that record which checks have passed.
 */
package com.elsalia.ncspdc.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PasscodeKeeper
{
	public static final int PASSCODE_LENGTH = 4;
	public static final byte ENGINEER_MODE = 3;
	public static final byte ADMINISTRATOR_MODE = 2;
	public static final byte USER_MODE = 1;

	public static final String PREFERENCE_FILE = "SystemPasscode";
	/**
	 * These key names are instance constants, so a PasscodeKeeper object is needed to read or
	 * write either field.
	 */
	public final String TIME_FIELD = "passcodeTime";
	public final String PASSCODE_FIELD = "userPasscode";

	/**
	 * Static, so the selected mode is shared by all PasscodeKeeper objects and by every
	 * checkPasscode call.
	 */
	private static byte passcodeMode = USER_MODE;
	private static boolean userModePassed = false;
	private static boolean engineerModePassed = false;
	private static boolean updateBCMFirmWare = false;

	public static void setPasscodeMode(byte mode)
	{
		passcodeMode = mode;
	}

	public static byte getPasscodeMode()
	{
		return passcodeMode;
	}

	public void savePasscode(Activity activity, String passcode)
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PASSCODE_FIELD, passcode);
		// commit writes the value synchronously, before this method returns.
		editor.commit();
	}

	public String getPasscode(Activity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return prefs.getString(PASSCODE_FIELD, null);
	}

	public boolean hasPasscode(Activity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		String passcode = prefs.getString(PASSCODE_FIELD, null);
		// Any stored string, even an empty one, counts as a passcode here, while checkPasscode
		// rejects an empty one.
		return null != passcode;
	}

	/**
	 * inputPasscode must not be null, since equals is called on it. A mode other than the three
	 * known values returns false.
	 */
	public boolean checkPasscode(String inputPasscode, Activity activity)
	{
		boolean passed = false;
		if (passcodeMode == ENGINEER_MODE)
		{
			// Engineer and administrator modes compare with fixed four-character literals and
			// never read the preferences.
			passed = inputPasscode.equals("5391");
			return passed;
		}

		if (passcodeMode == ADMINISTRATOR_MODE)
		{
			passed = inputPasscode.equals("4369");
			return passed;
		}

		if (passcodeMode == USER_MODE)
		{
			SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

			String passcode = prefs.getString(PASSCODE_FIELD, null);
			// A missing or empty stored passcode fails every input, so user mode cannot pass
			// before a passcode has been saved.
			if (null != passcode && passcode.length() > 0)
			{
				passed = inputPasscode.equals(passcode);
				return passed;
			}
			else
			{
				return false;
			}
		}
		return passed;
	}

	public void savePasscodeTime(Activity activity, int timeInMillis)
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TIME_FIELD, timeInMillis);
		editor.commit();
	}

	public int getPasscodeTime(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Returns 60000 when nothing has been saved.
		return prefs.getInt(TIME_FIELD, 60000);
	}

	public boolean isUserModePassed()
	{
		return userModePassed;
	}

	/**
	 * userModePassed is static, so this setter changes the flag for every instance.
	 */
	public void setUserModePassed(boolean user_mode_passed)
	{
		userModePassed = user_mode_passed;
	}

	public static boolean isEngineerModePassed()
	{
		return engineerModePassed;
	}

	public static void setEngineerModePassed(boolean engineerModePassed)
	{
		PasscodeKeeper.engineerModePassed = engineerModePassed;
	}

	public static boolean isUpdateBCMFirmWare()
	{
		return updateBCMFirmWare;
	}

	public static void setUpdateBCMFirmWare(boolean updateBCMFirmWare)
	{
		PasscodeKeeper.updateBCMFirmWare = updateBCMFirmWare;
	}
}
