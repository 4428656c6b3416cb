/*
 * Volume whose full scale is 100, used to turn the current level into a length along a view.
 */
package com.elsalia.ncspdc.model;

public class Dimmer extends Volume {
    protected float MAX_VOLUME = 100f;
    public Dimmer(float volume) {
        super(volume);
    }

    @Override
    public float getMAX_VOLUME() {
        return MAX_VOLUME;
    }

    /**
     * Scales the inherited current volume against 100; volume 50 on a 300-pixel view gives 150.
     */
    public float estimateVolume(int viewWidth){
        float estimateW = viewWidth;
        return (getCurrentVolume()/MAX_VOLUME) * estimateW;
    }
}
