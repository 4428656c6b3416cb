/*
 * Runs an automatic thermostat mode per zone. When a user command asks for auto, userCommand
 * stores the requested setpoints and fan, and autoTemptureProcess compares the cooler setpoint
 * with the last ambient reading to pick a concrete mode. The chosen zone is appended to maryZone
 * and a Runnable is posted to a background HandlerThread, where sendHVACCommand writes a type 0x11
 * frame through EquipControl. processReceive handles device replies: type 0x12 ambient readings
 * can trigger a new decision, and type 0x11 status frames that disagree with the last command end
 * auto mode. Per-zone state lives in parallel arrays where -1 means unset, and every queue access
 * holds the instance lock.
 */
package com.elsalia.background;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.dc.DCCenter;
import com.elsalia.dc.EquipControl;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.HvacStatus;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class HVACAgent {

	/**
	 * Per-zone lifecycle of a queued send: WAITING after addProcess posts it, RUNNING while
	 * sendHVACCommand writes it, END afterwards; checkProcess cancels the post only in WAITING.
	 */
	private final static int	PROCESS_STATE_WAITING	= 1;
	private final static int	PROCESS_STATE_RUNNING	= 2;
	private final static int	PROCESS_STATE_END		= 3;
	
	/**
	 * Every per-zone array has this length, so valid zones are 0 to 254, which isZoneInRange
	 * checks before any array access.
	 */
	private final static int ZONE_MAX = 0xff;
	
	private int[] mProcessState;
	private int[] mActionState;
	
	private int[] mCoolerTempQuantity;
	private int[] mHeaterTempQuantity;
	private int[] mEnvTempQuantity;
	private int[] mCurrentFan;
	private int[] mCommandMode;
	
	/**
	 * Values from the last type 0x11 reply, except that sendHVACCommand also sets mRealMode when
	 * it writes a mode.
	 */
	private int[] mRealMode;
	private int[] mRealHeaterTemp;
	private int[] mRealCoolerTemp;
	private int[] mRealFan;
	
	private HandlerThread handlerThread;
	private Handler mHandler;
	/**
	 * One Runnable per zone lets removeCallbacks cancel that zone's post, yet each run sends
	 * whichever zone heads maryZone.
	 */
	private Runnable[] mSendCommand;
	private ArrayList<Integer> maryZone;
	
	private boolean[] mbAutoMode;
		
	private static HVACAgent sThis = null;
	
	public static HVACAgent getInstance() {
		if(sThis == null) {
			sThis = new HVACAgent();
			sThis.initValue();
		}
		
		return sThis;
	}
	
	private void initValue() {
		
		handlerThread = new HandlerThread("HvacAutoMode");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mbAutoMode = new boolean[ZONE_MAX];
		
		mProcessState	= new int[ZONE_MAX];
		mActionState 	= new int[ZONE_MAX];
		mCoolerTempQuantity	= new int[ZONE_MAX];
		mHeaterTempQuantity = new int[ZONE_MAX];
		mEnvTempQuantity	= new int[ZONE_MAX];
		mCurrentFan			= new int[ZONE_MAX];
		
		mRealMode = new int[ZONE_MAX];
		mRealHeaterTemp = new int[ZONE_MAX];
		mRealCoolerTemp = new int[ZONE_MAX];
		mRealFan		= new int[ZONE_MAX];
		mCommandMode	= new int[ZONE_MAX];
		
		for(int i = 0; i < ZONE_MAX; i++) {
			clearValue(i);
			// Only set here, not in clearValue, so leaving auto mode keeps the last ambient
			// reading for the next auto request.
			mEnvTempQuantity[i] = -1;
		}
		maryZone = new ArrayList<Integer>();
		
		mSendCommand = new Runnable[ZONE_MAX];
		for(int i = 0; i < ZONE_MAX; i++) {
			mSendCommand[i] = new Runnable() {
				@Override
				public void run() {
					sendHVACCommand();				
				}
			};
		}
	}
	
	private void clearValue(int nIndex) {
		mbAutoMode[nIndex] = false;
		mProcessState[nIndex] = -1;
		mActionState[nIndex] = -1;
		mCoolerTempQuantity[nIndex] = -1;
		mHeaterTempQuantity[nIndex] = -1;
		mCurrentFan[nIndex] = -1;
		
		mRealMode[nIndex] = -1;
		mRealHeaterTemp[nIndex] = -1;
		mRealCoolerTemp[nIndex] = -1;
		mRealFan[nIndex] = -1;
		mCommandMode[nIndex] = -1;
	}

	public boolean userCommand(SendData send) {
		int nZone = send.ioAddress;
		boolean autoSend = false;
		
		if(!isZoneInRange(nZone)) {
			return autoSend;
		}
		
		// These match OPERATE_THERMOSTAT_AUTO_ON and OPERATE_THERMOSTAT_AUTO_ON_2 in Equip; 0x14
		// enters auto whatever the type.
		if((send.type == 0x11 && send.operate == 0x0d) || send.operate == 0x14) {
			if(!hasData(send.data, 5)) {
				return autoSend;
			}
			mbAutoMode[nZone] = true;
			mCommandMode[nZone] = send.operate;
			// Little-endian 16-bit quantity: data[0]=0x20 and data[1]=0x25 give 0x2520 = 9504,
			// which is 24 C or 75.2 F; data[1] is sign-extended, so a high byte of 0x80 or more
			// gives a negative quantity.
			mHeaterTempQuantity[nZone] = (send.data[1] << 8) + (send.data[0] & 0x00ff);
			mCoolerTempQuantity[nZone] = (send.data[3] << 8) + (send.data[2] & 0x00ff);
			mCurrentFan[nZone] = send.data[4];
			autoSend = autoTemptureProcess(nZone);
			// Replaces the auto operate in the caller's frame with the mode just chosen, or else
			// the last mode seen from the device.
			if(mActionState[nZone] != -1) {
				send.operate = (byte) mActionState[nZone];
			} else if(mRealMode[nZone] != -1) {
				send.operate = (byte) mRealMode[nZone];
			}
		} else {
			mbAutoMode[nZone] = false;
			clearValue(nZone);
			checkProcess(nZone);
		}
		
		return autoSend;
	}
	
	/**
	 * Returns false only when an ambient frame repeats the stored reading; every other path,
	 * including an out-of-range zone, returns true.
	 */
	public boolean processReceive(ReceiveData receive) {
		
		int nZone = receive.ioAddress;
		if(!isZoneInRange(nZone)) {
			return true;
		}
		switch(receive.type) {
			case 0x11:
				// hasData runs first because isNotFromSource reads data[0] to data[4].
				if(!hasData(receive.data, 5) || isNotFromSource(receive)) {
					mbAutoMode[nZone] = false;
					clearValue(nZone);
					checkProcess(nZone);
				} else {
					mRealMode[nZone] = receive.result;
					mRealHeaterTemp[nZone] = (receive.data[1] << 8) + (receive.data[0] & 0x00ff);
					mRealCoolerTemp[nZone] = (receive.data[3] << 8) + (receive.data[2] & 0x00ff);
					mRealFan[nZone] = receive.data[4];
					// Reports the auto operate the user sent rather than the device's concrete
					// mode.
					receive.result = (byte) (mCommandMode[nZone] & 0xff);
				}							
				break;
			case 0x12:
				if(!hasData(receive.data, 2)) {
					break;
				}
				int nTempQuantity = (receive.data[1] << 8) + (receive.data[0] & 0x00ff);
				if(mEnvTempQuantity[nZone] == nTempQuantity) {
					return false;
				} else {
					mEnvTempQuantity[nZone] = nTempQuantity;
				}
				
				if(mbAutoMode[nZone]) {
					float fEnvTemperture = getTempertureFromQuantity(mEnvTempQuantity[nZone]);
					float fSetTemperture = getTempertureFromQuantity(mCoolerTempQuantity[nZone]);
					// Only a gap above 2 F re-runs the decision: with a setpoint of 9504 (75.2 F),
					// ambient 9536 (77 F) differs by 1.8 and is ignored, while 9600 (80.6 F)
					// re-queues a send.
					if((fEnvTemperture - fSetTemperture) > 2 || (fEnvTemperture - fSetTemperture) < -2) {
						autoTemptureProcess(nZone);
					}
				} else {
					return true;
				}
				break;
		}
		
		return true;
	}
	
	private boolean isZoneInRange(int nZone) {
		return nZone >= 0 && nZone < ZONE_MAX;
	}
	
	private boolean hasData(byte[] byData, int nLength) {
		return byData != null && byData.length >= nLength;
	}
	
	/**
	 * Returns true when a status frame should end auto mode: the zone is not in auto, or the
	 * reported mode, temperatures or fan differ from the last command. Until both a real mode and
	 * an action exist, frames are accepted.
	 */
	private boolean isNotFromSource(ReceiveData receive) {
		
		int nClientZone = receive.ioAddress;
		if(!mbAutoMode[nClientZone]) {
			return true;
		}
		
		if(mRealMode[nClientZone] == -1 || mActionState[nClientZone] == -1) {
			return false;
		}
		
		int nMode = receive.result;
		int nHeaterTemp = (receive.data[1] << 8) + (receive.data[0] & 0x00ff);
		int nCoolerTemp = (receive.data[3] << 8) + (receive.data[2] & 0x00ff);
		int nFan = receive.data[4];
		
		if(mActionState[nClientZone] != nMode || mHeaterTempQuantity[nClientZone] != nHeaterTemp
				|| mCoolerTempQuantity[nClientZone] != nCoolerTemp || mCurrentFan[nClientZone] != nFan) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when a send was queued. A setpoint at or below ambient picks 0x0b; a
	 * higher one needs a recorded HvacStatus whose source 2 picks 0x0c or source 1 picks 0x0f, and
	 * other sources queue nothing.
	 */
	private boolean autoTemptureProcess(int nZone) {
		if(mEnvTempQuantity[nZone] == -1)
			return false;
		
		float fEnvTemperture = getTempertureFromQuantity(mEnvTempQuantity[nZone]);
		float fSetTemperture = getTempertureFromQuantity(mCoolerTempQuantity[nZone]);
		
		if(fSetTemperture <= fEnvTemperture) {
			mActionState[nZone] = 0x0b;
			// checkProcess first drops any earlier entry and pending post for the zone, so only
			// the newest decision is sent.
			checkProcess(nZone);
			addProcess(nZone);
			return true;
		} else if(fEnvTemperture < fSetTemperture) {
			ConcurrentHashMap<Integer, HvacStatus> hvacdata = DeviceStatusRecord.getHvacHashMap();
			HvacStatus hvacStatus = hvacdata.get(nZone);
			if(hvacStatus == null)
				return false;
			
			if(hvacStatus.getSource() == 2 || hvacStatus.getSource() == 1) {
				int nHeatMode = 0x0f;
				if(hvacStatus.getSource() == 2) {
					nHeatMode = 0x0c;
				}
				mActionState[nZone] = nHeatMode;
				checkProcess(nZone);
				addProcess(nZone);
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	private synchronized void checkProcess(int nZone) {
		
		// Walks backwards so each removal leaves the unvisited indices in place.
		for(int i = maryZone.size() - 1; i >= 0; i--) {
			Integer izone = maryZone.get(i);
			if(nZone == izone.intValue()) {
				maryZone.remove(i);
			}
		}
		
		if(mProcessState[nZone] == PROCESS_STATE_WAITING) {
			mHandler.removeCallbacks(mSendCommand[nZone]);
		}	
	}
	
	private synchronized void addProcess(int nZone) {
		
		maryZone.add(nZone);
		mProcessState[nZone] = PROCESS_STATE_WAITING;
		// Zero delay runs the send as soon as the handler thread is free, off the caller's thread.
		mHandler.postDelayed(mSendCommand[nZone], 0);
	}
	
	// Raw quantity is 1/32 degree steps offset by -273 (Celsius); result is in Fahrenheit
	private float getTempertureFromQuantity(int nQuantity) {
		float fCelsius = -273 + 0.03125f * nQuantity;		
		return getFahrenheitFromCelsius(fCelsius);
	}
	
	/**
	 * For example 24 C gives 9 * 24 / 5 + 32 = 75.2 F.
	 */
	private float getFahrenheitFromCelsius(float fCelsius) {
		return 9 * fCelsius / 5 + 32;
	}
	
	private void sendHVACCommand() {
		
		int nZone;
		synchronized(this) {
			if(maryZone.isEmpty()) {
				return;
			}
			
			nZone = maryZone.get(0);
			maryZone.remove(0);
			mProcessState[nZone] = PROCESS_STATE_RUNNING;
		}
		SendData send = new SendData();
		send.type = 0x11;
		send.ioAddress = (byte) nZone;
		send.operate = (byte) mActionState[nZone];
		byte[] byData = new byte[5];
		// Same little-endian layout that userCommand decodes.
		byData[0] = (byte) (mHeaterTempQuantity[nZone] & 0xff);
		byData[1] = (byte) (mHeaterTempQuantity[nZone] >> 8 & 0xff);
		byData[2] = (byte) (mCoolerTempQuantity[nZone] & 0xff);
		byData[3] = (byte) (mCoolerTempQuantity[nZone] >> 8 & 0xff);
		byData[4] = (byte) (mCurrentFan[nZone]);
		send.data = byData;
		DCCenter dc = DCCenter.getInstance();
		EquipControl equip = dc.getEquipment();
		equip.write(send);
		// Set at write time, before any reply, which lets isNotFromSource start comparing status
		// frames with the command.
		mRealMode[nZone] = mActionState[nZone];
		String strMsg = String.format("Mode = %d, Zone = %d, Temp = %d, Fun = %d", send.operate, send.ioAddress, (mHeaterTempQuantity[nZone]), mCurrentFan[nZone]);
		Log.d("HVAC Agent", strMsg);
		synchronized(this) {
			mProcessState[nZone] = PROCESS_STATE_END;
		}
	}
}
