/*
 * Lets callers add and remove acknowledgement listeners on the deviceStatusRecord inherited from
 * CommandManager.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class AcknowledgementAgent extends CommandManager {
    private final String TAG = "AckAgent";

    public AcknowledgementAgent() {

    }
    public void registerAckListener(DeviceStatusRecord.AckListener listener) {
        deviceStatusRecord.addAckListener(listener);
    }

    public void unregisterAckListener(DeviceStatusRecord.AckListener listener) {
        deviceStatusRecord.removeAckListener(listener);
    }
}
