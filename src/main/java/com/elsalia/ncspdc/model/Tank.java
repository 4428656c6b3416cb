package com.elsalia.ncspdc.model;

public class Tank {
	public final static int TANK_MAX_LEVEL = 100;

	public int tankResolution = 3;
	private float currentTankVolume;

	public Tank(float volume) {
		currentTankVolume = volume;
	}

	public void setCurrentVolumne(float currentVolumne) {
		this.currentTankVolume = currentVolumne;
	}

	public float getCurrentVolumne() {
		return currentTankVolume;
	}

	/**
	 * A resolution of 0 falls back to tankResolution (3). Level 2 then gives 2/3 × 100 = 66.67,
	 * which is stored unrounded, while 66 is returned.
	 */
	public float estimateVolume(int level, int resolution) {
		int levelResolution = tankResolution;

		if (resolution != 0)
			levelResolution = resolution;

		currentTankVolume = ((float) level / levelResolution) * (float) TANK_MAX_LEVEL;

		return (float) Math.floor(currentTankVolume);
	}

}
