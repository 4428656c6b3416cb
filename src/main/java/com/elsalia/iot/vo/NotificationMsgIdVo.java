/*
 * Carries one notification message record through plain getters and setters: a numeric key, a
 * message ID string, its content text and a modified date.
 */
package com.elsalia.iot.vo;

import java.util.Date;

/**
 * Notification Msg Id Vo
 */
public class NotificationMsgIdVo {
	//Notification Msg ID
	private int NotificationMsgID;
	
	//Msg ID
	private String MsgID;
	
	//Content:
	private String Content;
	
	//Modified Date:
	private Date ModifiedDate;
	
	/**
	 * The int key reads 0 until a value is set.
	 */
	public int getNotificationMsgID() {
		return NotificationMsgID;
	}
	public void setNotificationMsgID(int notificationMsgID) {
		NotificationMsgID = notificationMsgID;
	}
	
	public String getMsgID() {
		return MsgID;
	}
	public void setMsgID(String msgID) {
		MsgID = msgID;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public Date getModifiedDate() {
		return ModifiedDate;
	}
	/**
	 * Stores the given mutable Date by reference.
	 */
	public void setModifiedDate(Date modifiedDate) {
		ModifiedDate = modifiedDate;
	}
	
	
}
