/*
 * Stores a fuel level out of 100 and converts it to a height in whole units for drawing.
 */
package com.elsalia.ncspdc.model;

@Deprecated
public class Fuel {
    public final static float FUEL_MAX_VOLUME = 100f;
    private float currentFuelVolume;
    private final float LEVEL_UNIT = 1f;

    public Fuel(float volume) {
        currentFuelVolume = volume;
    }

    public void setCurrentVolumne(float currentVolumne) {
        this.currentFuelVolume = currentVolumne;
    }

    public float getCurrentVolumne() {
        return currentFuelVolume;
    }

    public float estimateVolume(int viewHeight){
        float estimateV = viewHeight;
        // Rounds down to a multiple of LEVEL_UNIT, which is 1: level 33 on a 50-pixel view gives
        // 16.5, which becomes 16.
        return (float)Math.floor((currentFuelVolume/FUEL_MAX_VOLUME * estimateV)/LEVEL_UNIT) * LEVEL_UNIT;
    }
}
