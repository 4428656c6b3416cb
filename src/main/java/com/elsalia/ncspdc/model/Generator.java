/*
 * Plain holder for a generator's prime, on, auto and schedule flags plus an hour value, all set
 * together by the constructor. The four flags can be read and changed afterwards through getters
 * and setters. The class does no checking or derivation of its own.
 */
package com.elsalia.ncspdc.model;

@Deprecated
public class Generator {
    private boolean isPrime;
    private boolean statusOn;
    private boolean isAuto;
    private float hours;
    private boolean scheduleOn;

    public Generator(boolean isPrime, boolean statusOn, boolean isAuto, float hours, boolean scheduleOn) {
        this.isPrime = isPrime;
        this.statusOn = statusOn;
        this.isAuto = isAuto;
        this.hours = hours;
        this.scheduleOn = scheduleOn;
    }

    public void setPrime(boolean prime) {
        isPrime = prime;
    }

    public void setStatusOn(boolean statusOn) {
        this.statusOn = statusOn;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public void setScheduleOn(boolean scheduleOn) {
        this.scheduleOn = scheduleOn;
    }

    public boolean isPrime() {
        return isPrime;
    }

    public boolean isStatusOn() {
        return statusOn;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public boolean isScheduleOn() {
        return scheduleOn;
    }
}
