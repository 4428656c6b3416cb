/*
 * Callbacks for a device connecting, disconnecting and delivering a received byte packet.
 */
package com.elsalia.dc;

public interface EquipListener {

	void EquipConnected();

	void EquipDisconnected();

	void receive(byte[] byData);
}
