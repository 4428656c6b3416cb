/*
 * Describes one device as a mutable bean: its own IDs, a group of IB-prefixed connection settings,
 * three version strings and the owning customer. Every field is a String except customer, which
 * links to a CustomerVo. Reading the owner's data goes through getCustomer, which returns null if
 * no customer was set.
 */
package com.elsalia.iot.vo;

public class DeviceVo {

	private String DeviceID;
	private String DCID;
	/**
	 * OrgID, DeviceType, DeviceID, AuthMethod and AuthToken from this group also appear in
	 * IBApplicationVo under the same names; IBCleanSession has no counterpart there.
	 */
	private String IBOrgID;
	private String IBDeviceType;
	private String IBDeviceID;
	private String IBAuthMethod;
	private String IBAuthToken;
	/**
	 * Held as text rather than as a boolean.
	 */
	private String IBCleanSession;
	private String DCVersion;
	/**
	 * Unlike its neighbours this field starts lower case, but its accessors still use the
	 * AppVersion form.
	 */
	private String appVersion;
	private String BCMVersion;
	private CustomerVo customer;
	
	//getter setter
	public String getDeviceID(){
		return DeviceID;
	}
	public void setDeviceID(String DeviceID){
		this.DeviceID = DeviceID;
	}
	
	public String getDCID(){
		return DCID;
	}
	public void setDCID(String DCID){
		this.DCID = DCID;
	}
	
	
	public String getIBOrgID(){
		return IBOrgID;
	}
	public void setIBOrgID(String IBOrgID){
		this.IBOrgID = IBOrgID;
	}
	
	public String getIBDeviceType(){
		return IBDeviceType;
	}
	public void setIBDeviceType(String IBDeviceType){
		this.IBDeviceType = IBDeviceType;
	}
	
	public String getIBDeviceID(){
		return IBDeviceID;
	}
	public void setIBDeviceID(String IBDeviceID){
		this.IBDeviceID = IBDeviceID;
	}
	
	public String getIBAuthMethod(){
		return IBAuthMethod;
	}
	public void setIBAuthMethod(String IBAuthMethod){
		this.IBAuthMethod = IBAuthMethod;
	}
	
	public String getIBAuthToken(){
		return IBAuthToken;
	}
	public void setIBAuthToken(String IBAuthToken){
		this.IBAuthToken = IBAuthToken;
	}
	
	public String getIBCleanSession(){
		return IBCleanSession;
	}
	public void setIBCleanSession(String IBCleanSession){
		this.IBCleanSession = IBCleanSession;
	}
	
	public String getDCVersion() {
		return DCVersion;
	}
	public void setDCVersion(String DCVersion) {
		this.DCVersion = DCVersion;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public String getBCMVersion() {
		return BCMVersion;
	}
	public void setBCMVersion(String BCMVersion) {
		this.BCMVersion = BCMVersion;
	}
	
	public CustomerVo getCustomer(){
		return customer;
	}
	public void setCustomer(CustomerVo customer){
		this.customer = customer;
	}
	
}
