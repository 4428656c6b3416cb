/*
 * Stand-in: the weight scale on the tablet's USB serial port (/dev/ttyUSB0), behind the native
 * com.elsalia.uartdemo.UartControl, whose libUartControl.so Robolectric can't load. It is a
 * Robolectric shadow of that class: the port opens, and what a run or a test sends as the scale
 * comes out of receiveMsgUart in order. Registered for every start in robolectric.properties
 * (shadows, instrumentedPackages).
 */
package com.elsalia.host;

import com.elsalia.uartdemo.UartControl;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UartControl.class)
public class ScaleStandIn {

    /** The bytes the scale has sent that the app has not read yet. */
    private static final Queue<Integer> fromScale = new ConcurrentLinkedQueue<>();

    /** Puts text on the serial line, as the scale does with each reading. */
    public static void send(String text) {
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            fromScale.add(b & 0xff);
        }
    }

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Opens the port: any positive number is a file descriptor. */
    @Implementation
    protected static int openUart(String deviceName) {
        return 3;
    }

    @Implementation
    protected static int setUart(int dataBaudRate) {
        return 0;
    }

    /** Fills rxBuff with what the scale sent, up to its length; returns the count. */
    @Implementation
    protected static int receiveMsgUart(int[] rxBuff) {
        int n = 0;
        Integer b;
        while (n < rxBuff.length && (b = fromScale.poll()) != null) {
            rxBuff[n++] = b;
        }
        return n;
    }
}
