/*
 * Holds one equipment entry of the floor-plan JSON, mapped from the name, id and address keys.
 * Gson turns its category array into a list of FloorPlanCategoryVo, and each category holds its
 * own list of FloorPlanVo IO entries.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloorPlanEquipmentVo {
	private int FPEquipmentID;
	@Expose
	@SerializedName("name")
	private String EquipmentName;
	@Expose
	@SerializedName("id")
	private String EquipmentID;
	@Expose
	@SerializedName("address")
	private String EquipmentAddress;
	@Expose
	@SerializedName("category")
	private List<FloorPlanCategoryVo> floorPlanCategorys;
	
	//getter setter
	public String getEquipmentName(){
		return EquipmentName;
	}
	public void setEquipmentName(String EquipmentName){
		this.EquipmentName = EquipmentName;
	}
	
	public String getEquipmentID(){
		return EquipmentID;
	}
	public void setEquipmentID(String EquipmentID){
		this.EquipmentID = EquipmentID;
	}
	
	public String getEquipmentAddress(){
		return EquipmentAddress;
	}
	public void setEquipmentAddress(String EquipmentAddress){
		this.EquipmentAddress = EquipmentAddress;
	}
	
	public int getFPEquipmentID(){
		return FPEquipmentID;
	}
	public void setFPEquipmentID(int FPEquipmentID){
		this.FPEquipmentID = FPEquipmentID;
	}
	
	/**
	 * Returns the list itself, so adding to it changes this object. Gson leaves it null when the
	 * JSON has no category key.
	 */
	public List<FloorPlanCategoryVo> getFloorPlanCategorys(){
		return floorPlanCategorys;
	}
	public void setFloorPlanCategorys(List<FloorPlanCategoryVo> floorPlanCategorys){
		this.floorPlanCategorys = floorPlanCategorys;
	}
	
}
