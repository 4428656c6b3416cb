/*
 * Declares registration, connection, notice and command operations for the remote app. Each method
 * returns null without using its arguments, and recordIBProperties has an empty body.
 */
package com.elsalia.iot.service;

import com.elsalia.iot.vo.CommandVo;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DealerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.EventVo;
import com.elsalia.iot.vo.MobileVo;

public class RemoteAppService
{
	private DealerVo dealer;
	private CustomerVo customer;
	private DeviceVo device;
	private int mobileList;

	public String register( DeviceVo device, MobileVo mobile )
	{

		return null;

	}

	public void recordIBProperties( DeviceVo device )
	{

	}

	public String confirmRegister( MobileVo mobile, DeviceVo device, String registerStatus )
	{
		return null;

	}

	public String connect( CustomerVo customer )
	{

		return null;	
	}

	public EventVo getNoticeEvent( CustomerVo customer )
	{
		return null;

	}

	public String fireCommand(CommandVo command){
		return null;

	}

}
