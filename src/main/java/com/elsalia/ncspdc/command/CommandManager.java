package com.elsalia.ncspdc.command;

import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

/**
 * Singleton class used for creating instances of RVCCommand.<br>
 * Also let the ncs commander use the method to add device status
 * change listener (Observer Pattern)
 */
public class CommandManager {

    /**
     * Shared by every CommandManager instance. Only the first construction that finds them null
     * creates and wires them.
     */
    protected static RVCCommand mRVCCommand = null;
    protected static DeviceStatusRecord deviceStatusRecord = null;

    public CommandManager() {
        init();
    }

    private void init() {
        if (deviceStatusRecord == null) {
            deviceStatusRecord = getDeviceStatusRecordInstance();
        }
        if (mRVCCommand == null) { // getRVCCommandInstance() can be called by other class
            mRVCCommand = getRVCCommandInstance();
            
            // Only the low byte of the DC equipment address is kept, e.g. 0x1A2B becomes 0x2B.
            // With no DC equipment entry, the field is left as RVCCommand set it.
            if(FloorPlanManager.getEquipments().get("ID_EQUIPMENT_DC") != null){
            	mRVCCommand.dc_source_address = ((Equipment) (FloorPlanManager.getEquipments().get("ID_EQUIPMENT_DC"))).getAddress() & 0x00FF;
            }
            
            mRVCCommand.setRVCCommanderListener(deviceStatusRecord);
            mRVCCommand.init();
        }
    }
    
    /**
     * init() wires the command only while this field is null. A command created here first is
     * returned to init() without dc_source_address, the listener or init() being applied.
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
