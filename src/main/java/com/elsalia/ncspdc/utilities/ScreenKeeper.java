/*
 * Manages screen wake and auto-off. keepScreenOn sets window flags that keep the screen on and
 * show it above the lock screen. As a touch listener, every ACTION_DOWN restarts a shared
 * 60-second AutoLockCountDown whose listener wraps the application context. When closeScreen runs,
 * it stops and clears that timer, sets timerStop, and launches a fixed package's launcher activity
 * if the screen is interactive.
 */
package com.elsalia.ncspdc.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ScreenKeeper implements View.OnTouchListener
{
	private static boolean timerStop = false;
	/**
	 * Static so that the nested listener can cancel and clear the timer started by any
	 * ScreenKeeper.
	 */
	private static AutoLockCountDown sScreenOFFTimer;

	public void keepScreenOn(Activity activity)
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

    /**
     * 當有 UI event 發生時，產生 Screen 自動關閉(Auto Sleep)
     *
     * UI event: 可透過 {@link View.OnTouchListener#onTouch(View, MotionEvent)} 呼叫
     *
     * @param context Context
     */
    public void setScreenOFFTimer(Context context)
	{
		// Order matters here: the duration is set before resumeCountDown restarts the timer, and
		// the listener is attached last.
		sScreenOFFTimer = AutoLockCountDown.getInstance();
		AutoLockCountDown.setTimer(60000);  //  milli second.
		sScreenOFFTimer.resumeCountDown();
		AutoLockCountDown.setListener(ScreemTimerListener.getInstance(context), true);
	}

	public void setTimerStop(boolean timerStop)
	{
		ScreenKeeper.timerStop = timerStop;
	}

	public boolean isTimerStop()
	{
		return timerStop;
	}

	/**
	 * 當有 Touch 事件發生時，產生 Screen 自動關閉 (Auto Sleep)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			setScreenOFFTimer(v.getContext());
		}
		// Returns false so the touch is not consumed and still reaches the view's own handling.
		return false;
	}

	private static class ScreemTimerListener extends ContextWrapper implements AutoLockCountDown.TimerListener
	{
		private static ScreemTimerListener instance;

		private ScreemTimerListener(Context base)
		{
			super(base);
		}

		/**
		 * The application context of the first context passed is kept permanently, and later contexts are ignored.
		 */
		public static ScreemTimerListener getInstance(Context base)
		{
			if (instance == null)
			{
				synchronized (ScreemTimerListener.class)
				{
					if (instance == null)
					{
						// The instance is created inside the synchronized block after a second
						// null check, so concurrent first calls create only one.
						instance = new ScreemTimerListener(base.getApplicationContext());
					}
				}
			}
			return instance;
		}

		@Override
		public void handleTick(long millisUntilFinished)
		{

		}

        @Override
        public void handleFinish()
        {
            closeScreen();
        }

		public void closeScreen()
		{
			// The timer and listener are dropped first, so the next touch builds a fresh timer
			// through setScreenOFFTimer.
			if (null != sScreenOFFTimer)
			{
				sScreenOFFTimer.cancel();
				sScreenOFFTimer = null;
				AutoLockCountDown.setListener(null, true);
			}

			timerStop = true;

			// If the package has no launch intent, only the timer state is cleared.
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.android.clickpowerkey");

			if (LaunchIntent != null)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// isInteractive exists from API 20. Older versions use isScreenOn to check whether
				// the screen is on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
				{
					if (pm.isInteractive())
					{
						// No animation and no history, so the launched activity leaves nothing on
						// the back stack.
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(LaunchIntent);
					}
				}
				else
				{
					if (pm.isScreenOn())
					{
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(LaunchIntent);
					}
				}
			}
		}
	}
}
