/*
 * Sends on/off and dimmer commands through UIControl and keeps dimmer levels in the lightDimmer
 * preferences. It also seeds the interior, dimmer and other light maps of the shared status record
 * from floor-plan entities. The generate methods fill only an empty map. loadDimmerDefaultStatus
 * restores only addresses already in the dimmer map, so generateDimmerEntityStatus must run first.
 */
package com.elsalia.ncspdc.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LightAgent extends CommandManager {

	public void sendCommand(int ioAddress, boolean status) {
		SendData data;
		data = new SendData();
		data.type = 0x03;
		// The address is narrowed to a byte and sign-extended; on sends operate 0x01 and off sends
		// 0x02.
		data.ioAddress = (short) (byte) ioAddress;
		data.operate = (status ? (byte) 0x01 : (byte) 0x02);
		UIControl.getInstance().send(data);
	}

	public void sendDimmerCommand(int ioAddress, int level) {
		SendData data;
		data = new SendData();
		data.type = 0x19;
		data.ioAddress = (short) (byte) ioAddress;
		data.data = new byte[1];
		// The level is doubled into one byte: 50 sends 100, and 100 sends 200, carried as byte
		// 0xC8.
		data.data[0] = (byte) (level * 2);
		UIControl.getInstance().send(data);
	}

	public ConcurrentHashMap<Integer, Light> getInteriorLightHashMap() {
		return LightAgent.deviceStatusRecord.getInteriorLightHashMap();

	}

	public ConcurrentHashMap<Integer, Light> getOtherLightHashMap() {
		return deviceStatusRecord.getOtherLightHashMap();
	}

	public ConcurrentHashMap<Integer, Light> getDimmerHashMap() {
		return deviceStatusRecord.getDimmerHashMap();
	}

	public void getDimmerStatus() {
		mRVCCommand.getDimmerStatus();
	}

	/** load dimmer data record from XML file */
	public void loadDimmerDefaultStatus(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"lightDimmer", Context.MODE_PRIVATE);
		Iterator<Integer> iter = LightAgent.deviceStatusRecord
				.getDimmerHashMap().keySet().iterator();
		while (iter.hasNext()) {
			int ioAddress = iter.next();
			// Keys are "dimmer_" plus the address. A missing key reads 50, and a stored value
			// under 10 is also reset to 50, so no dimmer loads below 10.
			int level = getDimmerRecord(preferences, "dimmer_" + ioAddress);
			if (level < 10) {
				level = 50;
			}
			LightAgent.deviceStatusRecord.getDimmerHashMap().get(ioAddress)
					.setLevel(level);
		}
	}

	public int getDimmerRecord(SharedPreferences preferences, String name) {
		int level = preferences.getInt(name, 50);
		return level;
	}

	/** save dimmer data record to XML file */
	public void saveDimmerRecord(SharedPreferences preferences, String name,
			int level) {
		// Only levels from 10 to 100 are written; anything else is dropped without a write.
		if ((level <= 100) && (level >= 10)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(name, level);
			editor.commit();
		}
	}

	public void generateInteriorEntityStatus(List<Entity> entities) {
		ConcurrentHashMap<Integer, Light> hashMap = getInteriorLightHashMap();
		if (hashMap.size() == 0) {
			for (Entity entity : entities) {
				// Address 8 is skipped; every other entity becomes a light flagged as an interior
				// dimmer.
				if (entity.getIoAddress() != 8) {
					Light light = new Light(false);
					light.setInteriorDimmer(true);
					hashMap.put(entity.getIoAddress(), light);

				}
			}
		}
	}

	public void generateDimmerEntityStatus(List<Entity> entities) {
		ConcurrentHashMap<Integer, Light> hashMap = getDimmerHashMap();
		if (hashMap.size() == 0) {
			for (Entity entity : entities) {
				hashMap.put(entity.getIoAddress(), new Light(false));
			}
		}
	}

	public void generateShortcutEntityStatus(List<Entity> entities) {
		ConcurrentHashMap<Integer, Light> hashMap = getOtherLightHashMap();
		if (hashMap.size() == 0) {
			for (Entity entity : entities) {
				// Address 5 is left out. Afterwards the entity keyed 8 in the BCM light-group
				// category is added under its own ioAddress, if it exists.
				if (entity.getIoAddress() != 5) {
					hashMap.put(entity.getIoAddress(), new Light(false));
				}
			}
			//add light group
			HashMap<Integer, Entity>  lightGroup = FloorPlanManager
			.getCategoryEntity("ID_EQUIPMENT_BCM",
					"ID_BCM_CATEGORY_LIGHT_GROUP");
			Entity groupEntity = lightGroup.get(8);
			if(groupEntity != null)
			{
				hashMap.put(groupEntity.getIoAddress(), new Light(false));
			}
		}
	}
}
