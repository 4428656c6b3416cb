/*
 * Snapshot of a generator's state: on, auto, a status-changed flag, an hour meter reading, a
 * schedule id with its on flag, and a fuel type byte. It also builds view ids that pack a group
 * number with an element index, such as prime, state, mode, fuel or meter. Until setType is
 * called, type holds -1, which matches neither GENERATOR_TYPE_PROPANE nor GENERATOR_TYPE_GASOLINE,
 * so callers can tell that no type has been received. Every setter stores its value without
 * checking it.
 */
package com.elsalia.ncspdc.model;

public class GeneratorStatus {

    private boolean isTurnOn = false;
    private boolean isAuto = false;
    private boolean isStatusChange = false;
    private float hourMeter;
    private int scheduleId;
    private boolean scheduleOn;
    private byte type = -1;

    public boolean isTurnOn() {
        return isTurnOn;
    }
    public void setTurnOn(boolean turnOn) {
        isTurnOn = turnOn;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setStatusChange(boolean isStatusChange) {
        this.isStatusChange = isStatusChange;
    }

    public boolean isStatusChange() {
        return isStatusChange;
    }

    public float getHourMeter() {
        return hourMeter;
    }

    public void setHourMeter(float hourMeter) {
        this.hourMeter = hourMeter;
    }

    public final static byte GENERATOR_TYPE_PROPANE = 0x00;
    public final static byte GENERATOR_TYPE_GASOLINE = 0x01;

    public final static byte PRIME_ELEMENT = 0x00;
    public final static byte STATE_ELEMENT = 0x01;
    public final static byte MODE_ELEMENT = 0x02;
    public final static byte FUEL_ELEMENT = 0x03;
    public final static byte METER_ELEMENT = 0x04;

    /**
     * The group must fit in four bits, so 16 or more throws. Group 2 with METER_ELEMENT gives
     * (2<<4)|4 = 36, and an unknown element returns -1.
     */
    public static int generateViewId(int groupId, int buttonType){
        if (groupId >= (1<<4 ))
            throw new RuntimeException("Generator - group id error");

        byte tmpGroupId = (byte)groupId;
        if (buttonType == PRIME_ELEMENT)
            return ((tmpGroupId<<4)|0);
        else if (buttonType == STATE_ELEMENT)
            return ((tmpGroupId<<4)|1);
        else if(buttonType == MODE_ELEMENT)
            return ((tmpGroupId<<4)|2);
        else if (buttonType == FUEL_ELEMENT)
            return ((tmpGroupId<<4)|3);
        else if (buttonType == METER_ELEMENT)
            return ((tmpGroupId<<4)|4);
        else
            return -1;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public boolean isScheduleOn() {
        return scheduleOn;
    }

    public void setScheduleOn(boolean scheduleOn) {
        this.scheduleOn = scheduleOn;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

}
