/*
 * Represents one category of the floor-plan JSON tree. Gson maps the id, name, order and io keys
 * onto this object and turns the io array into a list of FloorPlanVo entries. Categories sit
 * inside the category list of FloorPlanEquipmentVo.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloorPlanCategoryVo {
	private int FPCategoryID;
	@Expose
	@SerializedName("id")
	private String CategoryID;
	@Expose
	@SerializedName("name")
	private String CategoryName;
	@Expose
	@SerializedName("order")
	private int CategoryOrder;
	@Expose
	@SerializedName("io")
	private List<FloorPlanVo> floorPlans;
	
	//getter setter
	public int getFPCategoryID(){
		return FPCategoryID;
	}
	public void setFPCategoryID(int FPCategoryID){
		this.FPCategoryID = FPCategoryID;
	}
	
	public String getCategoryID(){
		return CategoryID;
	}
	public void setCategoryID(String CategoryID){
		this.CategoryID = CategoryID;
	}
	
	public String getCategoryName(){
		return CategoryName;
	}
	public void setCategoryName(String CategoryName){
		this.CategoryName = CategoryName;
	}
	
	public int getCategoryOrder(){
		return CategoryOrder;
	}
	public void setCategoryOrder(int CategoryOrder){
		this.CategoryOrder = CategoryOrder;
	}
	
	public List<FloorPlanVo> getFloorPlans() {
		return floorPlans;
	}
	public void setFloorPlans(List<FloorPlanVo> floorPlans) {
		this.floorPlans = floorPlans;
	}
}
