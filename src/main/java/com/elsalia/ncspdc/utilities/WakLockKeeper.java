/*
 * Holds one partial wake lock for the app, in a static field shared by all instances. The lock
 * keeps the CPU running until releaseWakeLock is called.
 */
package com.elsalia.ncspdc.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class WakLockKeeper
{
	private static PowerManager.WakeLock mCpuWakeLock;

	public void acquireWakeLock(Activity mActivity)
	{
		// A second acquire while a lock exists does nothing, so the lock is never acquired twice.
		if (mCpuWakeLock == null)
		{

			PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
			mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			// Acquired with no timeout; it stays held until releaseWakeLock.
			mCpuWakeLock.acquire();
		}
	}

	public void releaseWakeLock()
	{
		// Releases only a lock that is still held, then clears the field so the next acquire
		// creates a new lock.
		if ((mCpuWakeLock != null) && (mCpuWakeLock.isHeld()))
		{
			mCpuWakeLock.release();
			mCpuWakeLock = null;
		}
	}
}
