/*
 * Holds a heater's on flag, which starts off until setTurnOn changes it.
 */
package com.elsalia.ncspdc.model;

public class HeaterStatus {
    private boolean isTurnOn = false;
    public boolean isTurnOn() {
        return isTurnOn;
    }
    public void setTurnOn(boolean turnOn) {
        isTurnOn = turnOn;
    }
}
