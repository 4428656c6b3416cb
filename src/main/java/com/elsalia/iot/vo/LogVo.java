/*
 * Holds one log entry as a mutable bean: a log ID, function type, device type, log code, message
 * and creation date. Every field except the date is a String, including the log code.
 */
package com.elsalia.iot.vo;

import java.util.Date;

public class LogVo{
	private String LogID;
	private String FunctionType;
	private String DeviceType;
	private String LogCode;
	private String LogMessage;
	private Date CreatedDate;
	
	public  String getLogID(){
		return LogID;
	}
	public void setLogID(String LogID){
		this.LogID = LogID;
	}
	
	public String getFunctionType() {
		return FunctionType;
	}
	public void setFunctionType(String FunctionType) {
		this.FunctionType = FunctionType;
	}
	
	public String getDeviceType() {
		return DeviceType;
	}	
	public void setDeviceType(String DeviceType) {
		this.DeviceType = DeviceType;
	}
	
	public String getLogCode() {
		return LogCode;
	}
	public void setLogCode(String LogCode) {
		this.LogCode = LogCode;
	}
	
	public String getLogMessage() {
		return LogMessage;
	}
	public void setLogMessage(String LogMessage) {
		this.LogMessage = LogMessage;
	}
	
	/**
	 * Returns the stored Date itself rather than a copy, so editing it changes the entry.
	 */
	public Date getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = CreatedDate;
	}
}
