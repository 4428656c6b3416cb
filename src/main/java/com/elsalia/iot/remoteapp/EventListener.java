/*
 * Callback that receives a system event passed as a String.
 */
package com.elsalia.iot.remoteapp;

public interface EventListener {
    public void processSysEvent(String event);
}
