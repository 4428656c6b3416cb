/*
 * Contract for the device-side client: connect, log in (optionally against a given host), publish
 * events, sync or query the floor plan, and log out; every method returns a String reply.
 */
package com.elsalia.iot.service;

import com.elsalia.iot.vo.DeviceVo;

public interface DeviceService
{

	String connect(DeviceVo device) throws Exception;

	String fireIoVEvents(String IoVEvents) throws Exception;

	String logout() throws Exception;

	String login(DeviceVo deviceVo) throws Exception;

	String getFloorPlanGUID() throws Exception;

	String syncFloorPlan(String localFloorplan) throws Exception;

	String login(String hostUrl, DeviceVo deviceVo) throws Exception;

}
