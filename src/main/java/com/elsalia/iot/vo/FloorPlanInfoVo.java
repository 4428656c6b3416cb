/*
 * Top level of the floor-plan JSON, found under the information key. Gson fills seven strings from
 * appversion, guid, hardwaremodel, product, model, programname and version, and turns the
 * equipment array into FloorPlanEquipmentVo objects. Parsed data nests downward: information, then
 * equipment, then category, then IO entries in FloorPlanVo. FloorPlanInfoID is the only field
 * without @Expose.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloorPlanInfoVo {
	private int FloorPlanInfoID;
	@Expose
	@SerializedName("appversion")
	private String AppVersion;
	@Expose
	@SerializedName("guid")
	private String Guid;
	@Expose
	@SerializedName("hardwaremodel")
	private String HardwareModel;
	@Expose
	@SerializedName("product")
	private String Product;
	@Expose
	@SerializedName("model")
	private String Model;
	@Expose
	@SerializedName("programname")
	private String ProgramName;
	@Expose
	@SerializedName("version")
	private String Version;
	/**
	 * A JSON object without the equipment key leaves this list null, so code walking the tree has
	 * to check for null before iterating.
	 */
	@Expose
	@SerializedName("equipment")
	private List<FloorPlanEquipmentVo> floorPlanEquipments;
	
	//getter setter
	public int getFloorPlanInfoID(){
		return FloorPlanInfoID;
	}
	public void setFloorPlanInfoID(int FloorPlanInfoID){
		this.FloorPlanInfoID = FloorPlanInfoID;
	}
	
	public String getAppVersion(){
		return AppVersion;
	}
	public void setAppVersion(String AppVersion){
		this.AppVersion = AppVersion;
	}
	
	public String getGuid(){
		return Guid;
	}
	public void setGuid(String Guid){
		this.Guid = Guid;
	}
	
	public String getHardwareModel(){
		return HardwareModel;
	}
	public void setHardwareModel(String HardwareModel){
		this.HardwareModel = HardwareModel;
	}
	
	public String getProduct(){
		return Product;
	}
	public void setProduct(String Product){
		this.Product = Product;
	}
	
	public String getModel(){
		return Model;
	}
	public void setModel(String Model){
		this.Model = Model;
	}
	
	public String getProgramName(){
		return ProgramName;
	}
	public void setProgramName(String ProgramName){
		this.ProgramName = ProgramName;
	}
	
	public String getVersion(){
		return Version;
	}
	public void setVersion(String Version){
		this.Version = Version;
	}
	
	public List<FloorPlanEquipmentVo> getFloorPlanEquipments(){
		return floorPlanEquipments;
	}
	
	public void setFloorPlanEquipments(List<FloorPlanEquipmentVo>floorPlanEquipments){
		this.floorPlanEquipments = floorPlanEquipments;
	}
	
	
}
