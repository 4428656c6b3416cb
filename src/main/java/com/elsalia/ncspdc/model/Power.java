/*
 * Holds one power reading and formats it with the unit appended, so 12.5 becomes "12.5VDC".
 */
package com.elsalia.ncspdc.model;

@Deprecated 
public class Power {
	private float currentPowerValue;
	private final String UNIT = "VDC";

	public Power(float powerValue) {
		currentPowerValue = powerValue;
	}

	public void setCurrentPowerValue(float currentPowerValue) {
		this.currentPowerValue = currentPowerValue;
	}

	public float getCurrentPowerValue() {
		return currentPowerValue;
	}
	
	public String getCurrentPowerValueWithUnit(){
		return currentPowerValue + UNIT;
	}
}
