package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Tank;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class to provide data and function for fuel control layer
 *
 */
public class FuelAgent extends CommandManager {

    /**
     * The sorted set of register resistance values (in kilo-ohms)
     * that a tank sensor can be configured to.
     */
    public static String[] registers = {
            "0K",
            "25K",
            "50K",
            "75K",
            "100K",
            "125K",
            "150K",
            "185K",
            "200K",
            "225K",
            "250K"
    };

	/**
	 * Return the target fuel status.
	 *
	 * @return the fuel status.
	 */
    public Tank queryTankState(int IOAddress) {
        // Returns null when no tank is stored at that address; the int is autoboxed to an Integer
        // key.
        return DeviceStatusRecord.getTankHashMap().get(IOAddress);
    }

	/**
	 * Return fluid status, which is a Hashmap contains
	 * all Tank status for all fluid sensor.
	 *
	 * @return a hashmap contains Tank status.
     */
	public ConcurrentHashMap<Integer, Tank> getTankHashMap() {
		return DeviceStatusRecord.getTankHashMap();
	}

    /**
     * Search value by binary search algorithm
     *
     * @param   setting
     *          the register resistance, such as "25K"
     *
     * @return  the index of the matching register, or -1 if none matches
     */
    public int binarySearch(String setting)
    {
        // Accepts "25K" or "25k". A null setting throws NullPointerException, and a non-numeric
        // remainder throws NumberFormatException. Example: "185K" becomes 185, which matches index
        // 7.
        setting = setting.toLowerCase().replace("k", "");
        int iSetting = Integer.parseInt(setting);
        int registerCapacity = registers.length;
        int left = 0, mid = 0, right = registerCapacity - 1;

        // Integer division already floors non-negative values. With 11 registers, mid starts at 5
        // ("125K").
        mid = (int) Math.floor(((right - left) / 2 )) + left;

        // The search requires registers to be sorted by ascending numeric value.
        while(mid >= left && mid <= right) {
            String registerValue = registers[mid];
            registerValue = registerValue.trim().toLowerCase().replace("k", "");
            int iRegisterValue = Integer.parseInt(registerValue);

            if(iSetting == iRegisterValue) {
                return mid;
            } else {
                if(iSetting > iRegisterValue) {
                    left = mid + 1;
                    mid = (int) Math.floor(((right - left) / 2)) + left;
                } else {
                    right = mid - 1;
                    // This step picks mid from the right end. Searching 25: mid 5 (125), then
                    // right 4 and mid 2 (50), then right 1 and mid 1 (25), so it returns 1.
                    mid = right - (int) Math.floor(((right - left) / 2));
                }
            }
        }

        // A value not in the table, such as "30K", gives -1.
        return -1;
    }

    /**
     * Send tank configuration query command
     *
     */
    public void queryTankConfigurationStatus() {
        SendData sendData = new SendData();

        sendData.type = 26;
        sendData.data = new byte[] { 0x20 };

        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }


    /**
     * Get Tank register configuration status
     *
     */
    public byte[] getTankRegisterConfigurationStatus() {
        return deviceStatusRecord.getTankRegisterConfigurationStatus();
    }

    /**
     * <p>Tank configure command is structured as follows.</p>
     *
     *                    Byte Index:  Fluid Index:
     *          ____________________    ____________
     *          0x00,                | 【Wastewater】Level 1
     *          0x10,                | 【Wastewater】Level 2
     *          0x01,                | 【Grey】Level 1
     *          0x11,                | 【Grey】Level 2
     *          0x02,                | 【Black】Level 1
     *          0x12,                | 【Black】Level 2
     *          0x22                 | 【LPG】Level 2
     *          ------------------
     *
     * @param EntityHashMap
     *               the hashMap which contains current device entity
     */
    public void sendTankConfigurationCommand(HashMap<Integer, Entity> EntityHashMap) {
        SendData sendData = new SendData();
        sendData.type = 32;
        // The payload has seven bytes, one per slot in the table above. data[0] is overwritten by
        // the loop whenever the status array is not empty.
        sendData.data = new byte[7];
        sendData.data[0] = 0x00;

        byte[] tankRegisterStatus = getTankRegisterConfigurationStatus();

        // The status array must hold at most seven entries, because data has only seven. Slots
        // past its length stay 0. Only its length is used, not its contents.
        for (int i = 0; i < tankRegisterStatus.length; i++) {
            int ioAddress = -1;
            // Maps the slot index to an IO address in the order of the table above. An index past
            // 6 keeps -1, which matches no entity.
            if (i == 0)
                ioAddress = 0x00;
            else if (i == 1)
                ioAddress = 0x10;
            else if (i == 2)
                ioAddress = 0x01;
            else if (i == 3)
                ioAddress = 0x11;
            else if (i == 4)
                ioAddress = 0x02;
            else if (i == 5)
                ioAddress = 0x12;
            else if (i == 6)
                ioAddress = 0x22;

            if (EntityHashMap != null && EntityHashMap.get(ioAddress) != null) {
                int compareReg = binarySearch(EntityHashMap.get(ioAddress).getAdc());
                // Only the low nibble of the register index is kept. "100K" gives 0x04, and a -1
                // (no match) becomes 0x0F.
                sendData.data[i] = (byte) (0x0F & compareReg);
            } else {
                // Slots with no entity, or a null map, get 0x80.
                sendData.data[i] = (byte) 0x80;
            }
        }

        // Send the command to DC.
        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }


	/**
	 * Get Bcm status to check tank configure status
	 *
	 */
    public void getBcmTankInitStatus () {
		mRVCCommand.getStatus(); 
	}


    /**
     * Obtain FuelStatus In FuelAgent
     *
     * @param xmlEntityList
     *        the element which is from XML
     */
    public void generateEntityStatus(List<Entity> xmlEntityList){
        ConcurrentHashMap<Integer, Tank> tankHashMap    = getTankHashMap();

        // The map is filled only when it is empty, so a later call with a different list adds
        // nothing. Each tank starts at level 0.
        if(tankHashMap.size() == 0) {
        	for (Entity entity : xmlEntityList) {
        		final int IOAddress = entity.getIoAddress();
        		tankHashMap.put(IOAddress, new Tank((float)0));
        	}
        }
    }
}
