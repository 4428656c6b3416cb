/*
 * Represents one IO entry inside a floor-plan category's io array. Gson maps thirteen JSON keys
 * onto it: id, order, address, populated, label, showinmenu, positionfixed, autogenerator, adc,
 * current, lightgroup, default and message. All of them except order are strings, so flag-like
 * keys such as populated or showinmenu are kept as raw text. FloorPlanID is the only field without
 * @Expose.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class  FloorPlanVo {
	private int FloorPlanID;
	@Expose
	@SerializedName("id")
	private String IOID;
	@Expose
	@SerializedName("order")
	private int IOOrder;
	@Expose
	@SerializedName("address")
	private String IOAddress;
	@Expose
	@SerializedName("populated")
	private String IOPopulated;
	@Expose
	@SerializedName("label")
	private String IOLabel;
	@Expose
	@SerializedName("showinmenu")
	private String IOShowinmenu;
	@Expose
	@SerializedName("positionfixed")
	private String IOPositionfixed;
	@Expose
	@SerializedName("autogenerator")
	private String IOAutogenerator;
	@Expose
	@SerializedName("adc")
	private String IOAdc;
	@Expose
	@SerializedName("current")
	private String IOCurrent;
	@Expose
	@SerializedName("lightgroup")
	private String IOLightgroup;
	/**
	 * The key default is a Java keyword, so the field carries a different name and the key comes
	 * only from the annotation.
	 */
	@Expose
	@SerializedName("default")
	private String IODefault;
	@Expose
	@SerializedName("message")
	private String IOMessage;
	
	//getter setter
	public int getFloorPlanID(){
		return FloorPlanID;
	}
	public void setFloorPlanID(int FloorPlanID){
		this.FloorPlanID = FloorPlanID;
	}
	
	public String getIOID() {
		return IOID;
	}
	public void setIOID(String IOID) {
		this.IOID = IOID;
	}
	
	public int getIOOrder() {
		return IOOrder;
	}
	public void setIOOrder(int IOOrder) {
		this.IOOrder = IOOrder;
	}
	
	public String getIOAddress(){
		return IOAddress;
	}
	public void setIOAddress(String IOAddress){
		this.IOAddress = IOAddress;
	}
	public String getIOPopulated(){
		return IOPopulated;
	}	
	public void setIOPopulated(String IOPopulated){
		this.IOPopulated = IOPopulated;
	}
	public String getIOLabel(){
		return IOLabel;
	}
	public void setIOLabel(String IOLabel){
		this.IOLabel = IOLabel;
	}
	
	public String getIOShowinmenu(){
		return IOShowinmenu;
	}
	public void setIOShowinmenu(String IOShowinmenu){
		this.IOShowinmenu = IOShowinmenu;
	}
	
	public String getIOPositionfixed(){
		return IOPositionfixed;
	}
	public void setIOPositionfixed(String IOPositionfixed){
		this.IOPositionfixed = IOPositionfixed;
	}
	
	public String getIOAutogenerator(){
		return IOAutogenerator;
	}
	public void setIOAutogenerator(String IOAutogenerator){
		this.IOAutogenerator = IOAutogenerator;
	}
	
	public String getIOAdc(){
		return IOAdc;
	}	
	public void setIOAdc(String IOAdc){
		this.IOAdc = IOAdc;
	}
	
	public String getIOCurrent(){
		return IOCurrent;
	}
	public void setIOCurrent(String IOCurrent){
		this.IOCurrent = IOCurrent;
	}
	public String getIOLightgroup(){
		return IOLightgroup;
	}
	public void setIOLightgroup(String IOLightgroup){
		this.IOLightgroup = IOLightgroup;
	}
	
	public String getIODefault(){
		return IODefault;
	}
	public void setIODefault(String IODefault){
		this.IODefault = IODefault;
	}
	
	public String getIOMessage(){
		return IOMessage;
	}
	public void setIOMessage(String IOMessage){
		this.IOMessage = IOMessage;
	}
	
}
