/*
 * Sends slide commands as type-4 packets addressed by the group id that Slide.transferToGroupId
 * derives from an entity id. It also seeds the shared slide map with two Slide entries per
 * floor-plan entity.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Slide;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SlideAgent extends SustainableAgent {
    @Override
    public void sendCommand(int entityId, byte action) {
        SendData send = new SendData();
        send.type = 4; // slide
        send.operate = action;
        send.ioAddress = -1;

        int groupId = Slide.transferToGroupId(entityId);
        send.ioAddress = (short) groupId;

        // The packet is skipped when the derived group id, cast to short, equals -1.
        if (send.ioAddress != -1) {
            UIControl ui = UIControl.getInstance();
            ui.send(send);
        }
    }

    @Override
    public boolean isHouseLowPower() {
        // Reads the low-power flag from DeviceStatusRecord instead of the base class field.
        return deviceStatusRecord.isHouseLowPower();
    }

    public ConcurrentHashMap<Integer, Slide> getSlideHashMap() {
        return DeviceStatusRecord.getSlideHashMap();
    }

    public void generateEntityStatus(List<Entity> entityList) {
        ConcurrentHashMap<Integer, Slide> slideHashMap = getSlideHashMap();
        // Seeds only an empty map, so repeated calls keep existing Slide state; each entity's
        // ioAddress yields one id with index 0 and one with index 1.
        if (slideHashMap.size() == 0) {
            for (Entity entity : entityList) {
                int ioAddress = entity.getIoAddress();
                int buttonOutId = Slide.generateButtonId(ioAddress, 0);
                int buttonInId = Slide.generateButtonId(ioAddress, 1);

                slideHashMap.put(buttonInId, new Slide());
                slideHashMap.put(buttonOutId, new Slide());
            }
        }
    }
}
