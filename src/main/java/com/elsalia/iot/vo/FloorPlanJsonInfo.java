/*
 * Root wrapper for the floor-plan tree: Gson reads the JSON key information, named after the
 * field, into a FloorPlanInfoVo.
 */
package com.elsalia.iot.vo;

import com.google.gson.annotations.Expose;

public class FloorPlanJsonInfo {
	
	@Expose
	FloorPlanInfoVo information;
	
	public FloorPlanInfoVo getInformation() {
		return information;
	}
	
	public void setInformation(FloorPlanInfoVo information) {
		this.information = information;
	}
}
