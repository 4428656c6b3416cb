package com.elsalia.ncspdc.command;

import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

/**
 * Singleton class used for creating instances of RVCCommand.<br>
 * Also let the ncs commander use the method to add device status
 * change listener (Observer Pattern)
 */
public class CommandManager {

    /**
     * Shared by every CommandManager instance. The first construction creates the record if it is
     * null and wires the command once, even if the command was already created elsewhere.
     */
    protected static RVCCommand mRVCCommand = null;
    protected static DeviceStatusRecord deviceStatusRecord = null;
    private static boolean mRVCCommandWired = false;

    public CommandManager() {
        init();
    }

    private void init() {
        if (deviceStatusRecord == null) {
            deviceStatusRecord = getDeviceStatusRecordInstance();
        }
        if (!mRVCCommandWired) { // getRVCCommandInstance() can be called by other class
            mRVCCommandWired = true;
            mRVCCommand = getRVCCommandInstance();
            
            // Only the low byte of the DC equipment address is kept, e.g. 0x1A2B becomes 0x2B.
            // With no DC equipment entry, the field is left as RVCCommand set it.
            if(FloorPlanManager.getEquipments().get("ID_EQUIPMENT_DC") != null){
            	mRVCCommand.dc_source_address = FloorPlanManager.getEquipments().get("ID_EQUIPMENT_DC").getAddress() & 0x00FF;
            }
            
            mRVCCommand.setRVCCommanderListener(deviceStatusRecord);
            mRVCCommand.init();
        }
    }
    
    /**
     * init() wires the command once. A command created here first is still given
     * dc_source_address, the listener and init() by the first CommandManager construction.
     */
    public static RVCCommand getRVCCommandInstance() {
        if (mRVCCommand == null) {
            mRVCCommand = new RVCCommand();
        }
        return mRVCCommand;
    }

    /**
     * Always creates a new record. init() calls it only while the field is null.
     */
    private static DeviceStatusRecord getDeviceStatusRecordInstance() {
        deviceStatusRecord = new DeviceStatusRecord();
        return deviceStatusRecord;
    }

    public boolean isTravelLockAndEngaged() {
        return deviceStatusRecord.isTravelLockAndEngaged();
    }

    public boolean isTravelLock() {
        return deviceStatusRecord.isTravelLock();
    }
}
