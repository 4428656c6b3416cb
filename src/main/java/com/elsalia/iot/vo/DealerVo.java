/*
 * Holds a dealer's integer ID and name as a plain mutable bean, with one getter and one setter per
 * field.
 */
package com.elsalia.iot.vo;

public class DealerVo {
	private int DealerID;
	private String Name;
	
	//getter setter
	public int getDealerID() {
		return DealerID;
	}
	public void setDealerID(int DealerID) {
		this.DealerID = DealerID;
	}
	
	public String getName() {
		return Name;
	}
	public void setName(String Name) {
		this.Name = Name;
	}
}
