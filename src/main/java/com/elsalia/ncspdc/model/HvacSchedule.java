/*
 * Extends a timed schedule with two target temperatures and a flag that picks mode B. It converts
 * the entry to and from a byte record. The record holds the id byte, a week mask byte, start and
 * stop times as minutes since midnight in four big-endian bytes each, the two temperatures, and
 * the mode flag. Both temperatures start at DEFAULT_TEMPERATURE. Cloning first runs
 * GeneratorSchedule.clone, which gives the copy its own day flags, then copies the HVAC fields.
 */
package com.elsalia.ncspdc.model;

public class HvacSchedule extends GeneratorSchedule{

    public final static int DEFAULT_TEMPERATURE = 78;

    private int temperatureModeA = DEFAULT_TEMPERATURE;
    private int temperatureModeB = DEFAULT_TEMPERATURE;
    private boolean modeB;

    public final static float TEMPERATURE_SCALE_MAX = 1735f;
    public final static float TEMPERATURE_SCALE_MIN = -273f;
    public final static float TEMPERATURE_SCALE_UNIT = 0.03125f;

    public final static String UNIT_C = "C";
    public final static String UNIT_F = "\u2109";

    public HvacSchedule(){
        super();
    }

    public int getTemperatureModeA() {
        return temperatureModeA;
    }

    public int getTemperatureModeB() {
        return temperatureModeB;
    }

    public void setTemperatureModeA(int temperatureModeA) {
        this.temperatureModeA = temperatureModeA;
    }

    public void setTemperatureModeB(int temperatureModeB) {
        this.temperatureModeB = temperatureModeB;
    }

    public boolean[] getCheckDay() {
        return checkDay;
    }

    public void setCheckDay(boolean[] checkDay) {
        this.checkDay = checkDay;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStopHour(int stopHour) {
        this.stopHour = stopHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setStopMinute(int stopMinute) {
        this.stopMinute = stopMinute;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStopHour() {
        return stopHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getStopMinute() {
        return stopMinute;
    }

    public boolean isModeB() {
        return modeB;
    }

    public void setModeB(boolean modeB) {
        this.modeB = modeB;
    }

    /**
     * Writes 13 bytes from startIndex and returns the index just past them. The array must have
     * that room, or an ArrayIndexOutOfBoundsException stops the write part-way. The id and
     * temperatures are cut to one byte, so values above 127 come back negative when read.
     */
    public int packHvacScheduleData(int startIndex, byte[] byData) {
        int index = startIndex;
        byData[index++] = (byte) getScheduleId();
        int byWeek = 0;
        boolean[] checkDay = getCheckDay();
        for (int i = 0; i < checkDay.length; i++) {
            if (checkDay[i]) {
                // Day i sets bit i: days 0 and 2 give 1 + 4 = 5.
                byWeek += (int) Math.pow(2, (double) i);
            }
        }
        byData[index++] = (byte) byWeek;

        // Time becomes minutes since midnight; 7:30 gives 450, written as 0, 0, 1, 194.
        int nStartTime = getStartHour() * 60 + getStartMinute();
        int nEndTime = getStopHour() * 60 + getStopMinute();

        byData[index++] = (byte) ((nStartTime >> 24) & 0xFF);
        byData[index++] = (byte) ((nStartTime >> 16) & 0xFF);
        byData[index++] = (byte) ((nStartTime >> 8) & 0xFF);
        byData[index++] = (byte) ((nStartTime >> 0) & 0xFF);

        byData[index++] = (byte) ((nEndTime >> 24) & 0xFF);
        byData[index++] = (byte) ((nEndTime >> 16) & 0xFF);
        byData[index++] = (byte) ((nEndTime >> 8) & 0xFF);
        byData[index++] = (byte) ((nEndTime >> 0) & 0xFF);

        byData[index++] = (byte)getTemperatureModeA();
        byData[index++] = (byte)getTemperatureModeB();
        byData[index++] = (byte)(isModeB() ? 1 : 0);
        return index;
    }

    public int receiveHvacScheduleRecord(int startIndex, byte[] btBuffer){

        // The signed byte widens to int, so an id byte above 127 reads as a negative id.
        setScheduleId(btBuffer[startIndex]);

        boolean[] checkDay = new boolean[7];
        int intByWeek = 0x7F;
        for (int i = 0; i < checkDay.length; i++) {
            checkDay[i] = (((intByWeek >> i) & 0x01) == 0) ? false : true;
        }

        setCheckDay(checkDay);

        // Bytes are masked with 0xFF before shifting so a high byte is not sign-extended into the
        // sum.
        int nStartTime = ((btBuffer[startIndex+2] & 0xFF) <<24) +
                ((btBuffer[startIndex+3] & 0xFF) <<16) +
                ((btBuffer[startIndex+4] & 0xFF) <<8) +
                ((btBuffer[startIndex+5] & 0xFF) <<0);
        int nEndTime = ((btBuffer[startIndex+6] & 0xFF) <<24) +
                ((btBuffer[startIndex+7] & 0xFF) <<16) +
                ((btBuffer[startIndex+8] & 0xFF) <<8) +
                ((btBuffer[startIndex+9] & 0xFF) <<0);

        // Splits minutes back into hours and minutes: 450 becomes hour 7, minute 30.
        setStartHour(nStartTime / 60);
        setStartMinute(nStartTime % 60);
        setStopHour(nEndTime / 60);
        setStopMinute(nEndTime % 60);

        // Temperatures widen from signed bytes, so 78 reads back as 78, but a byte above 127 reads
        // as negative.
        setTemperatureModeA(btBuffer[startIndex+10]);
        setTemperatureModeB(btBuffer[startIndex+11]);
        // Only a byte equal to 1 turns mode B on; any other value turns it off.
        setModeB(btBuffer[startIndex+12] == 0x01? true: false);

        return startIndex + 12;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The parent clone already gives the copy its own day flags; the lines below carry over
        // the HVAC fields.
        HvacSchedule hvacSchedule = (HvacSchedule)super.clone();
        hvacSchedule.modeB = this.modeB;
        hvacSchedule.temperatureModeA = this.temperatureModeA;
        hvacSchedule.temperatureModeB = this.temperatureModeB;

        return hvacSchedule;
    }
}
