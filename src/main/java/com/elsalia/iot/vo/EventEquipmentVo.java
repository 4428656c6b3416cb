/*
 * Holds an integer record ID plus an EE ID and an EE address, both as strings.
 */
package com.elsalia.iot.vo;

public class EventEquipmentVo {
	/**
	 * A primitive int, so it reads as 0 until set.
	 */
	private int EventEquipmentID;
	private String EEId;
	private String EEAddress;
	
	//getter setter
	public int getEventEquipmentID() {
		return EventEquipmentID;
	}
	public void setEventEquipmentID(int EventEquipmentID) {
		this.EventEquipmentID = EventEquipmentID;
	}
	public String getEEId() {
		return EEId;
	}
	public void setEEId(String EEId) {
		this.EEId = EEId;
	}
	public String getEEAddress() {
		return EEAddress;
	}
	public void setEEAddress(String EEAddress) {
		this.EEAddress = EEAddress;
	}
	
	
}
