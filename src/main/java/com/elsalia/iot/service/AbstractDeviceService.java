/*
 * Base for device-side services. connect copies the platform credentials and the clean-session
 * flag from a DeviceVo into properties, builds a DeviceClient, connects it and then calls the
 * subclass hook setIoVCommandCallBack. A failure is printed and rethrown, and success returns an
 * empty string. isConnected returns false and disconnect does nothing while no client exists.
 */
package com.elsalia.iot.service;

import com.ibm.iotf.client.device.DeviceClient;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.DeviceVo;

import java.util.Properties;

public abstract class AbstractDeviceService implements DeviceService
{
	protected DeviceClient dcDeviceClient;

	protected DeviceVo device;

	@Override
	public String connect(DeviceVo device) throws Exception
	{
		Properties props = new Properties();
		props.setProperty(ConstUtil.SERVICE_ORG_ID, device.getIBOrgID());
		props.setProperty(ConstUtil.SERVICE_DEVICE_TYPE, device.getIBDeviceType());
		props.setProperty(ConstUtil.SERVICE_DEVICE_ID, device.getIBDeviceID());
		props.setProperty(ConstUtil.SERVICE_AUTH_METHOD, device.getIBAuthMethod());
		props.setProperty(ConstUtil.SERVICE_AUTH_TOKEN, device.getIBAuthToken());

		// clean session
		props.setProperty(ConstUtil.SERVICE_CLEAN_SESSION, device.getIBCleanSession());
		this.device = device;

		System.out.println(props.getProperty(ConstUtil.SERVICE_DEVICE_ID));

		try
		{
			this.dcDeviceClient = new DeviceClient(props);

			dcDeviceClient.connect();

			// The hook runs only after a successful connect, because subclasses use dcDeviceClient
			// inside it.
			this.setIoVCommandCallBack();

		} catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return "";
	}

	public abstract void setIoVCommandCallBack();

	public boolean isConnected()
	{
		boolean connected = false;
		if (dcDeviceClient != null)
		{
			connected = dcDeviceClient.isConnected();
		}
		return connected;
	}

	public void disconnect() throws Exception
	{
		if (dcDeviceClient != null)
				{
			dcDeviceClient.disconnect();
		}

	}

}
