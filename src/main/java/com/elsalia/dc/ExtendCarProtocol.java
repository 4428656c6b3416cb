/*
 * Converts between an app-side byte protocol and device messages built through SendData, in both
 * directions. For outgoing traffic, sendData2 reads a two-byte command ID from the start of a
 * payload and hands the payload to a trans* builder; the builder fills a SendData with a type,
 * host address, io address, operate code and optional data, then returns its bytes, or returns
 * null when the ID or input is rejected. For incoming traffic, receiveData reads a two-byte type
 * at offsets 2–3 and a receive* method packs values from offset 9 onward into a short result, most
 * also carrying the address at offset 7. Each result starts with a two-byte item ID followed by a
 * big-endian length that counts the bytes after it. The only outside state touched is the
 * RVCanReceive singleton in transRequestStatusCommand and a LightAgent dimmer map in
 * receiveDimmer.
 */
package com.elsalia.dc;

import android.util.Log;

import com.elsalia.common.SendData;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.model.Light;

import java.util.concurrent.ConcurrentHashMap;

public class ExtendCarProtocol {
	public final static String TAG = "ExtendCarProtocol";
	public final static boolean sbDEBUG = true;

	// 指令ID
	// SysgCAN
	//   itype
    public final static int RequestStatusCommand = 0x0003;
    public final static int GeneratorCommand = 0x0101;
    public final static int GeneratorStatus = 0x0102;
    public final static int AutoGeneratorCommand = 0x0103;
    public final static int BCMGeneratorStatus = 0x0104;
    public final static int BCMVoltageStatus = 0x0201;
    public final static int TankStatus = 0x0301;
    public final static int TankHeaterCommand = 0x0302;
    public final static int TankHeaterStatus = 0x0303;
    public final static int WaterPumpCommand = 0x0401;
    public final static int WaterPumpStatus = 0x0402;
    public final static int WaterHeaterCommand = 0x0501;
    public final static int WaterHeaterStatus = 0x0502;
    public final static int LightCommand = 0x0601;
    public final static int LightStatus = 0x0602;
    public final static int AwningCommand = 0x0701;
    public final static int AwningStatus = 0x0702;
    public final static int HitchCommand = 0x0901;
    public final static int HitchStatus = 0x0902;
    public final static int SlideCommand = 0x0801;
    public final static int SlideStatus = 0x0802;
    public final static int JackCommand = 0x0a01;
    public final static int JackStatus = 0x0a02;
    public final static int TriggerCommand = 0x0b01;
    public final static int TriggerStatus = 0x0b02;
    public final static int NotificationStatus = 0x0004;
    public final static int DimmerLightCommand = 0x0603;
    public final static int DimmerLightStatus = 0x0604;
    public final static int ThermostatCommand = 0x0d01;
    public final static int ThermostatStatus = 0x0d02;
    public final static int RootFanCommand = 0x0d04;
    public final static int RootFanStatus = 0x0d05;
    public final static int AmbientTempStatus = 0x0d03;
    //   ctype
    public static final int ConnectionState = 0x02;
    //   itype
    public static final int FloorPlanDataRequest = 0x0c01;
    public static final int FloorPlanPacketCommand = 0x0c03;
    public static final int FloorPlanDataStatus = 0x0c02;
    public static final int FloorPlanPacketAck = 0x0c04;

