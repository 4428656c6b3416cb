/*
 * Receives BLEControl events: scan results on the UI thread, plus connection, discovery and
 * incoming data.
 */
package com.elsalia.dc;

import android.bluetooth.BluetoothDevice;

public interface BLEListener
{
	 void AddDevice( final BluetoothDevice device, final int rssi,
	    		final byte[] scanRecord );
	 void DeviceConnected();
	 void DeviceDisConnected();
	 void ServiceDiscovered();
	 void Notification(byte[] btData);
}
