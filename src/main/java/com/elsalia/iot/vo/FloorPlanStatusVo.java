/*
 * Holds the stored value of one floor-plan IO point: an integer record ID, the IO ID and address,
 * a string value and a modified date.
 */
package com.elsalia.iot.vo;

import java.util.Date;

public class FloorPlanStatusVo {
	private int FloorPlanStatusID;
	private String IOID;
	private String IOAddress;
	private String FPValue;
	private Date ModifiedDate;
	
	//getter setter
	public int getFloorPlanStatusID(){
		return FloorPlanStatusID;
	}
	public void setFloorPlanStatusID(int FloorPlanStatusID){
		this.FloorPlanStatusID = FloorPlanStatusID;
	}
	
	public String getIOID(){
		return IOID;
	}
	public void setIOID(String IOID){
		this.IOID = IOID;
	}
	
	public String getIOAddress(){
		return IOAddress;
	}	
	public void setIOAddress(String IOAddress){
		this.IOAddress = IOAddress;
	}
	public String getFPValue(){
		return FPValue;
	}
	public void setFPValue(String FPValue){
		this.FPValue = FPValue;
	}
	
	/**
	 * Returns the stored Date itself, so changes made through it affect this object.
	 */
	public Date getModifiedDate(){
		return ModifiedDate;
	}	
	public void setModifiedDate(Date ModifiedDate){
		this.ModifiedDate = ModifiedDate;
	}
	
}