	/**
	 * A frame must start with 0xAA 0xFF and carry a big-endian payload length in bytes 5–6. The
	 * array must hold the 7 header bytes plus that length; for example, length bytes 00 05 need at
	 * least 12 bytes. Trailing extra bytes are accepted because the test uses <=, and a null array
	 * throws.
	 */
	public static boolean isProtocol(byte[] byData) {
		int nSync, nID, nLen;

		// This guards the reads up to index 6 below.
		if (byData.length < 7) {
			return false;
		}

		// Masking with 0xff turns the signed byte into 0–255, so 0xAA (which is -86 as a Java
		// byte) compares equal to the int literal.
		nSync = byData[0] & 0xff;
		nID = byData[1] & 0xff;
		nLen = ((byData[5] & 0xff) << 8) + (byData[6] & 0xff);
		if ((nLen + 7 <= byData.length) && (nSync == 0xAA)
				&& (nID == 0xFF)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Accepts only a valid frame whose bytes 7–11 equal five fixed values.
	 */
	public static boolean verifyCommand(byte[] byData) {
		if (!isProtocol(byData)) {
			return false;
		}
		// isProtocol alone only guarantees 7 bytes plus the stated length, so this check is what
		// protects the reads up to index 11.
		if (byData.length < 12) {
			return false;
		}
		if ((byData[7] == (byte) 0x69) && (byData[8] == (byte) 0x41)
				&& (byData[9] == (byte) 0x4F) && (byData[10] == (byte) 0x49)
				&& (byData[11] == (byte) 0x49)) {
			return true;
		}
		return false;
	}

	/**
	 * Logs every byte as two uppercase hex digits with no separators, behind a direction prefix;
	 * bSend true means "Device to DC". For example, {0xAA, 0x05} logs as "Device to DC:AA05".
	 */
	public static void showDebugMessage(byte[] byData, boolean bSend) {
		String strDebug;
		int nLen;

		if(bSend){
			strDebug = "Device to DC:";
		} else {
			strDebug = "DC to Device:";
		}
		nLen = byData.length;
		for (int i = 0; i < nLen; i++) {
			strDebug = strDebug + String.format("%02X", byData[i]);
		}
		strDebug += "\r\n";
		Log.d(TAG, strDebug);
	}

    public static byte[] sendData2(byte[] byData) {
        // Delegates with a receive time of 0.
        return sendData2(byData, 0);
    }

    public static byte[] sendData2(byte[] byData, long nReceiveTime) {
        int nCommandID;

        // The command ID is big-endian in bytes 0–1; for example, 06 01 gives 0x0601 and routes to
        // transLightCommand. Builders read their parameters from byte 4 onward.
        nCommandID = ((byData[0] & 0xff) << 8) + (byData[1] & 0xff);
        switch(nCommandID){
            case RequestStatusCommand:
                return transRequestStatusCommand(byData);
            case GeneratorCommand:
                return transGeneratorCommand(byData);
            case AutoGeneratorCommand:
                return transAutoGeneratorCommand(byData);
            case WaterPumpCommand:
                return transWaterPumpCommand(byData);
            case WaterHeaterCommand:
                return transWaterHeaterCommand(byData);
            case TankHeaterCommand:
                return transTankHeaterCommand(byData);
            case LightCommand:
                return transLightCommand(byData);
            case AwningCommand:
                return transAwningCommand(byData);
            case SlideCommand:
                return transSlideCommand(byData);
            case JackCommand:
                return transJackCommand(byData);
            case HitchCommand:
                return transHitchCommand(byData);
            case TriggerCommand:
                return transTriggerCommand(byData);
            case DimmerLightCommand:
                return transDimmerLightCommand(byData);
            case ThermostatCommand:
                return transThermostatCommand(byData);
            case RootFanCommand:
                return transRoofFanCommand(byData);
            case FloorPlanDataRequest:
                return transFloorPlanRequest(byData);
            case FloorPlanPacketAck:
                return transFloorPlanPacketAck(byData);
        }
        // IDs with no case fall through to null, just like builders that reject short input, so
        // every caller must handle a null result.
        return null;
    }

    /**
     * Bytes 2–3 hold the same type codes the trans* builders put in SendData.type, for example
     * 0x03 for lights and 0x13 for roof fans. None of the receive* methods check length, so a
     * message too short for its offsets throws ArrayIndexOutOfBoundsException. Unhandled types
     * return null.
     */
    public static byte[] receiveData(byte[] byReceive) {
        int nType;

        nType = ((byReceive[2] & 0xff) << 8) + (byReceive[3] & 0xff);
        switch (nType) {
            case 0x03:
                return receiveLight(byReceive);
            case 0x04:
                return receiveSlide(byReceive);
            case 0x05:
                return receiveTankStatus(byReceive);
            case 0x06:
                return receiveBCMVoltageStatus(byReceive);
            case 0x07:
                return receiveAwning(byReceive);
            case 0x08:
                return receiveHitch(byReceive);
            case 0x09:
                return receiveWaterPumpState(byReceive);
            case 0x0A:
                return receiveWaterHeaterState(byReceive);
            case 0x0B:
                return receiveTrigger(byReceive);
            case 0x0E:
                return receiveGeneratorStatus(byReceive);
            case 0x11:
                return receiveThermostat(byReceive);
            case 0x12:
                return receiveThermostatAmbient(byReceive);
            case 0x13:
                return receiveRoofFan(byReceive);
            case 0x19:
                return receiveDimmer(byReceive);
            case 0x1E:
                return receiveBCMGeneratorStatus(byReceive);
            case 0x1F:
                return receiveBCMNotification(byReceive);
            case 0x29:
                return receiveTankHeater(byReceive);
        }
        return null;
    }

    /**
     * Shifts the input right by two bytes into a zero-filled array so that its offsets line up
     * with receiveData's. The type at input bytes 0–1 lands at 2–3, an address at input byte 5
     * lands at 7, and a value at input byte 7 lands at 9.
     */
    public static byte[] receiveData2(byte[] byReceive) {
        byte[] byData = new byte[byReceive.length + 2];

        System.arraycopy(byReceive, 0, byData, 2, byReceive.length);
        return receiveData(byData);
    }

	/**
	 * The state byte 0x02 becomes 0, undoing transLightCommand's mapping of 0 to 2; any other
	 * value passes through. For example, address 5 with state 01 yields 06 02 00 02 05 01.
	 */
	public static byte[] receiveLight(byte[] byReceive) {
		byte[] byResult = new byte[6];
		int nStartIndex = 9;

		byResult[0] = 0x06;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		if (byReceive[nStartIndex] != 0x02) {
			byResult[5] = byReceive[nStartIndex];
		} else {
			byResult[5] = 0x00;
		}
		return byResult;
	}

	/**
	 * Maps 0x02, 0x03 and 0x04 to 0, 1 and 2, the reverse of transAwningCommand. Any other value
	 * leaves byte 5 at 0, because new Java arrays are zero-filled.
	 */
	public static byte[] receiveAwning(byte[] byReceive) {
		byte[] byResult = new byte[6];
		int nStartIndex = 9;

		byResult[0] = 0x07;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		switch (byReceive[nStartIndex]) {
			case 0x02:
				byResult[5] = 0x00;
				break;
			case 0x03:
				byResult[5] = 0x01;
				break;
			case 0x04:
				byResult[5] = 0x02;
				break;
			default:
				break;
		}
		return byResult;
	}

	public static byte[] receiveSlide(byte[] byReceive) {
		byte[] byResult;
		int nStartIndex = 9;

		// Address 0x0a is reported as a jack status (ID 0x0a02) rather than a slide status.
		if (byReceive[7] == 0x0a) {
			return receiveJack(byReceive);
		}
		byResult = new byte[6];
		byResult[0] = 0x08;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		switch (byReceive[nStartIndex]) {
			case 0x02:
				byResult[5] = 0x00;
				break;
			case 0x03:
				byResult[5] = 0x01;
				break;
			case 0x04:
				byResult[5] = 0x02;
				break;
			default:
				break;
		}
		return byResult;
	}

	/**
	 * Reached directly or through receiveSlide (address 0x0a) and receiveHitch (address 0x4a). It
	 * keeps the original address and uses the same 02/03/04 to 0/1/2 mapping as the other motion
	 * devices.
	 */
	public static byte[] receiveJack(byte[] byReceive) {
		byte[] byResult = new byte[6];
		int nStartIndex = 9;

		byResult[0] = 0x0a;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		switch (byReceive[nStartIndex]) {
			case 0x02:
				byResult[5] = 0x00;
				break;
			case 0x03:
				byResult[5] = 0x01;
				break;
			case 0x04:
				byResult[5] = 0x02;
				break;
			default:
				break;
		}
		return byResult;
	}

	public static byte[] receiveHitch(byte[] byReceive) {
		byte[] byResult;
		int nStartIndex = 9;

		// 0x4a is 74, the address transJackCommand sends with type 0x08. Replies from that unit
		// therefore come back here under type 0x08 and are turned into a jack status.
		if (byReceive[7] == 0x4a) {
			return receiveJack(byReceive);
		}
		byResult = new byte[6];
		byResult[0] = 0x09;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		switch (byReceive[nStartIndex]) {
			case 0x02:
				byResult[5] = 0x00;
				break;
			case 0x03:
				byResult[5] = 0x01;
				break;
			case 0x04:
				byResult[5] = 0x02;
				break;
			default:
				break;
		}
		return byResult;
	}

	/**
	 * Collapses the four device codes into two states: 0x01 and 0x05 become 1, and 0x02 and 0x06
	 * become 0. Following transTriggerCommand's own labels, that makes on and release read as 1,
	 * and off and hold read as 0.
	 */
	public static byte[] receiveTrigger(byte[] byReceive) {
		byte[] byResult = new byte[6];
		int nStartIndex = 9;

		byResult[0] = 0x0b;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x02;
		byResult[4] = byReceive[7];
		switch (byReceive[nStartIndex]) {
			case 0x01:
				byResult[5] = 0x01;
				break;
			case 0x02:
				byResult[5] = 0x00;
				break;
			case 0x05:
				byResult[5] = 0x01;
				break;
			case 0x06:
				byResult[5] = 0x00;
				break;
			default:
				break;
		}
		return byResult;
	}

	/**
	 * Carries no address and needs at least 16 received bytes. Bytes 9–12 are copied in order.
	 */
	public static byte[] receiveBCMNotification(byte[] byreceive) {
	      byte[] byResult=new byte[9];
	      int nStartIndex = 9;
	      byResult[0] = 0x00;//itype
	      byResult[1] = 0x04;
	      byResult[2] = 0x00;//nLen
	      byResult[3] = 0x05;
	      byResult[4] = byreceive[nStartIndex];
	      byResult[5] = byreceive[nStartIndex + 1];
	      byResult[6] = byreceive[nStartIndex + 2];
	      byResult[7] = byreceive[nStartIndex + 3];
	      // Java bytes are signed, so a value of 0x80 or above counts as not positive here, and
	      // the last byte then falls back to byte 14.
	      if(byreceive[nStartIndex + 6] > 0)
	          byResult[8] = byreceive[nStartIndex + 6];
	      else
	          byResult[8] = byreceive[nStartIndex + 5];
	      return byResult;
	}

	/**
	 * Turns the device mode at byte 8 back into the app's mode index, the reverse of
	 * transThermostatCommand: 0, 11, 12, 20, 14, 15 and 13 become 0 through 6, and an unknown code
	 * reads as 0. Bytes 13, 12 and 11 are copied in reversed order into result bytes 6–8.
	 */
	public static byte[] receiveThermostat(byte[] byreceive)
	{
	    byte[] byResult;
	    int nStartIndex = 9;

	    int nMode = 0;
	    switch(byreceive[8])
	    {
	      case 0:
	          nMode = 0;
	          break;
	      case 11:
	          nMode = 1;
	          break;
	      case 12:
	          nMode = 2;
	          break;
	      case 20:
	          nMode = 3;
	          break;
	      case 14:
	          nMode = 4;
	          break;
	      case 15:
	          nMode = 5;
	          break;
	      case 13:
	          nMode = 6;
	          break;
	      default:
	          break;
	    }
	    byResult=new byte[9];
	    byResult[0]=0x0D;
	    byResult[1]=0x02;
	    byResult[2]=0x00;
	    byResult[3]=0x05;
	    byResult[4]=byreceive[7];
	    byResult[5]= (byte)nMode;
	    byResult[6]=byreceive[nStartIndex+4];
	    byResult[7]=byreceive[nStartIndex+3];
	    byResult[8]=byreceive[nStartIndex+2];
	    return byResult;
	}

	/**
	 * Puts byte 10 ahead of byte 9 so the high byte comes first; for example, received 34 12
	 * becomes 12 34.
	 */
	public static byte[] receiveThermostatAmbient(byte[] byreceive) {
		byte[] byResult = new byte[7];
		int nStartIndex = 9;
	//	0D 03 00 03 XX AmbientHigh AmbientLow
	//	nAddress AmbientHigh AmbientLow
		byResult[0] = 0x0D;
		byResult[1] = 0x03;
		byResult[2] = 0x00;
		byResult[3] = 0x03;
		byResult[4] = byreceive[7];//nAddress
		byResult[5] = byreceive[nStartIndex + 1];
		byResult[6] = byreceive[nStartIndex];
		return byResult;
	}

	public static byte[] receiveRoofFan(byte[] byreceive){
		byte[] byResult;
		int nStartIndex = 9;

		byResult = new byte[8];
		byResult[0] = 0x0D;//itype
		byResult[1] = 0x05;
		byResult[2] = 0x00;//nLen
		byResult[3] = 0x04;
		byResult[4] = byreceive[7];//nAddress

		// Byte 11 packs a dome value in bits 2–5 and the direction in bits 0–1. Masking after the
		// shift discards sign extension. For example, 0x51, which is what transRoofFanCommand
		// sends for an open dome with direction 1, gives nDC 4 and direction 1.
		int nDC = (byreceive[nStartIndex + 2] >> 2) & 0xF;
		int nDirection = byreceive[nStartIndex + 2] & 0x3;
// byResult[5] nCoverStatus
// byResult[6] nFanSpeed
// byResult[7] nFanControl
		if (nDC == 4)
			byResult[5] = 1;
		else
			byResult[5] = 0;
		// The 0xFF mask is needed so that 200 (0xC8) matches as a positive value. Speeds 0, 50,
		// 100 and 200 become levels 0–3, the reverse of transRoofFanCommand, and any other speed
		// becomes 0.
		switch(byreceive[nStartIndex + 1] & 0xFF){
			case 0:
				byResult[6] = 0;
				break;
			case 50:
				byResult[6] = 1;
				break;
			case 100:
				byResult[6] = 2;
				break;
			case 200:
				byResult[6] = 3;
				break;
			default:
				byResult[6] = 0;
				break;

		}
		byResult[7] = (byte) nDirection;
		return byResult;
	}

	/**
	 * Carries no address and reports a single state byte, with 0x02 reported as 0 and any other
	 * value passed through.
	 */
	public static byte[] receiveGeneratorStatus(byte[] byreceive) {
		byte[] byResult = new byte[5];
		int nStartIndex = 9;

		byResult[0] = 0x01;//itype
		byResult[1] = 0x02;
		byResult[2] = 0x00;//nLen
		byResult[2] |= 1 << 8;
		byResult[3] = 0x01;//nLen
	    if(byreceive[nStartIndex] != 0x02)
	        byResult[4] = byreceive[nStartIndex];
	    else
	        byResult[4] = 0;
	    return byResult;
	}

	/**
	 * Carries no address and needs at least 16 received bytes. It picks bytes 10, 15, 14, 13 and
	 * 12 in that order, matching the field labels below.
	 */
	public static byte[] receiveBCMGeneratorStatus(byte[] byreceive) {
		byte[] byResult;
		int nStartIndex = 9;

		byResult = new byte[9];
		byResult[0] = 0x01;//itype
		byResult[1] = 0x04;
		byResult[2] = 0x00;//nLen
		byResult[3] = 0x05;
		byResult[4] = byreceive[nStartIndex + 1];//NGS
		byResult[5] = byreceive[nStartIndex + 6];//ACPowerPresent
		byResult[6] = byreceive[nStartIndex + 5];//AutoGenState
		byResult[7] = byreceive[nStartIndex + 4];//CoachRaw
		byResult[8] = byreceive[nStartIndex + 3];//GeneratorCoolantTemp
		return byResult;
	}

	/**
	 * Swaps bytes 9 and 10 so the voltage appears high byte first.
	 */
	public static byte[] receiveBCMVoltageStatus(byte[] byreceive) {
		byte[] byResult;
		int nStartIndex = 9;

		byResult = new byte[7];
		byResult[0] = 0x02;//itype
		byResult[1] = 0x01;
		byResult[2] = 0x00;//nLen
		byResult[3] = 0x03;
		byResult[4] = byreceive[7];//nAddress
		byResult[5] = byreceive[nStartIndex + 1];//voltage high byte
		byResult[6] = byreceive[nStartIndex + 0];//voltage low Byte
		return byResult;
	}

	/**
	 * Unlike the voltage and ambient methods, this copies bytes 9 and 10 in their received order.
	 */
	public static byte[] receiveTankStatus(byte[] byreceive) {
		byte[] byResult;
		int nStartIndex = 9;

		byResult = new byte[7];
		byResult[0] = 0x03;//itype
		byResult[1] = 0x01;
		byResult[2] = 0x00;//nLen
		byResult[3] = 0x03;
		byResult[4] = byreceive[7];//nAddress
		byResult[5] = byreceive[nStartIndex + 0];//nCurrent
		byResult[6] = byreceive[nStartIndex + 1];//nVoltage
		return byResult;
	}

	/**
	 * State 0x02 is reported as 0, the value transWaterPumpCommand maps to 0x02; any other state
	 * passes through.
	 */
	public static byte[] receiveWaterPumpState(byte[] byreceive) {
		byte[] byResult = new byte[5];
		int nStartIndex = 9;

		byResult[0] = 0x04;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x01;
	    if (byreceive[nStartIndex] != 0x02)
	        byResult[4] = byreceive[9];
	    else
	        byResult[4] = 0;
	    return byResult;
	}

	/**
	 * Maps 0x02 and 0x07–0x09 to 0–3, the reverse of transWaterHeaterCommand. Any other code
	 * reports 4, a value no command produces.
	 */
	public static byte[] receiveWaterHeaterState(byte[] byreceive) {
		byte[] byResult = new byte[5];
		int nStartIndex = 9;

		byResult[0] = 0x05;
		byResult[1] = 0x02;
		byResult[2] = 0x00;
		byResult[3] = 0x01;
	    switch(byreceive[nStartIndex])
	    {
	            case 0x02:
	                byResult[4] = 0;
	                break;
	            case 0x07:
	                byResult[4] = 0x01;
	                break;
	            case 0x08:
	                byResult[4] = 0x02;
	                break;
	            case 0x09:
	                byResult[4] = 0x03;
	                break;
	            default:
	                byResult[4] = 0x04;
	                break;
	    }
	    return byResult;
	}

	public static byte[] transRequestStatusCommand(byte[] byData) {
		SendData sendData;

		if (byData.length < 5) {
			return null;
		}
		// The type at byte 4 is cleared on the RVCanReceive singleton before the request is built.
		// That side effect happens even if the caller never sends the returned bytes.
		RVCanReceive rvcan = RVCanReceive.getInstance();
		rvcan.clearType(byData[4]);
		sendData = new SendData();
		sendData.type = 0x1a;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		// The requested type is sent as the single data byte; operate is left as SendData sets it.
		sendData.data = new byte[1];
		sendData.data[0] = byData[4];
		return sendData.getByte();
	}

	public static byte[] transGeneratorCommand(byte[] byData) {
		int nCommand;
		SendData sendData;
		if (byData.length < 5) {
			return null;
		}
		// Byte 4 is sign-extended, so 0x80 and above become negative and end up in the default
		// branch.
		nCommand = byData[4];
		sendData = new SendData();
		sendData.type = 0x0e;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		switch (nCommand) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x01;
				break;
			case 2:// start
				sendData.operate = 0x0a;
				break;
			default:
				// Only 0, 1 and 2 are accepted; anything else returns null and nothing is sent.
				return null;
		}
		return sendData.getByte();
	}

	/**
	 * Performs no range check: the command byte is passed through as the second data byte, after a
	 * zero.
	 */
	public static byte[] transAutoGeneratorCommand(byte[] byData) {
		int nCommand;
		SendData sendData;
		if (byData.length < 5) {
			return null;
		}
		nCommand = byData[4];
		sendData = new SendData();
		sendData.type = 0x15;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		sendData.data = new byte[2];
		sendData.data[0] = 0x00;
		sendData.data[1] = (byte) nCommand;
		return sendData.getByte();
	}

	/**
	 * App value 0 becomes 0x02, the code receiveWaterPumpState turns back into 0, and 1 becomes
	 * 0x01. Any other value returns null.
	 */
	public static byte[] transWaterPumpCommand(byte[] byData) {
		int nCommand;
		SendData sendData;
		if (byData.length < 5) {
			return null;
		}
		nCommand = byData[4];
		sendData = new SendData();
		sendData.type = 0x09;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		switch (nCommand) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x01;
				break;
			default:
				return null;
		}
		return sendData.getByte();
	}

