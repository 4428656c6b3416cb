/*
 * Holds a trigger's on/off state and its populated code, and converts between the four populated
 * names and their byte codes.
 */
package com.elsalia.ncspdc.model;

public class Trigger {
	
	public static String POPULATED_NAME_LATCH = "LATCH";
	public static String POPULATED_NAME_MOMENTARY = "MOMENTARY";
	public static String POPULATED_NAME_INPUT = "INPUT";
	public static String POPULATED_NAME_OUTPUT = "OUTPUT";
	
	public static byte POPULATED_CODE_LATCH = 0x01;
	public static byte POPULATED_CODE_MOMENTARY = 0x02;
	public static byte POPULATED_CODE_INPUT = 0x03;
	public static byte POPULATED_CODE_OUTPUT = 0x00;
		
	private boolean on;
	private byte populatedCode;
	
	public Trigger(boolean isOn) {
		on = isOn;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
	
	public void setPopulatedCode(byte populatedCode) {
		this.populatedCode = populatedCode;
	}

	public byte getPopulatedCode() {
		return populatedCode;
	}
	
	/**
	 * Only MOMENTARY and INPUT are matched, without regard to case; every other name, OUTPUT
	 * included, gives the latch code. A null name throws from compareToIgnoreCase.
	 */
	public static byte populatedNameCodeConvert(String populatedName) {
		byte populaedCode = POPULATED_CODE_LATCH;
		
		if (POPULATED_NAME_MOMENTARY.compareToIgnoreCase(populatedName) == 0)
		{
			populaedCode = POPULATED_CODE_MOMENTARY;
		}
		else if (POPULATED_NAME_INPUT.compareToIgnoreCase(populatedName) == 0)
		{
			populaedCode = POPULATED_CODE_INPUT;
		}
		
		return populaedCode;
	}
	
	/**
	 * Unmatched codes, including 0x00, return OUTPUT, so LATCH, MOMENTARY and INPUT are the only
	 * codes with their own names.
	 */
	public static String populatedCodeNameConvert(byte populatedCode) {
		String populatedName;
		
		if (populatedCode == POPULATED_CODE_MOMENTARY)
		{
			populatedName = POPULATED_NAME_MOMENTARY;
		}
		else if (populatedCode == POPULATED_CODE_LATCH)
		{
			populatedName = POPULATED_NAME_LATCH;
		}
		else if (populatedCode == POPULATED_CODE_INPUT)
		{
			populatedName = POPULATED_NAME_INPUT;
		}
		else 
		{
			populatedName = POPULATED_NAME_OUTPUT;
		}
		
		return populatedName;
	}
	

}
