/*
 * Pairs a BluetoothDevice with an int status that tracks pairing progress in a device list. A new
 * entry always starts at STATUS_OTHERS, and the status only changes through setDeviceStatus. No
 * check limits the value to the three constants.
 */
package com.elsalia.ncspdc.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceExtraInfo {
    private BluetoothDevice bluetoothDevice;
    private int deviceStatus;

    public static final int STATUS_OTHERS = 0;
    public static final int STATUS_PARING = 1;
    public static final int STATUS_CONNECTED = 2;

    public BluetoothDeviceExtraInfo(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
        deviceStatus = STATUS_OTHERS;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setDeviceStatus(int status) {
        this.deviceStatus = status;
    }
}
