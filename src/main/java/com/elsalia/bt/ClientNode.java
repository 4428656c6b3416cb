package com.elsalia.bt;

/**
 * Plain holder pairing a device name with a channel number.
 */
public class ClientNode {
	public String mDeviceName;
	public int mChannel;
}
