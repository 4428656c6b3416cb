package com.elsalia.ncspdc.reminder;

/*
Low Battery Warning handler
 */

public interface LowPowerReminder {

    /**
     * Invoked to deliver the low battery warning; implementers decide how it is shown.
     */
    void lowPowerNotice();

}
