/*
 * Holds one received frame: fromBytes parses a 7-byte header and an optional payload, getByte
 * rebuilds the same bytes, and the other getters format fields as text. The header stores type,
 * host address and I/O address as big-endian 16-bit values, then a one-byte result.
 */
package com.elsalia.common;

public class ReceiveData {
	public short type;
	public short hostAddress;
	public short ioAddress;
	public byte result;
	public byte[] data;
	
	/**
	 * Needs at least 7 bytes or indexing throws; with exactly 7, data stays null. For example, 00
	 * 11 00 01 00 05 0B plus two bytes give type 0x11, host 1, I/O address 5, result 0x0b and a
	 * two-byte payload.
	 */
	public void fromBytes(byte[] byData) {
		type = getShort(byData[0], byData[1]);
		hostAddress = getShort(byData[2], byData[3]);
		ioAddress = getShort(byData[4], byData[5]);
		result = byData[6];
		data = null;
		if(byData.length > 7) {
			int nDataLen = byData.length - 7;
			data = new byte[nDataLen];
			System.arraycopy(byData, 7, data, 0, nDataLen);
		}
	}
	
	public byte[] getByte() {
		int nLen = 7;
		if(data != null) {
			nLen += data.length;
		}
		
		byte[] byData = new byte[nLen];
		byData[0] = (byte) ((type >> 8) & 0xFF);
		byData[1] = (byte) (type & 0xFF);
		byData[2] = (byte) ((hostAddress >> 8) & 0xFF);
		byData[3] = (byte) (hostAddress & 0xFF);
		byData[4] = (byte) ((ioAddress >> 8) & 0xFF);
		byData[5] = (byte) (ioAddress & 0xFF);
		byData[6] = result;
		
		if(data != null) {
			System.arraycopy(data, 0, byData, 7, data.length);
		}
		
		return byData;
	}
	
	public String getDebugString() {
		String strAddress = String.format("%x:%x:", hostAddress, ioAddress);
		String strDeviceType = Equip.getDeviceTypeString(type);
		String strDeviceOperate = Equip.getDeviceOperateString(result);
		String strData = getDeviceDataString(data);
		String strMessage = String.format("%s %s %s %s\n", strAddress, strDeviceType, strDeviceOperate, strData);
		return strMessage;
	}
	
	private short getShort(byte byValueH, byte byValueL) {
		// Masks the low byte so its sign bit is not extended: 0x01 and 0xF4 give 0x01F4 = 500.
		short nValue = (short)(((short)byValueH << 8) + ((short)byValueL & 0xff));
		
		return nValue;
	}
	
	private String getDeviceDataString(byte[] byData) {
		String strData = "";
		if(byData == null) {
			return strData;
		}
		
		return strData;
	}
	
	
	public int getType() {
		return type;
	}
	
	public int getHostAddress() {
		return hostAddress;
	}
	
	public int getIOAddress() {
		return ioAddress;
	}
	
	public String getTypeName() {
		String strType = String.format("%d", type);
		return strType;
	}
	
	public String getName() {
		return "";
	}
	
	public String getAddress() {
		return String.valueOf(ioAddress);
	}
	
	public String getResult() {
		return String.format("%d", result);
	}
	
	/**
	 * Two uppercase hex digits per byte, so 0x20, 0xFF reads "20FF"; null data yields an empty
	 * string.
	 */
	public String getData() {
		String strData = "";
		if(data == null) {
			return strData;
		}
		
		for(int i = 0; i < data.length; i++) {
			String strValue = String.format("%02X", data[i]);
			strData += strValue;
		}
		
		return strData;
	}
	
	public byte[] getData2() {
		return data;
	}
}
