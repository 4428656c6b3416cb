/*
 * Callback that receives a ReceiveData payload about schedule status.
 */
package com.elsalia.ncspdc.listener;

import com.elsalia.common.ReceiveData;

public interface DCScheduleStatusListener {
    void receiveStatus(ReceiveData receiveData);
}
