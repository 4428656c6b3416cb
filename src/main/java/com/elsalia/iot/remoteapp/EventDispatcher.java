/*
 * Keeps one process-wide list of EventListener objects that callers add and remove; eventListeners
 * enumerates a clone, so adding or removing listeners during iteration does not change what that
 * enumeration returns.
 */
package com.elsalia.iot.remoteapp;

import java.util.Enumeration;
import java.util.Vector;

public class EventDispatcher {
    private static Vector<EventListener> listenerList = new Vector<EventListener>();

    public static void addEventListener(EventListener listener) {
        listenerList.addElement(listener);
    }

    public static void removeEventListener(EventListener listener) {
        int i = listenerList.indexOf(listener);

        if (i > -1) {
            listenerList.remove(i);
        }
    }

    public static Enumeration<EventListener> eventListeners() {
        return ((Vector) listenerList.clone()).elements();
    }
}
