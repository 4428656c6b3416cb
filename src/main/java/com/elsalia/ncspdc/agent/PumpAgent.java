/*
 * Sends water-pump commands as type-9 SendData through the UIControl singleton, and reads pump
 * state from the shared DeviceStatusRecord.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.WaterPumpStatus;

public class PumpAgent extends CommandManager {
    public WaterPumpStatus getWaterPumpStatus() {
        return DeviceStatusRecord.getWaterPumpStatus();
    }

    public void sendCommand(int groupId, int action) {
        SendData send = new SendData();
        send.type = 9; // water pump
        // Only the low byte of action is sent.
        send.operate = (byte) action;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }
}
