package com.elsalia.ncspdc.listener;

import android.util.Log;

/**
 * Logs the uncaught throwable and hands it on to the previous default handler.
 */
public class MyUncaughtException implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("MyUncaughtException", "UncaughtExceptionHandler: " + t.getName(), e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
