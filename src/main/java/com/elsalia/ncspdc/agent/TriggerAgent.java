package com.elsalia.ncspdc.agent;

import android.content.Context;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.command.RVCDataFormat;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Trigger;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TriggerAgent is mediation class for handling trigger status and sending
 * trigger commands. If we need to acquire the current instances of
 * {@code Trigger}, we have to use {@code getTriggerHashMap()} function to
 * acquire.
 */
public class TriggerAgent extends SustainableAgent {

    /**
     * Sends a switch command of type 11 for one trigger address through UIControl.
     */
    public void sendCommand(int viewId, boolean signal) {
        SendData sendData = new SendData();
        sendData.type = 11;
        // The byte cast keeps only the low 8 bits and sign-extends them, so viewId 200 becomes
        // (byte) -56 and then (short) -56.
        sendData.ioAddress = (short) (byte) viewId;

        // 1 switches the trigger on, 2 switches it off.
        sendData.operate = signal ? (byte) 1 : (byte) 2;

        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }

    /**
     * The function handles all data sending formatting to the device through
     * incorporating the view identification number. The setCurrentViewId
     * function set the viewId to enable to send packet data.
     *
     * @param viewId the id of view
     * @param value  the operation to send
     */
    @Override
    public void sendCommand(int viewId, byte value) {
        // The view id is recorded before the address check, so it is set even when the address
        // byte is -1 and nothing is sent.
        setCurrentViewId(viewId);
        RVCDataFormat rvcDataFormat = new RVCDataFormat();
        rvcDataFormat.deviceType = 11;
        rvcDataFormat.deviceIOAddress = (byte) viewId;
        // Any viewId whose low byte is 0xFF, such as -1 or 255, casts to -1, and then no command
        // is sent.
        if (rvcDataFormat.deviceIOAddress != -1) {
            rvcDataFormat.operate = value;
            mRVCCommand.sendCommand(rvcDataFormat);
        }
    }

    /**
     * Acquires the {@link com.elsalia.ncspdc.model.Trigger} data.
     *
     * @return the HashMap object of a {@code Trigger} reference
     */
    public ConcurrentHashMap<Integer, Trigger> getTriggerHashMap() {
        // This is the shared map held by DeviceStatusRecord, so changes made through it are seen
        // by every holder.
        return DeviceStatusRecord.getTriggerHashMap();
    }

    /**
     * @return the result of if the device status is LowPower.
     */
    @Override
    public boolean isHouseLowPower() {
        return deviceStatusRecord.isHouseLowPower();
    }

    /**
     * The function is used to query the trigger configuration status.
     */
    public void queryTriggerConfigurationStatus() {
        // The single payload byte 33 is the same value used as the type of the configuration
        // command below.
        SendData sendData = new SendData();
        sendData.type = 26;

        byte[] data = new byte[1];
        data[0] = 33;

        sendData.data = data;

        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }

    /**
     * The function would send the trigger configuration built from the current
     * trigger status of the addresses 9 to 12.
     */
    public void sendTriggerConfigurationCommand() {
        // Packs the populated codes of addresses 9 to 12 into one byte, two bits each, and sends
        // it as type 33.
        SendData sendData = new SendData();
        sendData.type = 33;

        byte[] data = new byte[2];

        ConcurrentHashMap<Integer, Trigger> allTrigger = getTriggerHashMap();

        // An address with no Trigger counts as code 1.
        byte c1 = 1;
        if (allTrigger.get(9) != null) {
            c1 = allTrigger.get(9).getPopulatedCode();
        }
        byte c2 = 1;
        if (allTrigger.get(10) != null) {
            c2 = allTrigger.get(10).getPopulatedCode();
        }
        byte c3 = 1;
        if (allTrigger.get(11) != null) {
            c3 = allTrigger.get(11).getPopulatedCode();
        }
        byte c4 = 1;
        if (allTrigger.get(12) != null) {
            c4 = allTrigger.get(12).getPopulatedCode();
        }

        // c1 takes bits 0-1, c2 bits 2-3, c3 bits 4-5 and c4 bits 6-7. For example, c1=1, c2=2,
        // c3=1, c4=1 gives 0x01|0x08|0x10|0x40 = 0x59. A code above 3 would spill into the next
        // field.
        byte b =
                (byte) ((c4 << 0x06) | (c3 << 0x04) | (c2 << 0x02) | (c1 << 0x00));

        data[0] = (byte) (0x00 | b);
        // The second payload byte is always zero.
        data[1] = (byte) 0x00;

        sendData.data = data;

        UIControl uicControl = UIControl.getInstance();
        uicControl.send(sendData);
    }

    /**
     * The function would send the trigger configuration built from the
     * entities of the addresses 9 to 12.
     *
     * @param entityList the entities keyed by address
     */
    public void sendTriggerConfigurationCommand(
            HashMap<Integer, Entity> entityList) {
        // Uses the same two-bit packing as the method above, but the codes come from each entity's
        // populated name, and an absent address again counts as 1.
        SendData sendData = new SendData();
        sendData.type = 33;

        byte[] data = new byte[2];

        byte c1 = 1;
        if (entityList.get(9) != null) {
            c1 = Trigger.populatedNameCodeConvert(entityList.get(9)
                    .getPopulated());
        }
        byte c2 = 1;
        if (entityList.get(10) != null) {
            c2 = Trigger.populatedNameCodeConvert(entityList.get(10)
                    .getPopulated());
        }
        byte c3 = 1;
        if (entityList.get(11) != null) {
            c3 = Trigger.populatedNameCodeConvert(entityList.get(11)
                    .getPopulated());
        }
        byte c4 = 1;
        if (entityList.get(12) != null) {
            c4 = Trigger.populatedNameCodeConvert(entityList.get(12)
                    .getPopulated());
        }

        byte b =
                (byte) ((c4 << 0x06) | (c3 << 0x04) | (c2 << 0x02) | (c1 << 0x00));

        data[0] = (byte) (0x00 | b);
        data[1] = (byte) 0x00;

        sendData.data = data;

        UIControl uicControl = UIControl.getInstance();
        uicControl.send(sendData);
    }

    /**
     * The function would map a {@code Trigger} to each entity address in the
     * entity list, set as latch or momentary, if the trigger map is still
     * empty.
     *
     * @param entityList entity list
     * @param context    the context of the process
     */
    public void generateEntityStatus(List<Entity> entityList, Context context) {
        ConcurrentHashMap<Integer, Trigger> triggerHashMap = getTriggerHashMap();
        // The map is filled only while it is empty, so later calls with other entities change
        // nothing.
        if (triggerHashMap.size() == 0) {
            Trigger entityStatus;

            for (Entity entity : entityList) {
                // An entity whose populated name is null or matches neither resource keeps the
                // default code of Trigger(false).
                entityStatus = new Trigger(false);
                if (entity.getPopulated() != null) {
                    // The name is matched without regard to case by lowercasing both sides.
                    if (context.getString(R.string.latch_populated)
                            .toLowerCase().equals(
                                    entity.getPopulated().toLowerCase())) {
                        entityStatus
                                .setPopulatedCode(Trigger.POPULATED_CODE_LATCH);
                    } else if (context
                            .getString(R.string.momentary_populated).toLowerCase()
                            .equals(entity.getPopulated().toLowerCase())) {
                        entityStatus
                                .setPopulatedCode(Trigger.POPULATED_CODE_MOMENTARY);
                    }
                }
                // If two entities share an address, the later one replaces the earlier one.
                triggerHashMap.put(entity.getIoAddress(), entityStatus);
            }
        }
    }
}
