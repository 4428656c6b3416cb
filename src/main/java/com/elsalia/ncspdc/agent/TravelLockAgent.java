package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;

public class TravelLockAgent extends CommandManager {
    public void sendCommand() {
        SendData send = new SendData();
        send.type = 31; // binding
        send.ioAddress = 23; // travel lock binding

        // One byte for the group mapping, then one switch bitmap per group 1–6. Group 2 is 0x00
        // while the others are 0xFF.
        send.data = new byte[7];
        send.data[0] = (byte) 0xFF; // groupID mapping
        send.data[1] = (byte) 0xFF; // swBitmap group1
        send.data[2] = (byte) 0x00; // swBitmap group2
        send.data[3] = (byte) 0xFF; // swBitmap group3
        send.data[4] = (byte) 0xFF; // swBitmap group4
        send.data[5] = (byte) 0xFF; // swBitmap group5
        send.data[6] = (byte) 0xFF; // swBitmap group6

        // ioAddress is fixed at 23, so this check always passes.
        if (send.ioAddress != -1) {
            UIControl ui = UIControl.getInstance();
            ui.send(send);
        }
    }
}
