/*
 * Declares static native serial port operations backed by the UartControl library, which is loaded
 * once when the class is initialized.
 */
package com.elsalia.uartdemo;

import android.util.Log;

/**
 * JNI
 * 封装串口通信的native方法
 */

public class UartControl {

    private static final String TAG = "UartControl";

    // 加载动态库
    static {
        try {
            // A load failure is only logged; calling any native method afterwards then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("UartControl");
            Log.i(TAG,"Trying to load libUartControl.so");
        }
        catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING:could not load libUartControl.so");
        }
    }

    /*串口操作系列方法*/
    public native static int  openUart(String deviceName);
    public native static void closeUart(int fd);
    public native static int  setUart(int dataBaudRate);
    public native static int  sendMsgUart(int data[]);
    public native static int  receiveMsgUart(int rxBuff[]);

}
