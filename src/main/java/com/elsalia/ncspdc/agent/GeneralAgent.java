package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

/**
 * Deprecated. It only forwards listener registration to the deviceStatusRecord inherited from
 * CommandManager.
 */
@Deprecated
public class GeneralAgent extends CommandManager {

	/**
	 * Add a device status on change listener to the DeviceStatusRecord.
	 * The listener will be called on any status change.
	 * 
	 * @param onChangeListener The listener to refresh the device status.
	 */
	public void registerStatusChangeListener(DeviceStatusRecord.DeviceStatusOnChangeListener onChangeListener) {
		// To remove a listener later, pass the same instance to unregisterStatusChangeListener.
		deviceStatusRecord.addStatusChangeListener(onChangeListener);
	}
	
	/**
	 * Remove a device status on change listener from the 
	 * DeviceStatusRecord.
	 * 
	 * @param onChangeListener The listener to be removed
	 */
	public void unregisterStatusChangeListener(DeviceStatusRecord.DeviceStatusOnChangeListener onChangeListener) {
		deviceStatusRecord.removeStatusChangeListener(onChangeListener);
	}
	
	/**
	 * Add a alarm message receiver to the DeviceStatusRecord.
	 * 
	 * @param receiver Message type of receiver.
	 */
	public void registerAlarmMessageReceiver(DeviceStatusRecord.AlarmMessageReceiver receiver) {
		// To remove a receiver later, pass the same instance to unregisterAlarmMessageReceiver.
		deviceStatusRecord.addAlarmMessageReceiver(receiver);
	}
	
	/**
	 * Remove a alarm message receiver from the DeviceStatusRecord.
	 * 
	 * @param receiver Message type of receiver.
	 */
	public void unregisterAlarmMessageReceiver(DeviceStatusRecord.AlarmMessageReceiver receiver) {
		deviceStatusRecord.removeAlarmMessageReceiver(receiver);
	}
}
