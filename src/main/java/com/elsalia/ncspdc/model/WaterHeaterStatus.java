/*
 * Adds a category code and a fault flag to HeaterStatus; the category constants cover gas,
 * electronic and both.
 */
package com.elsalia.ncspdc.model;

public class WaterHeaterStatus extends HeaterStatus {
	
	public static final int HEATER_GAS = 7;
	public static final int HEATER_ELECTRONIC = 8;
	public static final int HEATER_BOTH_GAS_ELECTRONIC = 9;
	public static final int HEATER_OFF = -1;
	
	private boolean waterHeaterFault;	
	
	/**
	 * Starts at -1, the same value as HEATER_OFF, until setCategory is called.
	 */
	private int category = -1;

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
	
	public boolean isWaterHeaterFault() {
		return waterHeaterFault;
	}
	
	public void setWaterHeaterFault(boolean fault) {
		waterHeaterFault = fault;
	}
	
}
