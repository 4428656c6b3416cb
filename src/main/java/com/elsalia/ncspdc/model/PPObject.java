package com.elsalia.ncspdc.model;

/**
 * Plain holder whose fields start at 0; no conversion is applied between grossWeight and unit.
 */
public class PPObject {
	private int grossWeight;
	private int unit;
	private int channel;

	/**
	 * @param grossWeight
	 *            the object's gross weight
	 */
	public void setGrossWeight(int grossWeight) {
		this.grossWeight = grossWeight;
	}

	/**
	 * @param unit
	 *            the object's unit
	 */
	public void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * @param channel
	 *            the object's channel
	 */
	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * @return the object's gross weight
	 */
	public int getGrossWeight() {
		return grossWeight;
	}

	/**
	 * @return the object's unit
	 */
	public int getUnit() {
		return unit;
	}

	/**
	 * @return the object's channel
	 */
	public int getChannel() {
		return channel;

	}
}
