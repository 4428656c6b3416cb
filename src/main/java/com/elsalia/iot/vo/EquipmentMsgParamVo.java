/*
 * Holds one message parameter: an integer ID, an integer index and a string parameter value.
 */
package com.elsalia.iot.vo;

public class EquipmentMsgParamVo {
	private int EMPID;
	/**
	 * A primitive int, so an unset index reads as 0 and cannot be told apart from an index set to
	 * 0.
	 */
	private int EMPIndex;
	private String EMPParam;
	
	//getter setter
	public int getEMPID() {
		return EMPID;
	}
	public void setEMPID(int EMPID) {
		this.EMPID = EMPID;
	}
	
	public int getEMPIndex() {
		return EMPIndex;
	}
	public void setEMPIndex(int EMPIndex) {
		this.EMPIndex = EMPIndex;
	}
	
	public String getEMPParam() {
		return EMPParam;
	}
	public void setEMPParam(String EMPParam) {
		this.EMPParam = EMPParam;
	}
}
