/*
 * Loads a native UART library once when the class loads and exposes static native calls to open,
 * configure, send to, receive from and close the port.
 */
package com.elsalia.bt;

import android.util.Log;

public class UartControl {
    private static final String TAG = "UartControl";

    private static final int UART_SPEED = 7;
    
    static {
        try {
            System.loadLibrary("UartControl");
            Log.i(TAG, "Trying to load libUartControl.so");
        } catch (UnsatisfiedLinkError ule) {
            // A failed load is only logged, so later native calls throw UnsatisfiedLinkError.
            Log.e(TAG, "WARNING:could not load libUartControl.so");
        }
    }
     
    public boolean connect() {
    	return false;
    }
    
    public static native int openUart(String name);
    public static native int setUart(int speed);
    public static native int sendMsgUart(int[] nBuff);
    public static native int receiveMsgUart(int[] nBuff);
    public static native void closeUart(int dev);
}
