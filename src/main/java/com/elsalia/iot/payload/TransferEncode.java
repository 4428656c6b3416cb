/*
 * Encrypted payload mode. Outgoing events are built by FuncPropertyService and serialized, then
 * AES-encrypted with the key and IV from ConstUtil. Each result is wrapped in an envelope whose
 * ForwardTopic names the real destination. Every topic getter returns the single shared
 * transferDataTopicName, so routing depends on the envelope fields. Incoming payloads go through
 * getSubscribePayload, which decrypts EventJsonData when the payload carries TransferType and
 * otherwise passes the text through unchanged.
 */
package com.elsalia.iot.payload;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TransferEncode implements Transferable{
		
	/**
	 * Stateless delegate, used only to build the plain JSON before encryption.
	 */
	private FuncPropertyService functionService = new FuncPropertyService();
	
	/**
	 * The key is the constant's bytes in the platform default charset; encryption and decryption
	 * must share this same key and IV pair.
	 */
	private SecretKey key = new SecretKeySpec(ConstUtil.TRANSFER_KEY.getBytes(), "AES");
	
	private IvParameterSpec ips = new IvParameterSpec(ConstUtil.TRANSFER_IV_PARAMETER.getBytes());
	
	/**
	 * TransferKey is always blank, and deviceType and deviceId are fixed constants rather than
	 * values from the event.
	 */
	private JsonObject getCommonEventTransfer(String forwardTopic, String forwardFunction, String eventJsonData) {
		
		JsonObject eventTransfer = new JsonObject();
		eventTransfer.addProperty("TransferType","encrypt");
		eventTransfer.addProperty("TransferAlgorithm","AES");
		eventTransfer.addProperty("TransferKey","");
		eventTransfer.addProperty("ForwardTopic",forwardTopic);
		eventTransfer.addProperty("ForwardFunction",forwardFunction);
		eventTransfer.addProperty("deviceType",ConstUtil.TRANSFER_DEVICE_TYPE);
		eventTransfer.addProperty("deviceId",ConstUtil.TRANSFER_DEVICE_ID);
		eventTransfer.addProperty("EventJsonData",eventJsonData);	
		return eventTransfer;
	}
	
	/**
	 * Returns {plain text, TransferType, cipher text}. A failure leaves later slots null:
	 * unparsable input gives all three null, and a failed decrypt keeps TransferType and the
	 * cipher text but nulls slot 0.
	 */
	private String[] getSubscribePayload(String strPayload) {
		
		String sysCommand = null;
		String transferType = null;
		String eventJsonData = null;
		try {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(strPayload).getAsJsonObject();
			
			transferType = CommonUtil.verifyObjValue(jsonObject, "TransferType");
			
			// Only the presence of TransferType matters here, not its value.
			if (transferType != null) {
				eventJsonData = CommonUtil.verifyObjValue(jsonObject, "EventJsonData");
				sysCommand = CommonUtil.Decrypt(key, ips, eventJsonData);
			} else {
				// A payload without an envelope is returned whole as the plain text.
				sysCommand = strPayload;
			}					 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String [] strArray = {sysCommand, transferType, eventJsonData};
		
		return strArray;
		
	}
		
	@Override
	public String getDeviceUpdateLoginDateTopicName() {
		// Every topic getter in this class returns the same shared topic.
		return transferDataTopicName;
	}

	@Override
	public JsonObject getDeviceUpdLoginDateEventData(DeviceVo deviceVo) {
		JsonObject event = functionService.getDeviceUpdLoginDateEventData(deviceVo);
		String eventJsonData = CommonUtil.Encrypt(key, ips, event.toString());
		
		return getCommonEventTransfer(ConstUtil.UPDATE_LOGIN_DATE,ConstUtil.FORWARD_FUNCTION_Event, eventJsonData);
	}

	@Override
	public String getDeviceFloorPlanGUID(String sysPayload) {
		return getAppFloorPlanGUID(sysPayload);
	}

	@Override
	public String getSyncFloorPlanTopicName() {
		return transferDataTopicName;
	}

	@Override
	public String getSyncFloorPlan(String floorPlan) {
		
		// The floor plan text is encrypted as given, without being parsed and re-serialized like
		// the other events.
		String eventJsonData = CommonUtil.Encrypt(key, ips, floorPlan);
		
		// Same envelope as getSyncFloorPlanEventData below, returned as a JSON string.
		String syncFloorPlanTransfer = getCommonEventTransfer(ConstUtil.SYNC_FLOOR_PLAN,ConstUtil.FORWARD_FUNCTION_Event, eventJsonData).toString(); 
		
		return syncFloorPlanTransfer;
	}

	@Override
	public JsonObject getSyncFloorPlanEventData(String floorPlan) {
		
		String eventJsonData = CommonUtil.Encrypt(key, ips, floorPlan);
				
		return getCommonEventTransfer(ConstUtil.SYNC_FLOOR_PLAN,ConstUtil.FORWARD_FUNCTION_Event, eventJsonData);
		
	}

	@Override
	public String getDeviceIoTEventTopicName() {
		return transferDataTopicName;
	}

	@Override
	public JsonObject getDeviceIoTEventEventData(String iotEvents) {
		
		JsonObject event = functionService.getDeviceIoTEventEventData(iotEvents);
		String eventJsonData = CommonUtil.Encrypt(key, ips, event.toString());
		
		return getCommonEventTransfer(ConstUtil.EVENT_DEVICE,ConstUtil.FORWARD_FUNCTION_Event, eventJsonData);
	}

	@Override
	public String getDeviceProcessCommand(String cmdPayload) {		
		// Slot 0 is the decrypted command, the raw payload if there is no envelope, or null on
		// failure.
		return getSubscribePayload(cmdPayload)[0];
	}

	@Override
	public String getAppUpdateLoginDateTopicName() {
		return transferDataTopicName;
	}

	@Override
	public JsonObject getAppUpdLoginDateEventData(IBApplicationVo applicationVo, MobileVo mobileVo) {
		
		 JsonObject event = functionService.getAppUpdLoginDateEventData(applicationVo, mobileVo);
		 String eventJsonData = CommonUtil.Encrypt(key, ips, event.toString());
		 
		 return getCommonEventTransfer(ConstUtil.UPDATE_LOGIN_DATE,ConstUtil.FORWARD_FUNCTION_Event, eventJsonData);
		 
	}

	@Override
	public String getAppUpdatePasswordTopicName() {
		return transferDataTopicName;
	}

	@Override
	public JsonObject getAppUpdatePasswordEventData(CustomerVo customerVo, String updatePassword) {

		JsonObject event = functionService.getAppUpdatePasswordEventData(customerVo, updatePassword);
		String eventJsonData = CommonUtil.Encrypt(key, ips, event.toString());
		return getCommonEventTransfer(ConstUtil.UPDATE_PASSWORD, ConstUtil.FORWARD_FUNCTION_Event, eventJsonData);
	}

	@Override
	public String getAppFloorPlanGUID(String sysPayload) {
		
		String floorPlanGUID;
		
		String [] strArray = getSubscribePayload(sysPayload);
		// With an envelope, the decrypted text is searched. Otherwise the raw payload is searched,
		// which also covers the case where parsing failed and FuncPropertyService then returns
		// null.
		if(strArray[1] != null) {
			floorPlanGUID = functionService.getAppFloorPlanGUID(strArray[0]);  
		}else {
			floorPlanGUID = functionService.getAppFloorPlanGUID(sysPayload);
		}

		return floorPlanGUID;
	}

	@Override
	public String getAppFloorPlan(String sysPayload) {
		return getSubscribePayload(sysPayload)[0];
	}

	@Override
	public String getAppFloorPlanStatus(String sysPayload) {
		return getSubscribePayload(sysPayload)[0];
	}

	@Override
	public String getAppIoTCommandTopicName() {
		return transferDataTopicName;
	}

	@Override
	public JsonObject getAppIoTCommandEventData(String iotCommand) {
			
		JsonObject comand = functionService.getAppIoTCommandEventData(iotCommand);
		String commandJsonData = CommonUtil.Encrypt(key, ips, comand.toString());
		
		// Commands are tagged with the command forward function, while every other envelope here
		// uses the event one.
		return getCommonEventTransfer(ConstUtil.COMMAND_DEVICE, ConstUtil.FORWARD_FUNCTION_Command, commandJsonData);
	}

}
