/*
 * Holds one timed schedule entry: a start and stop time as hours and minutes, seven per-day flags,
 * a category and an id. No setter checks ranges, so hours and minutes are stored as given. The
 * class is cloneable with its own copy of the day flags, so an edited clone leaves the original's
 * days untouched. HvacSchedule builds its wire format on these fields.
 */
package com.elsalia.ncspdc.model;

public class GeneratorSchedule implements Cloneable{
    protected int startHour;
    protected int stopHour;
    protected int startMinute;
    protected int stopMinute;
    /**
     * One flag per day. HvacSchedule packs index i as bit i of a week mask, so all seven set gives
     * 127.
     */
    protected boolean[] checkDay = {false, false, false, false, false, false, false};
    protected int category;
    protected int scheduleId;

    public final static int TIME_STEP = 1;

    public GeneratorSchedule(){
        super();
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

    /**
     * Returns the array itself, so a caller that writes into it changes this schedule.
     */
    public boolean[] getCheckDay() {
        return checkDay;
    }

    /**
     * Stores the caller's array by reference without copying or checking its length.
     */
    public void setCheckDay(boolean[] checkDay) {
        this.checkDay = checkDay;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly and would share checkDay; the fresh array below
        // breaks that sharing.
        GeneratorSchedule schedule = (GeneratorSchedule)super.clone();
        schedule.startHour = this.startHour;
        schedule.stopHour = this.stopHour;
        schedule.startMinute = this.startMinute;
        schedule.stopMinute = this.stopMinute;
        schedule.category = this.category;
        schedule.scheduleId = this.scheduleId;
        // The length follows the source, so an array of any length set through setCheckDay
        // survives cloning.
        schedule.checkDay = new boolean[this.checkDay.length];
        for(int i = 0; i < schedule.checkDay.length; i++){
            schedule.checkDay[i] = this.checkDay[i];
        }

        return schedule;
    }
}
