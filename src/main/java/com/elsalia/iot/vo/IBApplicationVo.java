/*
 * Holds one IB application record: an integer ID and seven strings for the IB ID, org ID, auth
 * method, API key, auth token, device type and device ID.
 */
package com.elsalia.iot.vo;

public class IBApplicationVo {
	private int IBAppID;
	private String IBID;
	/**
	 * Org ID, auth method, auth token, device type and device ID also appear in DeviceVo under the
	 * same names. IBID and IBAPIKey have no counterpart there.
	 */
	private String IBOrgID;
	private String IBAuthMethod;
	private String IBAPIKey;
	private String IBAuthToken;
	private String IBDeviceType;
	private String IBDeviceID;
	
	//getter setter
	public int getIBAppID() {
		return IBAppID;
	}
	public void setIBAppID(int IBAppID) {
		this.IBAppID = IBAppID;
	}
	
	public String getIBID() {
		return IBID;
	}
	public void setIBID(String IBID) {
		this.IBID = IBID;
	}
	
	public String getIBOrgID() {
		return IBOrgID;
	}
	public void setIBOrgID(String IBOrgID) {
		this.IBOrgID = IBOrgID;
	}
	
	public String getIBAuthMethod() {
		return IBAuthMethod;
	}
	public void setIBAuthMethod(String IBAuthMethod) {
		this.IBAuthMethod = IBAuthMethod;
	}
	
	public String getIBAPIKey() {
		return IBAPIKey;
	}
	public void setIBAPIKey(String IBAPIKey) {
		this.IBAPIKey = IBAPIKey;
	}
	
	public String getIBAuthToken() {
		return IBAuthToken;
	}
	public void setIBAuthToken(String IBAuthToken) {
		this.IBAuthToken = IBAuthToken;
	}
	public String getIBDeviceType() {
		return IBDeviceType;
	}
	public void setIBDeviceType(String IBDeviceType) {
		this.IBDeviceType = IBDeviceType;
	}
	
	public String getIBDeviceID() {
		return IBDeviceID;
	}
	public void setIBDeviceID(String IBDeviceID) {
		this.IBDeviceID = IBDeviceID;
	}
	
}
