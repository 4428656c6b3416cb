package com.elsalia.ncspdc.utilities;

import android.os.CountDownTimer;

/**
 * The screen-off countdown that ScreenKeeper restarts on each touch. It ticks every second and
 * reports to one static listener; PasscodeCountDown is its sibling for the passcode timer.
 */
public class AutoLockCountDown extends CountDownTimer
{
    private static AutoLockCountDown instance;
    // Length in milliseconds.
    private static long mCountDownTime = 60000;
    private static TimerListener mListener;

    public interface TimerListener
    {
        void handleTick(long millisUntilFinished);

        void handleFinish();
    }

    /**
     * bScreen is ignored, and each call replaces the previous listener.
     */
    public static void setListener(TimerListener listener, boolean bScreen)
    {
        mListener = listener;
    }

    public static AutoLockCountDown getInstance()
    {
        if (instance == null)
            instance = new AutoLockCountDown();

        return instance;
    }

    /**
     * Cancels the running countdown and stores the new length; resumeCountDown starts it.
     */
    public static void setTimer(long time)
    {
        if (instance != null)
            instance.cancel();

        mCountDownTime = time;
        instance = new AutoLockCountDown();
    }

    public AutoLockCountDown()
    {
        super(mCountDownTime, 1000);
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        if (mListener != null)
            mListener.handleTick(millisUntilFinished);
    }

    @Override
    public void onFinish()
    {
        if (mListener != null)
            mListener.handleFinish();
    }

    /**
     * Restarts the shared countdown from the full length, whichever instance this is called on.
     */
    public void resumeCountDown()
    {
        if (instance != null)
            instance.cancel();

        instance = new AutoLockCountDown();
        instance.start();
    }
}
