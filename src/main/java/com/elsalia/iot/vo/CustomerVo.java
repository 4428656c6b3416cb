/*
 * Holds one customer account record as a mutable bean: an ID, mail, password, two integer status
 * values and the last login date. DeviceVo and EventVo both nest it as their customer field.
 */
package com.elsalia.iot.vo;

import java.util.Date;

public class CustomerVo {
	private String CustomerID;
	private String Mail;
	private String Password;
	/**
	 * Both status fields are primitive ints, so a status never set reads as 0.
	 */
	private int UpdateAccountStatus;
	private int UpdateDeviceStatus;
	private Date LastLoginDate;
	
	//getter setter
	public String getCustomerID() {
		return CustomerID;
	}
	public void setCustomerID(String CustomerID) {
		this.CustomerID = CustomerID;
	}
	
	public String getMail() {
		return Mail;
	}
	public void setMail(String Mail) {
		this.Mail = Mail;
	}
	
	public String getPassword() {
		return Password;
	}
	public void setPassword(String Password) {
		this.Password = Password;
	}
	
	public int getUpdateAccountStatus() {
		return UpdateAccountStatus;
	}
	public void setUpdateAccountStatus(int UpdateAccountStatus) {
		this.UpdateAccountStatus = UpdateAccountStatus;
	}
	
	public int getUpdateDeviceStatus() {
		return UpdateDeviceStatus;
	}
	public void setUpdateDeviceStatus(int UpdateDeviceStatus) {
		this.UpdateDeviceStatus = UpdateDeviceStatus;
	}
	
	/**
	 * Returns the stored Date object itself, not a copy.
	 */
	public Date getLastLoginDate() {
		return LastLoginDate;
	}
	public void setLastLoginDate(Date LastLoginDate) {
		this.LastLoginDate = LastLoginDate;
	}
	
	
}
