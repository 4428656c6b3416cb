/*
 * Reads network-synchronised time through the hidden platform class android.util.NtpTrustedTime,
 * using reflection. The static initialiser looks up getInstance, forceRefresh and getCachedNtpTime
 * once. The constructor obtains the shared instance through getInstance. If the class or a method
 * lookup fails, the matching Method stays null, so forceFresh returns false and getCachedNtpTime
 * returns -1.
 */
package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.elsalia.ncspdc.BuildConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * NTUSUtils - 取得開機後世界時間
 */
public class NTUSUtils
{
	private static final String TAG                = "NTUSUtils";
	private static final String NTP_TRUSTED_TIME   = "android.util.NtpTrustedTime";
	private static final String GET_INSTANCE       = "getInstance";
	private static final String FORCE_REFRESH      = "forceRefresh";
	private static final String GET_CACHED_NTP_TIME = "getCachedNtpTime";

	/**
	 * These fields are static, so every NTUSUtils object shares one reflected class, one instance
	 * and one set of methods.
	 */
	private static Class sNTPTrustedTimeClz;
	private static Object sNtpTrustedTimeInstance;
	private static Context sContext;

	private static Method sForceRefreshMethod;
	private static Method sGetNtpTimeMethod;
	private static Method sGetInstanceMethod;

	static
	{
		try
		{
			sNTPTrustedTimeClz = Class.forName(NTP_TRUSTED_TIME);

			sGetInstanceMethod = sNTPTrustedTimeClz.getDeclaredMethod(GET_INSTANCE, Context.class);
			// Only getInstance is made accessible; the other two lookups are used as found.
			sGetInstanceMethod.setAccessible(true);
			// The instance is obtained in the constructor, once sContext has been assigned.

			sGetNtpTimeMethod = sNTPTrustedTimeClz.getDeclaredMethod(GET_CACHED_NTP_TIME);
			sForceRefreshMethod = sNTPTrustedTimeClz.getDeclaredMethod(FORCE_REFRESH);

		}
		catch (ClassNotFoundException e)
		{
			// A failed lookup is only printed. Later methods check their Method for null and
			// return a failure value.
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

	}

	public NTUSUtils(Context context)
	{
		// Each new object replaces the stored context. The NtpTrustedTime instance, however, is
		// fetched only on the first successful call.
		sContext = context;
		if (sNtpTrustedTimeInstance == null && sGetInstanceMethod != null)
		{
			try
			{
				// getInstance is static, so it is invoked with a null receiver.
				sNtpTrustedTimeInstance = sGetInstanceMethod.invoke(null, sContext);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 強制取得 NTP 世界時間 <br>
	 * 以避免 getCachedNtpTime 回傳 -1 (failed)
	 *
	 * @return false:failed; true:success
	 */
	@WorkerThread
	public boolean forceFresh()
	{
		// Logs only in debug builds. The @WorkerThread annotation marks this method as not for the
		// main thread.
		if (BuildConfig.DEBUG)
			Log.d(TAG, "forceFresh() called with: ");

		// Reflection

		if (sForceRefreshMethod != null)
		{
			try
			{
				// The Boolean result of forceRefresh is unboxed and returned. A reflection failure
				// returns false instead.
				return (Boolean) sForceRefreshMethod.invoke(sNtpTrustedTimeInstance);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * 取得 NTP 世界時間
	 * <b>要先呼叫 forceFresh()</b>
	 *
	 * @return -1:failed
	 */
	public long getCachedNtpTime()
	{
		if (BuildConfig.DEBUG)
			Log.d(TAG, "getCachedNtpTime() called with: ");

		// Using Reflection to Invoke NTPTrustedTimeInstance

		if (sGetNtpTimeMethod != null)
		{
			try
			{
				// Returns the Long from getCachedNtpTime, or -1 when the lookup or the call fails.
				return (Long) sGetNtpTimeMethod.invoke(sNtpTrustedTimeInstance);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				return -1;
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}
}
