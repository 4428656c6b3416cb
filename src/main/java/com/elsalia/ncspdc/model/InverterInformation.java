package com.elsalia.ncspdc.model;

/**
 * Voltage, current and frequency start at -1.0f and keep it until a setter runs, so an unset
 * reading differs from a real zero.
 */
public class InverterInformation {

	private float voltage = -1.0f;
	private float current = -1.0f;
	private float frequency = -1.0f;
	private byte fault = 0;
	
	private int ioAddress;
	
	/**
	 * @return the voltage
	 */
	public float getVoltage() {
		return voltage;
	}
	
	/**
	 * @return the current
	 */
	public float getCurrent() {
		return current;
	}

	/**
	 * @return the frequency
	 */
	public float getFrequency() {
		return frequency;
	}

	/**
	 * @return the fault
	 */
	public byte getFault() {
		return fault;
	}
	
	/**
	 * @return the ioAddress
	 */
	public int getIoAddress() {
		return ioAddress;
	}
	
	/**
	 * @param voltage the voltage to set
	 */
	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}
	
	/**
	 * @param current the current to set
	 */
	public void setCurrent(float current) {
		this.current = current;
	}

	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(float frequency) {
		this.frequency = frequency;
	}

	/**
	 * @param fault the fault to set
	 */
	public void setFault(byte fault) {
		this.fault = fault;
	}
	
	/**
	 * @param ioAddress the ioAddress to set
	 */
	public void setIoAddress(int ioAddress) {
		this.ioAddress = ioAddress;
	}

}
