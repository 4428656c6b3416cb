/*
 * Carries one command's data as a mutable bean: the equipment and IO point it targets, the value
 * to apply, a data-flow number and a creation date. Six fields carry @SerializedName, so Gson
 * reads and writes them under the short keys eq_id, eq_addr, ca_id, io_id, io_addr and io_value.
 * The other three fields use their own Java names as keys.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CommandVo  {
	private String CommandID;
	/**
	 * The JSON key comes from the annotation, so renaming this field leaves the wire format
	 * unchanged, but editing the annotation changes it.
	 */
	@SerializedName("eq_id")
	private String EquipmentID;
	@SerializedName("eq_addr")
	private String EquipmentAddress;
	@SerializedName("ca_id")
	private String CategoryID;
	@SerializedName("io_id")
	private String IOID;
	@SerializedName("io_addr")
	private String IOAddress;
	@SerializedName("io_value")
	private String CmdValue;
	/**
	 * A primitive int, so an unset value reads as 0, not null.
	 */
	private int DataFlowNumber;
	private Date Createddate;
	
	//getter setter
	public String getCommandID() {
		return CommandID;
	}
	public void setCommandID(String CommandID) {
		this.CommandID = CommandID;
	}
	
	public String getEquipmentID() {
		return EquipmentID;
	}
	public void setEquipmentID(String EquipmentID) {
		this.EquipmentID = EquipmentID;
	}
	public String getEquipmentAddress() {
		return EquipmentAddress;
	}
	public void setEquipmentAddress(String EquipmentAddress) {
		this.EquipmentAddress = EquipmentAddress;
	}
	public String getCategoryID() {
		return CategoryID;
	}
	public void setCategoryID(String CategoryID) {
		this.CategoryID = CategoryID;
	}
	public String getIOID() {
		return IOID;
	}
	public void setIOID(String IOID) {
		this.IOID = IOID;
	}
	public String getIOAddress() {
		return IOAddress;
	}
	public void setIOAddress(String IOAddress) {
		this.IOAddress = IOAddress;
	}
	
	public String getCmdValue() {
		return CmdValue;
	}
	public void setCmdValue(String CmdValue) {
		this.CmdValue = CmdValue;
	}
	
	public int getDataFlowNumber() {
		return DataFlowNumber;
	}
	public void setDataFlowNumber(int DataFlowNumber) {
		this.DataFlowNumber = DataFlowNumber;
	}
	/**
	 * Returns the stored Date itself rather than a copy, so changing it through this reference
	 * changes the command too.
	 */
	public Date getCreateddate() {
		return Createddate;
	}
	public void setCreateddate(Date Createddate) {
		this.Createddate = Createddate;
	}
	
}
