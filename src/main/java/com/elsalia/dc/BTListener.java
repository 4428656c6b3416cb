package com.elsalia.dc;

/**
 * Told of the phone apps' traffic and connections over Bluetooth (see BTClientManager).
 */
public interface BTListener {

	/** Bytes received from a phone. */
	void read(byte[] byData);

	/** Bytes sent to a phone. */
	void write(byte[] byData);

	void deviceConnect(String strMac);

	void Disconnected();
}
