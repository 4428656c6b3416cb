/*
 * Holds a volume level together with a step size of 10 and a maximum of 100 that callers can read.
 */
package com.elsalia.ncspdc.model;

public class Volume {

	public final static int STEP = 10;

	protected float MAX_VOLUME = 100.0f;

	private float currentVolume;

	public Volume(float volume) {
		currentVolume = volume;
	}

	public void setCurrentVolume(float currentVolumne) {
		this.currentVolume = currentVolumne;
	}

	public float getCurrentVolume() {
		return currentVolume;
	}
	
	public float getMAX_VOLUME() {
		return MAX_VOLUME;
	}
	

}
