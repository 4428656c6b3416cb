/*
 * Sends awning move commands as type 7 SendData packets through the UIControl singleton. The
 * awning's view ID is translated to a group address first. It also exposes the shared map of
 * awning states from deviceStatusRecord. That map can be seeded with two Awning entries for each
 * floor plan entity.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.model.Awning;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AwningAgent extends SustainableAgent {

    @Override
    public void sendCommand(int viewId, byte type) {
        SendData send = new SendData();
        send.type = 7;
        send.operate = type;
        send.ioAddress = -1;

        int groupId = Awning.transferToGroupId(viewId);
        // The group ID is narrowed to short, so a -1 from transferToGroupId stays -1 and the check
        // below drops the command.
        send.ioAddress = (short) groupId;

        if (send.ioAddress == -1)
            return;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    @Override
    public boolean isHouseLowPower() {
        return deviceStatusRecord.isHouseLowPower();
    }

    public ConcurrentHashMap<Integer, Awning> getAwningHashMap() {
        return deviceStatusRecord.getAwningHashMap();
    }

    public void generateEntityStatus (List<Entity> entityList) {
        ConcurrentHashMap<Integer, Awning> awningMap = getAwningHashMap();

        // Seeds the map only while it is empty, so later calls never replace existing awning
        // state.
        if (awningMap.size() == 0) {
            for (Entity entity : entityList ) {
                int ioAddress = entity.getIoAddress();
                // Each entity gets two button IDs from its I/O address, with index 0 for out and 1
                // for in. Each ID gets its own Awning entry.
                int buttonOutId = Awning.generateButtonId(ioAddress, 0);
                int buttonInId = Awning.generateButtonId(ioAddress, 1);

                awningMap.put(buttonInId, new Awning());
                awningMap.put(buttonOutId, new Awning());
            }
        }
    }
}
