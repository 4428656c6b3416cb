/*
 * Holds one equipment IO item as seven strings: the item ID, the equipment ID and address, the IO
 * ID and address, an event value and a real-time status.
 */
package com.elsalia.iot.vo;

public class EquipmentItemVo {
	private String EquipmentItemID;
	/**
	 * CommandVo has the same equipment and IO ID/address fields, but there Gson maps them to
	 * eq_id, eq_addr, io_id and io_addr. Here there are no annotations, so Gson would use the
	 * field names as keys.
	 */
	private String EquipmentID;
	private String EquipmentAddress;
	private String IOID;
	private String IOAddress;
	private String EventValue;
	private String RealTimeStatus;
	
	//getter setter
	public String getEquipmentItemID(){
		return EquipmentItemID;
	}	
	public void setEquipmentItemID(String EquipmentItemID){
		this.EquipmentItemID = EquipmentItemID;
	}
	
	public  String getEquipmentID(){
		return EquipmentID;
	}
	public void setEquipmentID(String EquipmentID){
		this.EquipmentID = EquipmentID;
	}
	
	public  String getEquipmentAddress(){
		return EquipmentAddress;
	}
	public void setEquipmentAddress(String EquipmentAddress){
		this.EquipmentAddress = EquipmentAddress;
	}
	
	public String getIOID(){
		return IOID;
	}
	public void setIOID(String IOID){
		this.IOID = IOID;
	}
	public String getIOAddress() {
		return IOAddress;
	}
	public void setIOAddress(String IOAddress) {
		this.IOAddress = IOAddress;
	}
	public String getEventValue(){
		return EventValue;
	}
	public void setEventValue(String EventValue){
		this.EventValue = EventValue;
	}
	
	public String getRealTimeStatus(){
		return RealTimeStatus;
	}
	public void setRealTimeStatus(String RealTimeStatus){
		this.RealTimeStatus = RealTimeStatus;
	}
}
