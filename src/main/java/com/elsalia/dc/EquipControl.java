/*
 * Process-wide singleton that chooses a DataProtocol from the device version and forwards debug
 * setup, connection queries, connect and writes to it. init must run before the forwarding
 * methods, since each of them dereferences mProtocol.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.widget.TextView;

import com.elsalia.common.SendData;
import com.elsalia.utility.BaseDevice;

public class EquipControl {

	private DataProtocol mProtocol;
	private static EquipControl sThis = null;

	public static EquipControl getInstance() {
		if (sThis == null)
			sThis = new EquipControl();
		return sThis;
	}

	public boolean init(Activity act) {
		// Versions 1 to 3 share SysgptProtocol and 4 uses CanRVProtocol; any other value leaves
		// mProtocol as it was.
		switch (BaseDevice.getVersion(act)) {
		case 1:
		case 2:
		case 3:
			mProtocol = new SysgptProtocol();
			break;
		case 4:
			mProtocol = new CanRVProtocol();
			break;
		}
		return mProtocol.init(act);
	}

	public void debugMode(boolean bDebug, TextView txtSended,
			TextView txtReceived) {
		mProtocol.debugMode(bDebug, txtSended, txtReceived);
	}

	public int getConnected() {
		ConnectControl connect = mProtocol.getConnectControl();
		return connect.getConnected();
	}

	public ConnectControl getConnectControl() {
		return mProtocol.getConnectControl();
	}

	public boolean connect() {
		ConnectControl cc = mProtocol.getConnectControl();
		return cc.connect();
	}

	public void write(SendData send) {
		mProtocol.write(send);
	}

	public void read(byte[] byData) {

	}

}
