/*
 * Sends jack commands through UIControl and seeds the shared jack map with two Jack entries per
 * floor-plan entity, one for each button index from Jack.generateButtonId.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.model.Jack;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class JackAgent extends SustainableAgent {

	public JackAgent() {
		super();
	}

	@Override
	public void sendCommand(int type, byte status) {
		SendData data = new SendData();
		data.operate = status;
		data.ioAddress = -1;
		// Group id 74 is sent with type 8 and id 10 with type 4; any other id keeps the default
		// type. The send is skipped only when the id narrows to -1.
		int id = Jack.transferToGroupId(type);
		if (74 == id) {
			data.type = 8;
		} else if (10 == id) {
			data.type = 4;
		}
		data.ioAddress = (short) id;
		if (data.ioAddress != -1) {
			UIControl.getInstance().send(data);
		}
	}

	@Override
	public boolean isHouseLowPower() {
		return deviceStatusRecord.isHouseLowPower();
	}

	public ConcurrentHashMap<Integer, Jack> getJackHashMap() {
		return JackAgent.deviceStatusRecord.getJackHashMap();
	}

	public void generateEntityStatus(List<Entity> entities) {
		ConcurrentHashMap<Integer, Jack> hashMap = getJackHashMap();
		// Seeds only an empty map; each entity's ioAddress yields button ids for index 0 and 1.
		if (hashMap.size() == 0) {
			for (Entity entity : entities) {
				int event = entity.getIoAddress();
				int id = Jack.generateButtonId(event, 0);
				int id2 = Jack.generateButtonId(event, 1);
				hashMap.put(id2, new Jack());
				hashMap.put(id, new Jack());
			}
		}
	}
}
