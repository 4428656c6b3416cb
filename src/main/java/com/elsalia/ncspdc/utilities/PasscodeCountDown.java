/*
 * A single shared CountDownTimer for the passcode screen. It ticks every second and forwards ticks
 * and the finish event to one static TimerListener. The duration is static and is read only when
 * an instance is built. setTimer stores a new duration and builds an unstarted instance;
 * resumeCountDown replaces the instance and starts it.
 */
package com.elsalia.ncspdc.utilities;

import android.os.CountDownTimer;

public class PasscodeCountDown extends CountDownTimer
{
	public static final int DEFAULT_LOCK_MINUTE = 1;

	private static PasscodeCountDown instance;
	/**
	 * The default of 100000 ms is 100 seconds.
	 */
	private static long mCountDownMillis = 100000;
	private static TimerListener mScreenListener;

	public static void setListener(TimerListener innerListener, boolean bScreen)
	{
		// bScreen is ignored. A new listener always replaces the previous one.
		mScreenListener = innerListener;
	}

	public interface TimerListener
	{
		void handleTick(long millisuntilfinish);

		void stopCountDown();
	}

	public static PasscodeCountDown getInstance()
	{
		if (instance == null)
			instance = new PasscodeCountDown();

		return instance;
	}

	/**
	 * Cancels any running timer, stores the new duration and builds a fresh instance. The new
	 * instance is not started; resumeCountDown starts it.
	 */
	public static void setTimer(long lTime)
	{
		if (instance != null)
			instance.cancel();

		mCountDownMillis = lTime;
		instance = new PasscodeCountDown();
	}

	public PasscodeCountDown()
	{
		// The duration is read at construction, so a later setTimer only affects instances built
		// after it.
		super(mCountDownMillis, /* millisInFuture */
				1000 /* countDownInterval */
		);
	}

	@Override
	public void onFinish()
	{
		if (null != mScreenListener)
			mScreenListener.stopCountDown();
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		if (mScreenListener != null)
			mScreenListener.handleTick(millisUntilFinished);
	}

	/**
	 * Although this is an instance method, it acts on the static instance. Whichever object it is
	 * called on, the shared timer is cancelled, rebuilt with the current duration and started from
	 * the full time.
	 */
	public void resumeCountDown()
	{
		if (instance != null)
		{
			instance.cancel();
			instance = null;
		}
		instance = new PasscodeCountDown();
		instance.start();
	}

	public static TimerListener getmScreenListener()
	{
		return mScreenListener;
	}
}
