package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.DCCenter;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.HeaterStatus;
import com.elsalia.ncspdc.model.WaterHeaterStatus;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class to provide data and function for Heater control layer
 *
 */
public class HeaterAgent extends CommandManager {

	private DCCenter dcCenter;

	/**
	 * Send a heater command to the DC.
	 *
	 * @param group		the group, sent as the ioAddress of the command
	 * @param operate	the operate type indicate on or off action
	 */
	public void sendCommand(int group, int operate) {
		SendData sendData = new SendData();
		sendData.type = 10;
		// Casting to byte before short sign-extends the low 8 bits of group. For example, 200 is
		// sent as -56.
		sendData.ioAddress = (short) (byte) group;
		sendData.operate = (byte) operate;

		UIControl uiControl = UIControl.getInstance();
		uiControl.send(sendData);
	}

	/**
	 * Send Heater Command
	 *
	 * Heater command will send with command set "41"
	 *
	 * @param tanktype 		The type of tank to control
	 * @param action    		True for on
	 */
	public void sendHeaterCommand(int tanktype, boolean action) {
		SendData sendData = new SendData();
		sendData.type = 41;	//0x29

		// Any other tanktype leaves ioAddress at SendData's default.
		if (tanktype == 1 ) {
			sendData.ioAddress = 0x22;
		}
		else if (tanktype == 2) {
			sendData.ioAddress = 0x23;
		}

		// On is sent as 1 and off as 2, never 0.
		sendData.operate = action? (byte)1 : (byte)2;

		UIControl uiControl = UIControl.getInstance();
		uiControl.send(sendData);	//	sendData : To send command class to DC
	}

	/**
	 * Get water heater status
	 *
	 * @return the status of water heater.
	 */
	public WaterHeaterStatus getWaterHeaterStatus() {
		return deviceStatusRecord.getWaterHeaterStatus();
	}


	/**
	 * Return the heater status.
	 *
	 * @return a ConcurrentHashMap contains all heater status for all heater.
	 */
	public ConcurrentHashMap<Integer, HeaterStatus> getHeaterHashMap() {
		return deviceStatusRecord.getTankHeaterHashMap();
	}


	/**
	 * Obtain HeaterStatus In HeaterAgent ( from xml )
	 *
	 * @param xmlEntityList
	 *           the element which is from XML
	 */
	public void generateEntityStatus(List<Entity> xmlEntityList){
		ConcurrentHashMap<Integer, HeaterStatus> heaterHashMap  = getHeaterHashMap();

		// The map is filled only when it is empty, so later calls add nothing. Each heater starts
		// with a fresh HeaterStatus.
		if(heaterHashMap.size() == 0) {
			for(Entity entity : xmlEntityList) {
				final int ioAddress = entity.getIoAddress();
				heaterHashMap.put(ioAddress, new HeaterStatus());
			}
		}
	}

}
