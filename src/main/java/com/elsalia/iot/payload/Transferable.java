/*
 * Strategy contract for one payload mode. For each message kind it pairs a topic-name getter with
 * an event builder for outgoing data, and it gives accessors that recover plain text or the floor
 * plan id from incoming payloads. TransferContext picks the implementation, and a caller publishes
 * each event body on the matching topic.
 */
package com.elsalia.iot.payload;

import com.google.gson.JsonObject;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

public interface Transferable {
	/**
	 *   - Mode native - payloads are passed through directly
	 *   - Mode encode - payloads are AES-encrypted and wrapped, and all
	 *     messages share this topic name
	 * */
	public static final String transferDataTopicName = ConstUtil.TOPIC_NAME_TRANSFER_DATA;
	
	public String getDeviceUpdateLoginDateTopicName();
	
	public JsonObject getDeviceUpdLoginDateEventData(DeviceVo deviceVo);
	
	/**
	 * Returns the floor plan id read from an incoming system payload.
	 */
	public String getDeviceFloorPlanGUID(String sysPayload);
	
	public String getSyncFloorPlanTopicName();
	
	/**
	 * Returns the outgoing floor plan as text; getSyncFloorPlanEventData gives the object form.
	 */
	public String getSyncFloorPlan(String floorPlan);
	
	public JsonObject getSyncFloorPlanEventData(String floorPlan);
	
	public String getDeviceIoTEventTopicName();
	
	public JsonObject getDeviceIoTEventEventData(String iotEvents);
	
	/**
	 * Returns the plain command text from an incoming command payload.
	 */
	public String getDeviceProcessCommand(String cmdPayload);
	
	public String getAppUpdateLoginDateTopicName();
	
	public JsonObject getAppUpdLoginDateEventData(IBApplicationVo applicationVo, MobileVo mobileVo);
	
	public String getAppUpdatePasswordTopicName();
	
	public JsonObject getAppUpdatePasswordEventData(CustomerVo customerVo, String updatePassword);
	
	/**
	 * Same lookup as getDeviceFloorPlanGUID, for application payloads.
	 */
	public String getAppFloorPlanGUID(String sysPayload);
	
	public String getAppFloorPlan(String sysPayload);
	
	public String getAppFloorPlanStatus(String sysPayload);
	
	public String getAppIoTCommandTopicName();
	
	public JsonObject getAppIoTCommandEventData(String iotCommand);
}
