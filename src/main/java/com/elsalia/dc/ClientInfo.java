package com.elsalia.dc;

/**
 * Plain holder pairing a device name with a channel number.
 * The channel is the client id (DCCenter.DC_CLIENT_*); the name is "" when nothing is connected.
 */
public class ClientInfo {
	public String mDeviceName;
	public int mChannel;

	public ClientInfo(int nChannel, String strDeviceName) {
		mChannel = nChannel;
		mDeviceName = strDeviceName;
	}

	public int getID() {
		return mChannel;
	}

	public String getName() {
		return mDeviceName;
	}
}
