package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.model.Hitch;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HitchAgent extends SustainableAgent {

	/**
	 * Send a hitch command to the DC. The command is only sent
	 * when the view id maps to a valid group id.
	 *
	 * @param group 		The view id of the hitch button, mapped to the group id.
	 * @param operateCode 	The operation code.
	 */
	@Override
	public void sendCommand(int group, byte operateCode) {
		SendData  sendData = new SendData();
		sendData.type = 8;
		sendData.operate = operateCode;
		// This value is overwritten just below; the -1 check relies on transferToGroupId returning
		// -1 for an unknown view id.
		sendData.ioAddress = -1;
		int ioAddress = Hitch.transferToGroupId(group);
		sendData.ioAddress = (short)ioAddress;
		// When no group matches, nothing is sent and the caller gets no signal.
		if (sendData.ioAddress == -1) {
			return;
		}
		UIControl uiControl = UIControl.getInstance();
		uiControl.send(sendData);
	}

	/**
	 * Check whether the voltage is appropriate for hitch operation.
	 * @return true if voltage in range of hitch operate, false otherwise
	 */
	@Override
	public boolean isHouseLowPower() {
		return deviceStatusRecord.isHouseLowPower();
	}
	
	/**
	 * Return the current Hitch status.
	 *
	 * @return a ConcurrentHashMap contains all hitch status for all hitch.
	 */
	public ConcurrentHashMap<Integer, Hitch> getHitchHashMap() {
		
		return deviceStatusRecord.getHitchHashMap();
	}
	
	/**
	 * Obtain HitchStatus In HitchAgent ( from xml )
	 *
	 * @param xmlEntityList
	 *           the element which is from XML
	 */
	public void generateEntityStatus(List<Entity> xmlEntityList){
		ConcurrentHashMap<Integer, Hitch> hitchHashMap = getHitchHashMap();
		// The map is filled only when it is empty, so later calls add nothing.
		if(hitchHashMap.size() == 0) {
			for(Entity obj : xmlEntityList) {
				int ioAddress = obj.getIoAddress();
				// Each entity gets two entries, for directions 0 and 1. Each entry is a separate
				// Hitch instance.
				int hitchOutId = Hitch.generateButtonId(ioAddress, 0);
				int hitchInId = Hitch.generateButtonId(ioAddress, 1);

				hitchHashMap.put(hitchInId, new Hitch());
				hitchHashMap.put(hitchOutId, new Hitch());
			}
		}
	}
}