	/**
	 * Maps 0–3 to 0x02, 0x07, 0x08 and 0x09; any other value returns null.
	 */
	public static byte[] transWaterHeaterCommand(byte[] byData) {
		int nCommand;
		SendData sendData;
		if (byData.length < 5) {
			return null;
		}
		nCommand = byData[4];
		sendData = new SendData();
		sendData.type = 0x0a;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		switch (nCommand) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x07;
				break;
			case 2:
				sendData.operate = 0x08;
				break;
			case 3:
				sendData.operate = 0x09;
				break;
			default:
				return null;
		}
		return sendData.getByte();
	}

	public static byte[] transTankHeaterCommand(byte[] byData) {
		SendData sendData;
		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x29;
		sendData.hostAddress = 0x00;
		// Tank 1 goes to address 0x22 (34), and any other value goes to 0x23 (35);
		// receiveTankHeater maps those addresses back to 1 and 2.
		if (byData[4] == 1) {// Tank 1
			sendData.ioAddress = (short) 0x22;
		} else {// Tank 2
			sendData.ioAddress = (short) 0x23;
		}
		sendData.operate = byData[5];
		if (sendData.operate == 0) {
			sendData.operate = 2;
		}
		return sendData.getByte();
	}

	/**
	 * Byte 4 is the light address and byte 5 the state. A state of 0 is sent as 2, and other
	 * values are sent unchanged.
	 */
	public static byte[] transLightCommand(byte[] byData) {
		SendData sendData;

		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x03;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		sendData.operate = byData[5];
		if (sendData.operate == 0) {
			sendData.operate = 2;
		}
		return sendData.getByte();
	}

	/**
	 * The level byte is sent raw as data, and operate is not set.
	 */
	public static byte[] transDimmerLightCommand(byte[] byData) {
		SendData sendData;
		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x19;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		sendData.data = new byte[1];
		sendData.data[0] = byData[5];
		return sendData.getByte();
	}

	/**
	 * Maps 0–2 to 0x02–0x04. Other values leave operate as SendData initialises it, yet a message
	 * is still returned.
	 */
	public static byte[] transAwningCommand(byte[] byData) {
		SendData sendData;
		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x07;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		switch (byData[5]) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x03;
				break;// open
			case 2:
				sendData.operate = 0x04;
				break;// closed
			default:
				break;
		}
		return sendData.getByte();
	}

	/**
	 * Uses the same 0–2 to 0x02–0x04 mapping as awnings, with type 0x04.
	 */
	public static byte[] transSlideCommand(byte[] byData) {
		SendData sendData;
		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x04;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		switch (byData[5]) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x03;
				break;// open
			case 2:
				sendData.operate = 0x04;
				break;// closed
			default:
				break;
		}

		return sendData.getByte();
	}

	/**
	 * Uses the same mapping with type 0x08.
	 */
	public static byte[] transHitchCommand(byte[] byData) {
		SendData sendData;
		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x08;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		switch (byData[5]) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x03;
				break;// open
			case 2:
				sendData.operate = 0x04;
				break;// closed
			default:
				break;
		}
		return sendData.getByte();
	}

	public static byte[] transJackCommand(byte[] byData) {
		SendData sendData;
		int i_type;
		int i_instance;

		if (byData.length < 6) {
			return null;
		}
		// 判断是hitch还是tongue jack

		if (byData[4] == 74) {// tongue jack
			i_type = 0x08;
		} else {
			i_type = 0x04;
		}
		i_instance = byData[4];

		sendData = new SendData();
		sendData.type = (short) i_type;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = (short) i_instance;
		switch (byData[5]) {
			case 0:
				sendData.operate = 0x02;
				break;
			case 1:
				sendData.operate = 0x03;
				break;// open
			case 2:
				sendData.operate = 0x04;
				break;// closed
			default:
				break;
		}
		return sendData.getByte();
	}

	/**
	 * Maps 0 to 0x02, 1 to 0x01, 2 to 0x06 and 3 to 0x05. Other values have no case, so operate
	 * keeps its initial value.
	 */
	public static byte[] transTriggerCommand(byte[] byData) {
		SendData sendData;

		if (byData.length < 6) {
			return null;
		}
		sendData = new SendData();
		sendData.type = 0x0b;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = byData[4];
		switch (byData[5]) {
			case 0:
				sendData.operate = 0x02;//off
				break;
			case 1:
				sendData.operate = 0x01;//on
				break;
			case 2:
				sendData.operate = 0x06;//hold
				break;
			case 3:
				sendData.operate = 0x05;//release
				break;
		}
		return sendData.getByte();
	}

	/**
	 * Has no length check and does not read the payload; every request produces the same type
	 * 0x1000, operate 0x22 message.
	 */
	public static byte[] transFloorPlanRequest(byte[] byData) {
		SendData sendData;

		//AA FF 0C 01 00 07 00 
		//18 00 00 34 00 00 --> 0x01 0x01 0x22
		sendData = new SendData();
		sendData.type = 0x1000;
		sendData.hostAddress = 0x00;
		sendData.ioAddress = 0x00;
		sendData.operate = 0x22;
		return sendData.getByte();
	}

	public static byte[] transFloorPlanPacketAck(byte[] byData) {
		int packetNumber;
		SendData sendData;

		// AA FF 0C 02 00 02 nPacketNumber:2Bytes nStatus 18 00 00 35 nPacketNumber2
		// User Packet Ack(Corrupted)            0x01 0x01 0x35 nPacketNumber2
		// User Packet Ack(correct)7Bytes        0x01 0x01 0x35 0xFF
		if(byData.length < 7)
			return null;
		// Only status 0 produces an acknowledgement; any other status returns null.
		if (byData[6] != 0x00)
			return null;
		// The packet number is big-endian in bytes 4–5, so 00 07 gives 7. The short cast keeps all
		// 16 bits, but numbers above 32767 read as negative shorts.
		packetNumber = ((byData[4] & 0xff) << 8) + (byData[5] & 0xff);
		sendData = new SendData();
		sendData.type = 0x1000;
		sendData.hostAddress = (short) packetNumber;
		sendData.ioAddress = 0x00;
		sendData.operate = 0x35;
		return sendData.getByte();
	}

	/**
	 * Result bytes 5 and 6 copy received bytes 9 and 10, and byte 7 is a flag that starts at 0.
	 */
	public static byte[] receiveDimmer(byte[] byReceive) {
		byte[] byResult = new byte[8];
		int nStartIndex = 9;

		byResult[0] = 0x06;//itype
	    byResult[1] = 0x04;
	    byResult[2] = 0x00;//nLen
	    byResult[3] = 0x04;
	    byResult[4] = byReceive[7];
	    byResult[5] = byReceive[nStartIndex];
	    byResult[6] = byReceive[nStartIndex + 1];
	    byResult[7] = 0;
	    LightAgent lightAgent = new LightAgent();
	    ConcurrentHashMap<Integer, Light> dimmerHashMap = lightAgent.getDimmerHashMap();

	    // The key is the address byte sign-extended to int, so addresses of 0x80 and above look up
	    // negative keys. If no Light matches, the received values stay and the flag stays 0.
	    Light light = dimmerHashMap.get((int) byReceive[7]);
	    if(light != null) {
	    	if(light.isOn()) {
	    		byResult[7] = 1;
	    	} else {
	    		// An off light reports its stored level doubled and truncated to a byte; for
	    		// example, level 50 gives 100.
	    		byResult[5] = (byte)(light.getLevel() << 1);
	    	}
	    }
	    return byResult;
	}

	/**
	 * Reads bytes 4–8, which is why 9 bytes are required. Byte 5 is the app mode 0–6, turned into
	 * the device codes that receiveThermostat maps back; an unknown mode leaves operate unset.
	 */
	public static byte[] transThermostatCommand(byte[] byData) {
	    SendData sendData;

	    if(byData.length < 9)
	        return null;
	    sendData = new SendData();
	    sendData.type = 0x11;
	    sendData.hostAddress = 0;
	    sendData.ioAddress = byData[4];

	    switch (byData[5])
	    {
	        case 0:
	            sendData.operate = 0x00;
	            break;
	        case 6:
	            sendData.operate = 0x0D;
	            break;
	        case 1:
	            sendData.operate = 0x0b;
	            break;
	        case 2:
	            sendData.operate = 0x0c;
	            break;
	        case 3:
	            sendData.operate = 0x14;
	            break;
	        case 4:
	            sendData.operate = 0x0e;
	            break;
	        case 5:
	            sendData.operate = 0x0F;
	            break;
	        default:
	            break;
	    }
	    // Bytes 8 and 7 are sent twice, followed by byte 6; for example, input bytes 6–8 of 01 02
	    // 03 give data 03 02 03 02 01.
	    sendData.data = new byte[5];
	    sendData.data[0] = byData[8];
	    sendData.data[1] = byData[7];
	    sendData.data[2] = byData[8];
	    sendData.data[3] = byData[7];
	    sendData.data[4] = byData[6];
	    return sendData.getByte();
	}

	public static byte[] transRoofFanCommand(byte[] byData) {
	    SendData sendData;
		int SystemStatus, FanMode, SpeedMode;
		int DomeCommand, RainSensor;
		int FanSpeed ;
		int FanDirection;

	    if(byData.length < 8)
	        return null;
	    sendData = new SendData();
	    sendData.type = 0x13;
	    sendData.hostAddress = 0;
	    sendData.ioAddress = byData[4];

		// System status, fan mode, speed mode and the rain sensor bit are always 1. Only dome,
		// direction and speed come from the payload.
		SystemStatus = 1;
		FanMode = 1;
		SpeedMode = 1;
		if(byData[7] == 1)
			FanDirection = 1;
		else
			FanDirection =0;
		if(byData[5] == 1)
			DomeCommand = 4;
		else
			DomeCommand = 0;
		RainSensor = 1;
		// Speed levels 0–3 become 0, 50, 100 and 200, which receiveRoofFan maps back; any other
		// level becomes 0.
		switch(byData[6])
		{
			case 0:
			    FanSpeed = 0;
			    break;
			case 1:
			    FanSpeed = 0x32;
			    break;
			case 2:
			    FanSpeed = 0x64;
			    break;
			case 3:
			    FanSpeed = 0xC8;
			    break;
			default:
			    FanSpeed = 0;
			    break;
		}
		sendData.data = new byte[7];
	    // fan mode, speed mode and system status bits
	    sendData.data[0] = (byte) ((FanMode << 2 & 0xFF) | (SpeedMode << 4) | SystemStatus);
	    sendData.data[1] = (byte) FanSpeed;
	    // dome, direction and rain sensor bits
	    sendData.data[2] = (byte) ((DomeCommand << 2) | FanDirection | (RainSensor << 6 & 0xFF));
	    sendData.data[3] = (byte)0xFF;
	    sendData.data[4] = (byte)0xFF;
	    sendData.data[5] = (byte)0xFF;
	    sendData.data[6] = (byte)0xFF;
	    return sendData.getByte();
	}

	public static byte[] receiveTankHeater(byte[] byReceive) {
	    byte[] byResult = new byte[6];
		int nStartIndex = 9;

	    byResult[0] = 0x03;
	    byResult[1] = 0x03;
	    byResult[2] = 0x00;
	    byResult[3] = 0x02;
	    // Addresses 34 and 35 (0x22 and 0x23, as set in transTankHeaterCommand) become tanks 1 and
	    // 2. Any other address leaves the tank byte at 0.
	    if (byReceive[7] == 34) {// Tank 1
	        byResult[4] = 1;
	    } else if (byReceive[7] == 35) {
	        byResult[4] = 2;// Tank 2
	    }

	    // State 2 is reported as 0, undoing transTankHeaterCommand's mapping of 0 to 2.
	    if (byReceive[nStartIndex] != 2) {
	        byResult[5] = byReceive[nStartIndex];
	    } else {
	        byResult[5] = 0;
	    }
	    return byResult;
	}

}
