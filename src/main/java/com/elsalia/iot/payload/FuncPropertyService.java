/*
 * Builds the JSON event bodies sent for login-date updates, password changes, device IoT events
 * and app commands, and parses incoming JSON text back into Gson objects. Builders copy fields
 * from the value objects into a new JsonObject. The parse methods turn a JSON string into a
 * JsonObject. getAppFloorPlanGUID pulls the "floorplanid" value out of a system payload.
 * TransferNative and TransferEncode both delegate here, so both modes produce the same event body
 * before any wrapping.
 */
package com.elsalia.iot.payload;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

public class FuncPropertyService {
	public String syncFloorPlan(String floorPlan){ 
		return null;
	}
	
	/**
	 * Requires deviceVo and its customer to be non-null, or the chained getters throw
	 * NullPointerException.
	 */
	public JsonObject getDeviceUpdLoginDateEventData(DeviceVo deviceVo) {
		JsonObject event = new JsonObject();
		event.addProperty("mail", deviceVo.getCustomer().getMail());
		event.addProperty("dcid",deviceVo.getDCID());
		// Device events fill dcid and leave appid blank; the app variant below does the opposite.
		event.addProperty("appid","");
		event.addProperty("devicetype",deviceVo.getIBDeviceType()); 
		event.addProperty("deviceid",deviceVo.getIBDeviceID()); 
		return event;
	}
	
	/**
	 * Delegates to the app method, so device and app payloads are read the same way.
	 */
	public String getDeviceFloorPlanGUID(String sysPayload){
		return getAppFloorPlanGUID(sysPayload);
	}
	
	public JsonObject getSyncFloorPlanEventData(String floorPlan){
		JsonParser parser = new JsonParser();
		// Gson throws JsonSyntaxException on malformed text and IllegalStateException if the text
		// is an array or primitive; neither is caught here.
		return parser.parse(floorPlan).getAsJsonObject(); 
	}
	
	public JsonObject getDeviceIoTEventEventData(String iotEvents){
		 JsonParser parser = new JsonParser();  
		 // The cast throws ClassCastException when the top-level JSON is not an object.
		 JsonObject event = (JsonObject) parser.parse(iotEvents);
		return event;
	}
	
	public JsonObject getAppUpdLoginDateEventData(IBApplicationVo applicationVo,MobileVo mobileVo){  
	
		JsonObject event = new JsonObject();
		event.addProperty("mail", mobileVo.getCustomer().getMail());
		event.addProperty("dcid","");
		event.addProperty("appid", mobileVo.getAppID()); 
		event.addProperty("devicetype",applicationVo.getIBDeviceType()); 
		event.addProperty("deviceid",applicationVo.getIBDeviceID()); 

		return event;
	}
	
	public JsonObject getAppUpdatePasswordEventData(CustomerVo customerVo, String updatePassword) {
		JsonObject jsonUpdatePwd = new JsonObject();
		jsonUpdatePwd.addProperty("mail", customerVo.getMail());
		// Carries both the stored password and the new one in one body.
		jsonUpdatePwd.addProperty("password", customerVo.getPassword());
		jsonUpdatePwd.addProperty("newpassword", updatePassword);
		return jsonUpdatePwd;
	}
	
	public String getAppFloorPlanGUID(String sysPayload){
		String floorPlanGUID = null;
		// Any parse or lookup failure is caught and printed, so the caller gets null instead of an
		// exception.
		try {
			JsonParser parser = new JsonParser();  
			JsonObject jsonObject = parser.parse(sysPayload).getAsJsonObject();  
			floorPlanGUID = CommonUtil.verifyObjValue(jsonObject,"floorplanid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return floorPlanGUID;
	}
	
	public JsonObject getAppIoTCommandEventData(String iotCommand){
		
		JsonParser parser = new JsonParser();
		// Same cast rule as the IoT event parser: the text must be a JSON object.
		JsonObject command = (JsonObject) parser.parse(iotCommand);
		return command;
		
	}
}
