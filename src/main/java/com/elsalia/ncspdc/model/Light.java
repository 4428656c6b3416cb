/*
 * Keeps a light's on/off state, its dimmer level and an interior-dimmer flag, and packs group and
 * button into an id with five low bits left for the button.
 */
package com.elsalia.ncspdc.model;

public class Light {
	
	final public static int BUTTON_UP = 0;
	final public static int BUTTON_DOWN = 1;
	final public static int BUTTON_LABEL = 2;
	
	final public static int DIMMER_MAX_LEVEL = 100;
	final public static int DIMMER_MIN_LEVEL = 10;
	final public static int DIMMER_DEFAULT_LEVEL = 50;
	
	private boolean on;	
	private boolean isInteriorDimmer;
	private int level;
	
	public Light(boolean isOn) {
		on = isOn;
	}
	
	/**
	 * @return the on
	 */
	public boolean isOn() {
		return on;
	}

	/**
	 * @param on
	 *            the on to set
	 */
	public void setOn(boolean on) {
		this.on = on;
	}
	
	/**
	 * Only buttons 0 to 2 (up, down, label) are accepted; for example group 3 with label 2 gives
	 * 98, and any other button gives -1.
	 */
	public static int generateButtonId(int groupId, int buttonId) {
		
		if (buttonId == 0) return ((groupId << 5)|0b0000);
		else if (buttonId == 1) return ((groupId << 5)|0b0001);
		else if (buttonId == 2) return ((groupId << 5)|0b0010);
		else return -1;				
	}
	
	public static int transferToGroupId(int buttonId) {
		// Recovers the group by shifting off the five button bits, so 98 gives 3; the mask keeps
		// eight bits of group.
		return ((buttonId >> 5) & 0xFF);
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * The level is stored as given; the dimmer bounds 10 to 100 are not applied here.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	public boolean isInteriorDimmer() {
		return isInteriorDimmer;
	}
	
	public void setInteriorDimmer(boolean d) {
		isInteriorDimmer = d;
	}

}
