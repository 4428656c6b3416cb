package com.elsalia.ncspdc.model;

/**
 * The pump starts off and holds no state beyond this flag.
 */
public class WaterPumpStatus {
		
	private boolean isTurnOn = false;

	/**
	 * @return the isTurnOn
	 */
	public boolean isTurnOn() {
		return isTurnOn;
	}

	/**
	 * @param isTurnOn the isTurnOn to set
	 */
	public void setTurnOn(boolean isTurnOn) {
		this.isTurnOn = isTurnOn;
	}


}
