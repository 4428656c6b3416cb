/*
 * Holds one event as a mutable bean: an ID, a data-flow number, a creation date, a message, a name
 * and the related CustomerVo.
 */
package com.elsalia.iot.vo;

import java.util.Date;

public class EventVo {
	private String EventID;
	/**
	 * A primitive int like DataFlowNumber in CommandVo, so an unset value reads as 0.
	 */
	private int DataFlowNumber;
	private Date CreatedDate;
	private String eventMsg;
	private String eventName;
	private CustomerVo customer;
	
	//getter setter
	public String getEventID() {
		return EventID;
	}
	public void setEventID(String EventID) {
		this.EventID = EventID;
	}
	
	public int getDataFlowNumber() {
		return DataFlowNumber;
	}
	public void setDataFlowNumber(int DataFlowNumber) {
		this.DataFlowNumber = DataFlowNumber;
	}
	
	public Date getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = CreatedDate;
	}
	
	public String getEventMsg() {
		return eventMsg;
	}
	public void setEventMsg(String eventMsg) {
		this.eventMsg = eventMsg;
	}
	
	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
		
	/**
	 * Returns the nested CustomerVo reference itself, or null if none was set.
	 */
	public CustomerVo getCustomer(){
		return customer;
	}
	public void setCustomer(CustomerVo customer){
		this.customer = customer;
	}
	
	
}
