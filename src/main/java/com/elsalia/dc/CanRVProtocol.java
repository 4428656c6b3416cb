package com.elsalia.dc;

import android.app.Activity;

import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.command.RVCDataFormat;

/**
 * RV-C over CAN (version 4). Commands go to RVCCommand, which owns the flexcan service, and the
 * statuses its parser decodes come back through read.
 */
public class CanRVProtocol extends DataProtocol {

	public boolean init(Activity act){
		CommandManager.getRVCCommandInstance().setReceive(this);
		mConnect = new ConnectControl();
		return mConnect.init(act, this);
	}

	/**
	 * Type, host and IO address keep their low byte, as RVCCommand numbers them.
	 */
	public void write(SendData send){
		RVCDataFormat rvcdata = new RVCDataFormat();
		rvcdata.deviceType = (byte) send.type;
		rvcdata.deviceAddress = (byte) send.hostAddress;
		rvcdata.deviceIOAddress = (byte) send.ioAddress;
		rvcdata.operate = send.operate;
		rvcdata.data = send.data;
		CommandManager.getRVCCommandInstance().sendCommand(rvcdata);
	}

	/**
	 * Runs on RVCCommand's threads. False rejects the status, so the screens do not get it.
	 */
	public boolean read(ReceiveData receive){
		return DCCenter.getInstance().read(receive);
	}
}
