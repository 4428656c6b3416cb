/*
 * Base for application-side services. connect copies the credentials from an IBApplicationVo into
 * client properties, builds an API client and an application client from the same properties,
 * connects, and then calls the subclass hook setIoVCommandCallBack. A failure is printed and
 * rethrown, and success returns an empty string. isConnected returns false and disconnect does
 * nothing while no client exists.
 */
package com.elsalia.iot.service;

import com.ibm.iotf.client.api.APIClient;
import com.ibm.iotf.client.app.ApplicationClient;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

import java.util.Properties;

public abstract class AbstractApplicationService implements ApplicationService
{

	protected ApplicationClient applicationClient;

	protected MobileVo mobile;
	
	protected IBApplicationVo application;

	protected APIClient apiClient;
	
	@Override
	public String connect(IBApplicationVo application) throws Exception
	{
		Properties props = new Properties();
		props.setProperty(ConstUtil.SERVICE_ID, application.getIBID());
		props.setProperty(ConstUtil.SERVICE_ORG_ID, application.getIBOrgID());
		props.setProperty(ConstUtil.SERVIC_APIKEY, application.getIBAPIKey());
		props.setProperty(ConstUtil.SERVICE_AUTH_METHOD, application.getIBAuthMethod());
		props.setProperty(ConstUtil.SERVICE_AUTH_TOKEN, application.getIBAuthToken());

		// Stored before the clients are built, so it stays set even when connecting fails.
		this.application = application;

		try
		{
			this.apiClient = new APIClient(props);
			this.applicationClient = new ApplicationClient(props);

			applicationClient.connect();

			// Runs only after connect returns without throwing, so a subclass can register
			// callbacks on a live client.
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
		if (applicationClient != null)
		{
			connected = applicationClient.isConnected();
		}
		return connected;
	}

	@Override
	public void disconnect() throws Exception
	{
		if (applicationClient != null)
				{
			applicationClient.disconnect();
		}
	}

}
