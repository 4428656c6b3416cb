/*
 * Registers and removes device-status listeners on the deviceStatusRecord inherited from
 * CommandManager, so callers receive change callbacks through this agent.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class StatusChangeAgent extends CommandManager {
    public void registerStatusChangeListener(DeviceStatusRecord.DeviceStatusOnChangeListener statusChangeListener) {
        deviceStatusRecord.addStatusChangeListener(statusChangeListener);
    }

    public void unregisterStatusChangeListener(DeviceStatusRecord.DeviceStatusOnChangeListener statusChangeListener) {
        deviceStatusRecord.removeStatusChangeListener(statusChangeListener);
    }
}
