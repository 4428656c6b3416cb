/*
 * Holds one registered mobile device's data as plain fields behind getters and setters, with no
 * checks or logic: its device and app IDs, manufacturer, model, OS, push token, app version,
 * notification flag, last login date and owning customer.
 */
package com.elsalia.iot.vo;

import java.util.Date;

/**
 * Mobile VO
 */
public class MobileVo {
	//Mobile's Device ID:
	private String MobileID;
	//Mobile's APP ID:
	private String appID;
	//Mobile Manufacturer:
	private String MobileManufacturer;
	//Mobile Model:
	private String MobileModel;
	//Mobile Token:
	private String MobileToken;
	//LastLoginDate:
	private Date LastLoginDate;
	//Notification Flag
	private String notificationFlag;
	//appVersion 
	private String appVersion;
	//Customer
	private CustomerVo customer;
	//Mobile OS:
	private String MobileOS;
	
	/**
	 * Stores the CustomerVo reference as given, so getCustomer returns that same object and
	 * changes to it show through both.
	 */
	public void setCustomer(CustomerVo customer) {
		this.customer = customer;
	}
	public String getMobileID() {
		return MobileID;
	}
	/**
	 * Capitalised fields are assigned without "this." because the parameter differs only in the
	 * case of its first letter.
	 */
	public void setMobileID(String mobileID) {
		MobileID = mobileID;
	}
	public String getAppID() {
		return appID;
	}
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public String getMobileManufacturer() {
		return MobileManufacturer;
	}
	public void setMobileManufacturer(String mobileManufacturer) {
		MobileManufacturer = mobileManufacturer;
	}
	public String getMobileModel() {
		return MobileModel;
	}
	public void setMobileModel(String mobileModel) {
		MobileModel = mobileModel;
	}
	public String getMobileToken() {
		return MobileToken;
	}
	public void setMobileToken(String mobileToken) {
		MobileToken = mobileToken;
	}
	public Date getLastLoginDate() {
		return LastLoginDate;
	}
	/**
	 * Keeps the caller's Date reference, and Date is mutable, so later changes to that object
	 * alter this record's value too.
	 */
	public void setLastLoginDate(Date lastLoginDate) {
		LastLoginDate = lastLoginDate;
	}
	public CustomerVo getCustomer() {
		return customer;
	}
	public String getMobileOS() {
		return MobileOS;
	}
	public void setMobileOS(String mobileOS) {
		MobileOS = mobileOS;
	}
	public String getNotificationFlag() {
		return notificationFlag;
	}
	public void setNotificationFlag(String notificationFlag) {
		this.notificationFlag = notificationFlag;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
}
