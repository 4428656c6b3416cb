/*
 * Native payload mode. Each topic getter returns its own ConstUtil topic, and the event builders
 * return FuncPropertyService's JSON unchanged. The incoming payload accessors return their input
 * as-is, so nothing is wrapped or decrypted.
 */
package com.elsalia.iot.payload;

import com.google.gson.JsonObject;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

public class TransferNative implements Transferable{
		
	/**
	 * Stateless delegate, so one instance per strategy is enough.
	 */
	private FuncPropertyService functionService = new FuncPropertyService();
	
	@Override
	public String getDeviceUpdateLoginDateTopicName() {
		return ConstUtil.UPDATE_LOGIN_DATE;
	}

	@Override
	public JsonObject getDeviceUpdLoginDateEventData(DeviceVo deviceVo) {
		return functionService.getDeviceUpdLoginDateEventData(deviceVo);
	}

	@Override
	public String getDeviceFloorPlanGUID(String sysPayload) {
		return functionService.getDeviceFloorPlanGUID(sysPayload);
	}

	@Override
	public String getSyncFloorPlanTopicName() {
		return ConstUtil.SYNC_FLOOR_PLAN;
	}

	@Override
	public String getSyncFloorPlan(String floorPlan) {
		// The floor plan travels as plain text on its own topic.
		return floorPlan;
	}

	@Override
	public JsonObject getSyncFloorPlanEventData(String floorPlan) {
		return null;
	}

	@Override
	public String getDeviceIoTEventTopicName() {
		return ConstUtil.EVENT_DEVICE;
	}

	@Override
	public JsonObject getDeviceIoTEventEventData(String iotEvents) {
		return functionService.getDeviceIoTEventEventData(iotEvents);
	}

	@Override
	public String getDeviceProcessCommand(String cmdPayload) {
		// No envelope to unwrap, so the command text is the payload itself.
		return cmdPayload;
	}

	@Override
	public String getAppUpdateLoginDateTopicName() {
		return ConstUtil.UPDATE_LOGIN_DATE;
	}

	@Override
	public JsonObject getAppUpdLoginDateEventData(IBApplicationVo applicationVo, MobileVo mobileVo) {
		return functionService.getAppUpdLoginDateEventData(applicationVo, mobileVo);
	}

	@Override
	public String getAppUpdatePasswordTopicName() {
		return ConstUtil.UPDATE_PASSWORD;
	}

	@Override
	public JsonObject getAppUpdatePasswordEventData(CustomerVo customerVo, String updatePassword) {
		return functionService.getAppUpdatePasswordEventData(customerVo, updatePassword);
	}

	@Override
	public String getAppFloorPlanGUID(String sysPayload) {
		// The floor plan id is read straight from the unencrypted payload.
		return functionService.getAppFloorPlanGUID(sysPayload);
	}

	@Override
	public String getAppFloorPlan(String sysPayload) {
		// The payload is already the floor plan, so it is returned unchanged.
		return sysPayload;
	}

	@Override
	public String getAppFloorPlanStatus(String sysPayload) {
		return sysPayload;
	}

	@Override
	public String getAppIoTCommandTopicName() {
		return ConstUtil.COMMAND_DEVICE;
	}

	@Override
	public JsonObject getAppIoTCommandEventData(String iotCommand) {
		return functionService.getAppIoTCommandEventData(iotCommand);
	}

}
