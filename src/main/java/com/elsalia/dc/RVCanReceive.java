/*
 * Caches the latest packet for each pair of type and IO address reported by the subsystems, and
 * packs that cache into one byte buffer on request. recive skips type 4096 and parserEquip routes
 * the rest: listed types go to the cache, type 6 is first filtered by voltage change, types 17 and
 * 18 are cached and then handled by HVACAgent, and type 22 steps the BackUpdate BCM update. A
 * false result means a packet repeated the cached state; unlisted types return true.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.util.Log;

import com.elsalia.background.BackUpdate;
import com.elsalia.background.HVACAgent;
import com.elsalia.common.ReceiveData;
import com.elsalia.ncspdc.agent.BcmAgent;

import java.util.ArrayList;

public class RVCanReceive implements UIListener {
	private Activity mAct;
	private static RVCanReceive sThis = null;
	private ReceiveData mReceive;
	/**
	 * Last accepted voltage per IO address, where -1 means no reading yet.
	 */
	private float[] nVoltageValue = new float[5];
	private ArrayList<ReceiveData> maryState = new ArrayList<ReceiveData>();

	public RVCanReceive() {
		for (int i = 0; i < 5; i++) {
			nVoltageValue[i] = -1;			
		}
	}

	public static RVCanReceive getInstance() {
		if (sThis == null) {
			sThis = new RVCanReceive();
		}
		return sThis;
	}

	public void init(Activity act) {
		this.mAct = act;
	}

	@Override
	public Boolean recive(ReceiveData receive) {
		// type 4096 is a raw byte packet and is not tracked here
		if (receive.getType() != 4096) {
			return parserEquip(receive);
		}
		return true;
	}

	private boolean parserEquip(ReceiveData receive) {
		// 检测子系统上报的数据
		switch (receive.getType()) {
		case 5:
		case 9:
		case 10:
		case 19:
		case 30:
		case 35:
		case 36:
		case 37:
		case 38:
		case 41:
			return updateEquipState(receive);
		case 6:
			return updateVoltageState(receive);
		case 17:
			updateEquipState(receive);
			HVACAgent hvac = HVACAgent.getInstance();
			return hvac.processReceive(receive);
		case 18:
			updateEquipState(receive);
			hvac = HVACAgent.getInstance();
			return hvac.processReceive(receive);
		case 22:
			return updateBCMUpdate(receive);
		}
		return true;
	}

	/**
	 * Layout: a 2-byte little-endian entry count, then for each entry a 2-byte little-endian
	 * length followed by its bytes, built in a 1024-byte work array. For example, one cached
	 * 6-byte packet gives 01 00 06 00 plus the 6 bytes, 10 bytes in all. Each cached packet is
	 * also replayed to HVACAgent.
	 */
	public byte[] getCurrentState() {
		byte[] byBuffer = new byte[1024];
		int nPos = 2;
		for (int i = 0; i < maryState.size(); i++) {
			ReceiveData receive = maryState.get(i);
			HVACAgent hvac = HVACAgent.getInstance();
			hvac.processReceive(receive);			
			byte[] byState = receive.getByte();
			int nDataLen = byState.length;
			byBuffer[nPos + 1] = (byte) ((nDataLen >> 8) & 0xFF);
			byBuffer[nPos] = (byte) (nDataLen & 0xFF);
			System.arraycopy(byState, 0, byBuffer, nPos + 2, nDataLen);
			nPos += (nDataLen + 2);
		}
		int nSize = maryState.size();
		byBuffer[1] = (byte) ((nSize >> 8) & 0xFF);
		byBuffer[0] = (byte) (nSize & 0xFF);
		byte[] byBuffer2 = new byte[nPos];
		System.arraycopy(byBuffer, 0, byBuffer2, 0, nPos);		
		return byBuffer2;
	}

	private Boolean updateVoltageState(ReceiveData receive) {
		if (receive.ioAddress != 0x02) {
			updateEquipState(receive);
			return true;
		}
		// The raw value is 16-bit little-endian in 0.05 V steps, so data {0x10, 0x01} gives 272,
		// which is 13.6 V.
		final int nValue = ((receive.data[1] & 0xFF) << 8)
				+ (receive.data[0] & 0xFF);
		final float fVoltage = nValue * 0.05F;
		// A change of less than 0.2 V from the stored reading is dropped and returns false. The
		// first reading always passes, because the slot starts at -1.
		if (Math.abs(fVoltage - nVoltageValue[receive.ioAddress]) < 0.2) {
			return false;
		}
		nVoltageValue[receive.ioAddress] = fVoltage;
		updateEquipState(receive);
		return true;
	}

	/**
	 * If an entry with the same type and IO address exists, identical bytes return false and
	 * different bytes replace it. If no entry matches, a rebuilt copy is appended.
	 */
	private boolean updateEquipState(ReceiveData receive) {
		for (int i = 0; i < maryState.size(); i++) {
			ReceiveData receiveState = maryState.get(i);
			if (receive.getType() == receiveState.getType()
					&& receive.getIOAddress() == receiveState.getIOAddress()) {
				if (isSameReceive(receive, receiveState)) {
					return false;
				}
				ReceiveData rece = new ReceiveData();
				rece.fromBytes(receive.getByte());
				maryState.set(i, rece);
				return true;
			}
		}
		ReceiveData rece = new ReceiveData();
		rece.fromBytes(receive.getByte());
		maryState.add(rece);
		Log.i("debug", "maryState: " + maryState.size());
		return true;
	}

	private boolean isSameReceive(ReceiveData rece1, ReceiveData rece2) {
		byte[] byData1 = rece1.getByte();
		byte[] byData2 = rece2.getByte();
		if (byData1.length != byData2.length) {
			return false;
		}
		for (int i = 0; i < byData1.length; i++) {
			if (byData1[i] != byData2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Acts on BCM update replies by IO address. For 0x10 and 0x23, a non-zero first data byte sets
	 * state 3 or 5; otherwise command 0x20 or 0x30 is sent. 0x20 starts sending data in state 1 or
	 * acks in state 4. 0x30 and 0x40 set state 6.
	 */
	private boolean updateBCMUpdate(ReceiveData receive) {
		BackUpdate update = BackUpdate.getInstance();
		switch (receive.getIOAddress()) {
		case 0x10:
			BcmAgent bcm = new BcmAgent();
			if (receive.data[0] != 0) {
				update.setState(3);
				break;
			}
			bcm.sendCommand(0x20);
			break;
		case 0x20:
			if (update.getState() == 1) {
				update.startSendData();
			} else if(update.getState() == 4){
				update.setSendAck();			
			}
			break;
		case 0x23:
			bcm = new BcmAgent();
			if (receive.data[0] != 0) {
				update.setState(5);
				break;
			}
			bcm.sendCommand(0x30);
			break;
		case 0x30:
			update.setState(6);
			break;
		case 0x40:
			update.setState(6);
			break;
		}
		return true;
	}

	/**
	 * Walks backwards so that removing an entry does not shift entries still to be checked. Type 6
	 * also resets voltage slots 0 to 2, but an empty cache returns before that reset.
	 */
	public void clearType(int nType) {
		if (maryState.isEmpty())
			return;
		for (int i = maryState.size() - 1; i >= 0; i--) {
			ReceiveData receiveState = maryState.get(i);
			if (receiveState.getType() == nType) {
				maryState.remove(i);
			}
		}
		if (nType == 6) {
			nVoltageValue[0] = -1;
			nVoltageValue[1] = -1;
			nVoltageValue[2] = -1;
		}
	}
}
