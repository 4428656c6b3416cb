/*
 * Keeps a slide's on/off state and packs group and button into an id, with the group above bit 4
 * and button 0 or 1 in bit 0.
 */
package com.elsalia.ncspdc.model;

public class Slide {

	private boolean on;
	
	
	public static int generateButtonId(int groupId, int buttonId) {
			
		// For example, group 1 with button 0 gives 16, and any other button returns -1.
		if (buttonId == 0) return ((groupId << 4)|0b0000);
		else if (buttonId == 1) return ((groupId << 4)|0b0001);
		else return -1;				
	}
	
	public static int transferToGroupId(int buttonId) {
		return  ((buttonId >> 4) & 0xFF);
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

}
