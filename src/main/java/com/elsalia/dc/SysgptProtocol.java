/*
 * Translates between SendData/ReceiveData and a byte-frame protocol for four light groups. write
 * turns a type-3 SendData into a six-byte switch command and hands it to mConnect, while other
 * types produce null. read parses an incoming frame into a type-3 ReceiveData and passes it to
 * DCCenter; frames that match no rule are dropped.
 */
package com.elsalia.dc;

import android.app.Activity;

import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.utility.BaseDevice;

public class SysgptProtocol extends DataProtocol {

	public static final byte LightGroup1 = 0x08;
	public static final byte LightGroup2 = 0x09;
	public static final byte LightGroup3 = 0x0A;
	public static final byte LightGroup4 = 0x0B;

	public static final byte Switch_state_on = 0x01;	
	public static final byte Switch_state_off = 0x00;
	
	public static final byte RetResult = 0x00;

	public static final byte SetSwitchStatus = 0x0A;
	
	/**
	 * Device version 1 returns false without touching mConnect; any other version initialises the
	 * connection with this protocol.
	 */
	public boolean init(Activity act){
		int nType = BaseDevice.getVersion(act);
		if(nType != 1){
			return mConnect.init(act, this);
		}
		return false;
	}
	
	public void write(SendData send){
		byte[] bySend = CommandTranslate(send);
		mConnect.write(bySend);
		
	}
	
	public void read(byte[] byData){
		ReceiveData receive = ReceiveTranslate(byData);
		DCCenter dc = DCCenter.getInstance();
		if(receive != null)
			dc.read(receive);
	}
	
	
	private byte[] CommandTranslate(SendData send){
		if(send.type != 3)
			return null;
		return setSwitchStatus(send);
	}
	
	private byte[] setSwitchStatus(SendData send){
		// Frame: 0x55, 0x04, 0x0A, 0x00, light group code, switch state. For example, ioAddress 2
		// with operate 1 gives 55 04 0A 00 0A 01.
		byte[] byCommand = {0x55 , 0x04 , 0x0A , 0x00 , getLightItemforAddress(send.ioAddress) ,
				getLightOpeate(send.operate)};
		return byCommand;
	}
	private byte getLightItemforAddress(short address){
		switch(address){
			case 0:
				return LightGroup1;
			case 1:
				return LightGroup2;
			case 2:
				return LightGroup3;
			case 3:
				return LightGroup4;
			default:
				return 0;
		}
	}
	private byte getLightOpeate(byte byOpeate){
		switch(byOpeate){
			case 1:
				return Switch_state_on;
			case 2:
				return Switch_state_off;
			default:
				return 0;
		}
	}
	private ReceiveData ReceiveTranslate(byte[] byData){
		if(byData.length < 5)
			return null;
		// Taken together, the two checks require byte 0 to be 0x55 and byte 2 to be 0x00; byte 4
		// then selects the handler.
		if(byData[0] != 0x55 && byData[0] !=(byte)0x33)
			return null;
		if(byData[2] != 0x00 || byData[0] != 0x55 )
			return null;
		switch(byData[4]){
			case SetSwitchStatus:
				return updateSwitchState(byData);
			default:
				return null;
		}

	}

	/**
	 * Needs at least 8 bytes. Byte 6 names the light group, mapped back to ioAddress 0 to 3. Byte
	 * 7 becomes result 1 for on, 2 for off and 0 for anything else.
	 */
	private ReceiveData updateSwitchState(byte[] byData){
		if(byData.length < 8)
			return null;
		int nDeviceID = byData[6];
		byte nState = byData[7];
		ReceiveData receive = new ReceiveData();
		switch(nDeviceID){
			case LightGroup1:
				receive.type = 3;
				receive.ioAddress = 0;
				receive.result = SwtichStateToResult(nState);
				break;
			case LightGroup2:
				receive.type = 3;
				receive.ioAddress = 1;
				receive.result = SwtichStateToResult(nState);
				break;
			case LightGroup3:
				receive.type = 3;
				receive.ioAddress = 2;
				receive.result = SwtichStateToResult(nState);
				break;
			case LightGroup4:
				receive.type = 3;
				receive.ioAddress = 3;
				receive.result = SwtichStateToResult(nState);
				break;
			default:
				return null;
		}
		return receive;
	}
	
	private byte SwtichStateToResult(byte byState){
		switch (byState){
			case Switch_state_on:
				return 1;
			case Switch_state_off:
				return 2;
			default:
				return 0;
		}
	}
}
