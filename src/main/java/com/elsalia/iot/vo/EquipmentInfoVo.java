/*
 * Holds one equipment information entry as three strings: its own ID, an info ID and that info's
 * value.
 */
package com.elsalia.iot.vo;

public class EquipmentInfoVo {
	private String EquipmentInfoID;
	private String InfoID;
	private String InfoValue;
	
	//getter setter
	public String getEquipmentInfoID() {
		return EquipmentInfoID;
	}
	public void setEquipmentInfoID(String EquipmentInfoID) {
		this.EquipmentInfoID = EquipmentInfoID;
	}
	
	public String getInfoID() {
		return InfoID;
	}
	public void setInfoID(String InfoID) {
		this.InfoID = InfoID;
	}
	public String getInfoValue() {
		return InfoValue;
	}
	public void setInfoValue(String InfoValue) {
		this.InfoValue = InfoValue;
	}
	
	
}
