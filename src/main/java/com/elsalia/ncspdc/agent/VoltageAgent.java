package com.elsalia.ncspdc.agent;

import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Voltage;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This agent acquires the status of voltage and sends notifications for low
 * voltage. Through {@code getVoltageHashMap()} function we can get the voltage
 * status list. The function {@code sendLowVoltageNotification} is for the
 * threshold 1 and {@code sendLowVoltageNotification2} for the threshold 2. The
 * function {@code generateEntityStatus} is used to initialize the instances of
 * entity status {@code Voltage}.
 */
public class VoltageAgent extends CommandManager {
    /**
     * The DCCenter singleton is taken once, when the agent is created.
     */
    private DCCenter dcCenter = DCCenter.getInstance();

    /**
     * The function returns the {@code Voltage} list.
     *
     * @return the HashMap consisted of {@code Voltage} List
     */
    public ConcurrentHashMap<Integer, Voltage> getVoltageHashMap() {
        return DeviceStatusRecord.getVoltageHashMap();
    }

    /**
     * The function initialize the status of the entity
     *
     * @param entityList entity list
     */
    public void generateEntityStatus(List<Entity> entityList) {
        ConcurrentHashMap<Integer, Voltage> voltageHashMap = DeviceStatusRecord
                .getVoltageHashMap();

        // The map is filled only while it is empty; later calls leave existing entries untouched.
        if (voltageHashMap.size() == 0) {
            // If two entities share an address, the later one replaces the earlier one's entry.
            for (Entity entity : entityList) {
                // This value -1 is going to declare voltage unknown status.
                voltageHashMap.put(entity.getIoAddress(), new Voltage(-1.0F));
            }
        }
    }

    /**
     * The function send the threshold 1 for notification of low voltage.
     */
    public void sendLowVoltageNotification() {
        // The threshold 1 and threshold 2 notices differ only in which cloud call is made.
        dcCenter.getClientControl().getmCloud().sendLowVoltageNotification();
    }

    /**
     * The function send the threshold 2 for notification of low voltage.
     */
    public void sendLowVoltageNotification2() {
        dcCenter.getClientControl().getmCloud().sendLowVoltageNotification2();
    }
}
