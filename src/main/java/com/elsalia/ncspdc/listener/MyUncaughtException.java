package com.elsalia.ncspdc.listener;

import android.util.Log;

/**
 * Only logs a fixed message; the thread and throwable are not used.
 */
public class MyUncaughtException implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.i("MyUncaughtException", "UncaughtExceptionHandler");
    }
}
