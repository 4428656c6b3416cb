/*
 * Packs and unpacks a message made of a fixed seven-byte header and an optional payload. The
 * header holds type, hostAddress and ioAddress as big-endian shorts, then the one-byte operate
 * code. getByte and fromBytes use the same layout, so each reverses the other. getDebugString
 * builds a one-line text form, using Equip for the type and operate names.
 */
package com.elsalia.common;

public class SendData {
	
	public short type;
	public short hostAddress;
	public short ioAddress;
	public byte operate;
	public byte[] data;
	
	public byte[] getByte()
	{			
		// The header is 2+2+2+1 bytes, and any payload starts at offset 7.
		int nLen = 	7;
		if ( data != null )
		{
			nLen += data.length;
		}
			
		byte[] byData = new byte[nLen];	
		byData[0] = (byte) ((type>>8) &0xff);
		byData[1] = (byte) ((type) &0xff);	
		byData[2] = (byte) ((hostAddress>>8) &0xff);
		byData[3] = (byte) ((hostAddress) &0xff);
		byData[4] = (byte) ((ioAddress>>8) &0xff);
		byData[5] = (byte) ((ioAddress) &0xff);
		byData[6] = operate;	
		
		if (data != null ) {
		
			System.arraycopy(data, 0, byData, 7, data.length);
			
		}
		return byData;
	}	
	public void fromBytes(byte[] byData)
	{		
	
		// fromBytes expects at least seven bytes; a shorter array throws
		// ArrayIndexOutOfBoundsException. Bytes 0x01,0x02 give type 0x0102, and anything past
		// offset 7 becomes a fresh data copy.
		type  = getShort(byData[0], byData[1]);
		hostAddress  = getShort(byData[2], byData[3]);
		ioAddress  = getShort(byData[4], byData[5]);
		operate = byData[6];
		data = null;
		if (byData.length > 7) {
			int nDataLen = byData.length - 7;
			data = new byte[ nDataLen];
			System.arraycopy(byData, 7, data, 0, nDataLen);			
		}
	
	}			
	private short getShort (byte byHigh, byte byLow)
	{
		short sh; 
		sh = byHigh; 
		sh <<= 8; 
		// The low byte is masked because a negative byte widens with all high bits set: without
		// the mask, 0xFF would be -1 and would wipe out the high byte.
		sh |= (byLow & 0xff); 
		return (sh);
	}	
	public String getDebugString()
	{
		String strAddress = String.format("%x:%x:", hostAddress, ioAddress);
		String strDeviceType = Equip.getDeviceTypeString(type);
		String strDeviceOperate = Equip.getDeviceOperateString(operate);
		String strData = getDeviceDataString(data);	
		String strMessage = String.format("%s %s %s %s\n", 
				strAddress, strDeviceType, strDeviceOperate, strData);
		return strMessage;
	}
	
	private String getDeviceDataString(byte[] byData)
	{
		if (byData == null)
			return "";
		String strData = "";
		return strData;
	}
	
	
}
