/*
 * Deprecated callback interface with a single no-argument notice method.
 */
package com.elsalia.ncspdc.reminder;

@Deprecated
public interface TravelLockReminder {
    void notice();
}
