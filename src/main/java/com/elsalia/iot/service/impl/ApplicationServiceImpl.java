/*
 * Serves a mobile client by talking to a remote controller over two channels: JSON POSTs over
 * HTTPS to a configured server host for register, login, notification-flag and forgotten-password
 * requests, and MQTT publish/subscribe through the inherited applicationClient for commands,
 * password updates and floor-plan requests. A successful login builds an IBApplicationVo from the
 * server's Result, connects through the superclass, and keeps that VO, the mobile data and the
 * login time in static fields that the nested callbacks read later. setIoVCommandCallBack installs
 * two callbacks, each drained by its own endless thread from a blocking queue, and subscribes to
 * the device's events, commands and status. The floor-plan getters publish a request, then poll
 * volatile fields that the event callback's thread fills when the matching response command
 * arrives.
 */
package com.elsalia.iot.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.iotf.client.app.ApplicationClient;
import com.ibm.iotf.client.app.ApplicationStatus;
import com.ibm.iotf.client.app.Command;
import com.ibm.iotf.client.app.DeviceStatus;
import com.ibm.iotf.client.app.Event;
import com.ibm.iotf.client.app.EventCallback;
import com.ibm.iotf.client.app.StatusCallback;
import com.elsalia.iot.payload.TransferContext;
import com.elsalia.iot.payload.Transferable;
import com.elsalia.iot.remoteapp.EventDispatcher;
import com.elsalia.iot.remoteapp.EventListener;
import com.elsalia.iot.service.AbstractApplicationService;
import com.elsalia.iot.ssl.Tls12SocketFactory;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DealerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttException;

public class ApplicationServiceImpl extends AbstractApplicationService {

	/**
	 * Set by login through setIBApplicationVo. It is static, so every instance and the nested
	 * callbacks share it; remotedisconnectCommand compares its IBID with the appid of another
	 * login.
	 */
	static IBApplicationVo applicationVo = null;

	static MobileVo mobileVo = null;

	/**
	 * Login time parsed from the server's Result. remotedisconnectCommand compares a later login
	 * time against it to decide whether this app has been superseded.
	 */
	static Calendar calendarLogin = null;
	
	/**
	 * Stays null until setIoVCommandCallBack runs. The floor-plan getters dereference it, so
	 * before that call they hit a NullPointerException, which their catch blocks turn into a null
	 * result.
	 */
	RemoteEventCallback remoteCallBack = null;
	
	/**
	 * Endpoint paths are appended to this string directly, for example bluemixServerHost +
	 * "mobilePushNotification", so it must carry whatever trailing separator those paths expect.
	 * The hostUrl overloads overwrite it, and the new value stays for every later call on this
	 * instance.
	 */
	String bluemixServerHost = CommonUtil.getBluemixServerProperty();

	private Transferable transferable = new TransferContext().getTransferable();

	// Initialize the AES key
	private SecretKey key = new SecretKeySpec(ConstUtil.TRANSFER_KEY.getBytes(), "AES");
	/**
	 * Key and IV are built from constant strings in the platform default charset. Every outgoing
	 * password goes through CommonUtil.Encrypt with this same pair.
	 */
	private IvParameterSpec ips = new IvParameterSpec(ConstUtil.TRANSFER_IV_PARAMETER.getBytes());

	@Override
	public void disconnect() throws Exception {
		super.disconnect();
	}

	/**
	 * Only reports the superclass connection state and opens no connection. When it returns false,
	 * callers answer "1011 IoT Not Connect" or return false.
	 */
	private boolean reconnect() throws Exception {
		return super.isConnected();
	}
	
	/**
	 * Each call creates fresh callbacks, replaces remoteCallBack and starts two more threads that
	 * loop forever. The status callback is given the event callback so that it can notify the same
	 * listeners.
	 */
	public void setIoVCommandCallBack() {
		remoteCallBack = new RemoteEventCallback(applicationClient);
		RemoteStatusCallback remoteStatusCallback = new RemoteStatusCallback(applicationClient, remoteCallBack);
		applicationClient.setEventCallback(remoteCallBack);
		applicationClient.setStatusCallback(remoteStatusCallback);
		Thread threadRemoteEventCallback  = new Thread(remoteCallBack);
		threadRemoteEventCallback.start();
		Thread threadRemoteStatusCallback  = new Thread(remoteStatusCallback);
		threadRemoteStatusCallback.start();
		// "+" is the MQTT single-level wildcard, so every event id and command id of this device
		// type and ID is received. Commands then reach RemoteEventCallback.processCommand and
		// status changes reach processDeviceStatus.
		applicationClient.subscribeToDeviceEvents(application.getIBDeviceType(),application.getIBDeviceID(), "+", ConstUtil.QOS_LEVEL);
		applicationClient.subscribeToDeviceCommands(application.getIBDeviceType(),
				application.getIBDeviceID(), "+", ConstUtil.QOS_LEVEL);
		applicationClient.subscribeToDeviceStatus(application.getIBDeviceType(),
				application.getIBDeviceID());
	}

	/**
	 * The input is parsed before anything else, so text that is not a JSON object throws, either
	 * as a parse error or as a ClassCastException for arrays, and nothing is published. The "0000"
	 * reply is chosen up front and only replaced when the superclass reports no connection.
	 */
	public String fireIoVCommand(String IoVCommand) throws Exception {
		String responseText = CommonUtil.responseCodeStatus("0000", "Success");
		JsonParser parser = new JsonParser();
		JsonObject object = (JsonObject) parser.parse(IoVCommand);
		if(super.isConnected()) {
			// The Transferable turns the raw command text into the payload and supplies the topic
			// name; its output is published as an MQTT command rather than an event.
			applicationClient.publishCommand(application.getIBDeviceType(), application.getIBDeviceID(), transferable.getAppIoTCommandTopicName(),
					transferable.getAppIoTCommandEventData(IoVCommand), ConstUtil.QOS_LEVEL);
		} else {
			responseText = CommonUtil.responseCodeStatus("1011", "IoT Not Connect");;
		}

		return responseText;
	}
	
	public String fireIoVStatusCommand() throws Exception {
		
		return null;
	}
	
	/**
	 * Overwrites the shared host field before delegating, so the new host also applies to later
	 * calls that take no hostUrl.
	 */
	public String register(String hostUrl,DealerVo dealerVo, MobileVo mobileVo, CustomerVo customerVo, DeviceVo deviceVo) throws Exception {
		bluemixServerHost = hostUrl;
		return register(dealerVo, mobileVo, customerVo, deviceVo);
	}

	/**
	 * Control register
	 * 
	 * @param dealerVo
	 * @param mobileVo
	 * @param customerVo
	 * @param deviceVo
	 * @return json result
	 * @throws Exception
	 */
	public String register(DealerVo dealerVo, MobileVo mobileVo, CustomerVo customerVo, DeviceVo deviceVo) throws Exception {
		// The account-update flag takes precedence: with both flags at 1 the URL ends in
		// REGISTER_UPDATEACCOUNT, with only the device flag at 1 it ends in REGISTER_UPDATEDC, and
		// with neither it ends in REGISTER.
		String url = bluemixServerHost + ConstUtil.REGISTER;
		if (customerVo.getUpdateAccountStatus() == 1) {
			url = bluemixServerHost + ConstUtil.REGISTER_UPDATEACCOUNT;
		} else if (customerVo.getUpdateDeviceStatus() == 1) {
			url = bluemixServerHost + ConstUtil.REGISTER_UPDATEDC;
		}
		URL obj = new URL(url);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, null, null);
		SSLSocketFactory socketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
		// setDefaultSSLSocketFactory is JVM-wide, so every HttpsURLConnection opened afterwards in
		// the process also uses this TLSv1.2 factory, not only this one.
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		// Credentials go in custom "username" and "password" headers taken from constants,
		// separate from the customer's own encrypted password in the body.
		con.setRequestProperty("username", ConstUtil.HEADER_USERNAME);
		con.setRequestProperty("password", ConstUtil.HEADER_PASSWORD);
		con.setDoOutput(true);
		DataOutputStream wr = null;
		BufferedReader in = null;
		String res = "";

		try {
			JsonObject register = new JsonObject();
			register.addProperty("dealerName", dealerVo.getName());
			register.addProperty("mail", customerVo.getMail());
			// The customer password is AES-encrypted with the shared key and IV before it goes
			// into the body.
			register.addProperty("password", CommonUtil.Encrypt(key, ips, customerVo.getPassword()));
			register.addProperty("appid", mobileVo.getAppID());
			register.addProperty("mobileos", ConstUtil.MOBILEOS);
			register.addProperty("mobilemanufacturer",mobileVo.getMobileManufacturer());
			register.addProperty("mobilemodel", mobileVo.getMobileModel());
			register.addProperty("mobiletoken", mobileVo.getMobileToken());
			register.addProperty("dcid", deviceVo.getDCID());
			String notificationFlag;
			// A missing notification flag defaults to "Y", the same default that login applies.
			if(mobileVo.getNotificationFlag() != null) {
				notificationFlag = mobileVo.getNotificationFlag();
			} else {
				notificationFlag = "Y";
			}
			register.addProperty("notificationFlag", notificationFlag);

			wr = new DataOutputStream(con.getOutputStream());
			wr.write(register.toString().getBytes("utf-8"));
			wr.flush();
			// The body is written and closed before the response is read. For an error status,
			// HttpURLConnection.getInputStream throws IOException, which reaches the catch and is
			// rethrown.
			wr.close();

			int responseCode = con.getResponseCode();
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			JsonParser parser = new JsonParser();
			// getAsJsonObject throws when the body is not a JSON object, for example an array or
			// plain text.
			JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
			if (jsonObject.isJsonNull() == false) {
				String ResponseCode = CommonUtil.verifyObjValue(jsonObject, "ResponseCode");
				String ResponseStatus = CommonUtil.verifyObjValue(jsonObject, "ResponseStatus");
				// With code "0101" the response must carry a non-empty "Result" array; otherwise
				// reading element 0 throws and the exception is rethrown to the caller.
				if (ResponseCode.equals("0101")) {
					JsonArray result = jsonObject.getAsJsonArray("Result");
					JsonObject object = (JsonObject) result.get(0);
				}
				// The caller receives the server's code and status re-wrapped by CommonUtil. res
				// stays "" only if this block is skipped.
				res = CommonUtil.responseCodeStatus(ResponseCode, ResponseStatus);

			}
		} catch (Exception ex) {
			// Register, login and updateNotificationFlag log and rethrow; forgetPassword instead
			// turns any failure into a 0134 reply.
			ex.printStackTrace();
			throw ex;
		} finally {
			// The stream was already closed inside the try; closing it again here covers the path
			// where writing threw first.
			if (wr != null) {
				wr.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return res;

	}

	/**
	 * Sets the shared host, which later login calls without a host keep using.
	 */
	public String login(String hostUrl, MobileVo mobileVo) throws Exception {
		bluemixServerHost = hostUrl;
		return login(mobileVo);
	}

	public String login(MobileVo mobileVo) throws Exception {

		URL obj = new URL(bluemixServerHost + ConstUtil.VERIFYACCOUNTREMOTE);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, null, null);
		SSLSocketFactory socketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		con.setRequestProperty("username", ConstUtil.HEADER_USERNAME);
		con.setRequestProperty("password", ConstUtil.HEADER_PASSWORD);
		con.setDoOutput(true);
		DataOutputStream wr = null;
		BufferedReader in = null;
		String res = "";

		try {
			JsonObject login = new JsonObject();
			// mobileVo.getCustomer() must be non-null, because mail and password come from the
			// nested customer.
			login.addProperty("mail", mobileVo.getCustomer().getMail());
			login.addProperty("password", CommonUtil.Encrypt(key, ips, mobileVo.getCustomer().getPassword()));
			login.addProperty("appid", mobileVo.getAppID());
			login.addProperty("mobileos", ConstUtil.MOBILEOS);
			login.addProperty("mobilemanufacturer", mobileVo.getMobileManufacturer());
			login.addProperty("mobilemodel", mobileVo.getMobileModel());
			login.addProperty("mobiletoken", mobileVo.getMobileToken());
			String notificationFlag;
			if(mobileVo.getNotificationFlag() != null) {
				notificationFlag = mobileVo.getNotificationFlag();
			} else {
				notificationFlag = "Y";
			}
			login.addProperty("notificationFlag", notificationFlag);
			// Unlike register, login sends the app version and neither dealer name nor dcid.
			login.addProperty("appMobileVersion", mobileVo.getAppVersion());
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(login.toString().getBytes("utf-8"));
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();

			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
			if (jsonObject.isJsonNull() == false) {
				String ResponseCode = CommonUtil.verifyObjValue(jsonObject, "ResponseCode");
				String ResponseStatus = CommonUtil.verifyObjValue(jsonObject, "ResponseStatus");

				// Only codes 0121 and 0131 lead to a connect attempt. Any other code is passed
				// back to the caller unchanged.
				if (ResponseCode.equals("0121") 
						|| ResponseCode.equals("0131")) {

					JsonObject jsonResult = jsonObject.getAsJsonObject("Result");
					String OnlineStatus = CommonUtil.verifyObjValue(jsonResult, "OnlineStatus");
					// Example: code 0121 with OnlineStatus "0" or missing gives the reply "0126 DC
					// offline" and no MQTT connection. OnlineStatus "1" connects and keeps code
					// 0121.
					if (OnlineStatus != null && OnlineStatus.equals("1")) {
						// functionType 2 makes setIBApplicationVo read IBID and IBAPIKey rather
						// than IBAppID and IBAuthKey.
						applicationVo = setIBApplicationVo(jsonResult, 2);
						// connect must come first, because updateLoginDate publishes through
						// applicationClient.
						super.connect(applicationVo);
						updateLoginDate(applicationVo, mobileVo);
						// The parameter shadows the static field, hence the class-qualified name.
						// The mobile data is kept only after a successful connect.
						ApplicationServiceImpl.mobileVo = mobileVo;
					} else {
						// The server's code is replaced so that the caller sees the controller as
						// offline.
						ResponseCode = "0126";
						ResponseStatus = "DC offline";
					}

				}

				res = CommonUtil.responseCodeStatus(ResponseCode, ResponseStatus);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (wr != null) {
				wr.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return res;
	}

	/**
	 * setIBApplicationVo
	 * 
	 * @param jsonObject   login result
	 * @param functionType 1 reads IBAppID/IBAuthKey, otherwise IBID/IBAPIKey
	 * @return IBApplicationVo
	 */
	private IBApplicationVo setIBApplicationVo(JsonObject jsonObject, int functionType) {
		// Besides returning the VO, this also sets the static calendarLogin and the static
		// applicationVo, so login and the event callback's remote-disconnect check both depend on
		// it.
		String appID, authKey, ibID, apiKey, orgID, authMethod, authToken, deviceType, deviceID, deviceAuthToken;

		// LoginTime must be parseable by CommonUtil, since remotedisconnectCommand later calls
		// compareTo against this value.
		calendarLogin = CommonUtil.dateFormatTransformCalendar(CommonUtil.verifyObjValue(jsonObject, "LoginTime"));
		orgID = CommonUtil.verifyObjValue(jsonObject, "IBOrgID");
		authMethod = CommonUtil.verifyObjValue(jsonObject, "IBAuthMethod");
		authToken = CommonUtil.verifyObjValue(jsonObject, "IBAuthToken");
		deviceType = CommonUtil.verifyObjValue(jsonObject, "IBDeviceType");
		deviceID = CommonUtil.verifyObjValue(jsonObject, "IBDeviceID");
		deviceAuthToken = CommonUtil.verifyObjValue(jsonObject, "IBDeviceAuthToken");

		applicationVo = new IBApplicationVo();

		// Example: functionType 1 copies IBAppID into IBID and IBAuthKey into IBAPIKey; any other
		// value reads IBID and IBAPIKey directly.
		if (functionType == 1) {
			appID = CommonUtil.verifyObjValue(jsonObject, "IBAppID");
			authKey = CommonUtil.verifyObjValue(jsonObject, "IBAuthKey");
			applicationVo.setIBID(appID);
			applicationVo.setIBAPIKey(authKey);
		} else {
			ibID = CommonUtil.verifyObjValue(jsonObject, "IBID");
			apiKey = CommonUtil.verifyObjValue(jsonObject, "IBAPIKey");
			applicationVo.setIBID(ibID);
			applicationVo.setIBAPIKey(apiKey);
		}

		applicationVo.setIBOrgID(orgID);
		applicationVo.setIBAuthMethod(authMethod);
		applicationVo.setIBAuthToken(authToken);
		applicationVo.setIBDeviceType(deviceType);
		applicationVo.setIBDeviceID(deviceID);
		return applicationVo;
	}

	/**
	 * When application is login, update login date
	 * 
	 * @param applicationVo
	 * @return
	 */
	private boolean updateLoginDate(IBApplicationVo applicationVo, MobileVo mobileVo) {
		// Any publish exception is logged and yields false. login ignores the result, so a failed
		// publish does not fail the login.
		boolean publishEventStatus = false;
		try {
			// The reply arrives later as the command "update-login-date-response", which the event
			// thread handles without notifying listeners.
			publishEventStatus = applicationClient.publishEvent(application.getIBDeviceType(),
					application.getIBDeviceID(), transferable.getAppUpdateLoginDateTopicName(),
					transferable.getAppUpdLoginDateEventData(applicationVo, mobileVo), ConstUtil.QOS_LEVEL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return publishEventStatus;
	}

	/**
	 * logout
	 * 
	 * @throws Exception
	 */
	public String logout() throws Exception {
		// Returns 0128 whenever disconnect does not throw.
		disconnect();
		return CommonUtil.responseCodeStatus("0128", "Logout Success");
	}

	/**
	 * Publishes without checking the connection first; any exception, including a missing client,
	 * gives the 0145 reply. The status itself arrives later as "get-floor-plan-status-response"
	 * and is forwarded to listeners.
	 */
	public String getFloorPlanValue() {
		boolean publishEventStatus = false;
		try {
			publishEventStatus = applicationClient.publishEvent(application.getIBDeviceType(),
					application.getIBDeviceID(), ConstUtil.GET_FLOOR_PLAN_STATUS, null, ConstUtil.QOS_LEVEL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String responseJsonFormat;
		if (publishEventStatus) {
			responseJsonFormat = CommonUtil.responseCodeStatus("0144", "Request Floor Plan Value Success");
		} else {
			responseJsonFormat = CommonUtil.responseCodeStatus("0145", "Request Floor Plan Value Fail");
		}

		return responseJsonFormat;
	}

	/**
	 * @param customerVo
	 * @param updatePassword
	 * @return
	 */
	public String updatePassword(CustomerVo customerVo, String updatePassword) throws Exception {

		// The current password is encrypted into a fresh CustomerVo, leaving the caller's object
		// unchanged, and the new password is encrypted separately.
		if (reconnect()) {
			CustomerVo custVo = new CustomerVo();
			custVo.setMail(customerVo.getMail());
			custVo.setPassword(CommonUtil.Encrypt(key, ips, customerVo.getPassword()));

			String updPwd = CommonUtil.Encrypt(key, ips, updatePassword);
			boolean publishEventStatus = applicationClient.publishEvent(application.getIBDeviceType(),
					application.getIBDeviceID(), transferable.getAppUpdatePasswordTopicName(),
					transferable.getAppUpdatePasswordEventData(custVo, updPwd), ConstUtil.QOS_LEVEL);
			String responseJsonFormat;
			// 0130 means only that the request was published. The actual result arrives as
			// "update-password-response" and is forwarded to listeners.
			if (publishEventStatus) {
				responseJsonFormat = CommonUtil.responseCodeStatus("0130", "Request Update Password");
			} else {
				responseJsonFormat = CommonUtil.responseCodeStatus("0129", "Update Password Fail");
			}

			return responseJsonFormat;

		} else {

			return CommonUtil.responseCodeStatus("1011", "IoT Not Connect");
		}

	}
	
	/**
	 * Sets the shared host before delegating, like the other hostUrl overloads.
	 */
	public String updateNotificationFlag(String hostUrl, MobileVo mobileVo) throws Exception{
		bluemixServerHost = hostUrl;
		return updateNotificationFlag(mobileVo);
	}

	/**
	 * update remote application notification flag status
	 * 
	 * @param mobileVo VO
	 * @return json format data
	 * @throws Exception exception handler
	 */
	public String updateNotificationFlag(MobileVo mobileVo) throws Exception {
		// The path literal is appended straight to the host, so the host must end in a separator.
		URL obj = new URL(bluemixServerHost + "mobilePushNotification");
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, null, null);
		SSLSocketFactory socketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		con.setRequestProperty("username", ConstUtil.HEADER_USERNAME);
		con.setRequestProperty("password", ConstUtil.HEADER_PASSWORD);
		con.setDoOutput(true);
		DataOutputStream wr = null;
		BufferedReader in = null;
		String res = "";
		try {
			JsonObject data = new JsonObject();
			data.addProperty("appID", mobileVo.getAppID());
			// The flag is sent exactly as it is held, without the "Y" default that login and
			// register apply.
			data.addProperty("notificationFlag", mobileVo.getNotificationFlag());

			wr = new DataOutputStream(con.getOutputStream());
			wr.write(data.toString().getBytes("utf-8"));
			wr.flush();
			wr.close();

			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
			if (jsonObject.isJsonNull() == false) {
				// Prints the whole server response to standard output before replying.
				System.out.println("JsonObject::" + jsonObject.toString());
				String ResponseCode = CommonUtil.verifyObjValue(jsonObject, "ResponseCode");
				String ResponseStatus = CommonUtil.verifyObjValue(jsonObject, "ResponseStatus");

				res = CommonUtil.responseCodeStatus(ResponseCode, ResponseStatus);

			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (wr != null) {
				wr.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return res;
	}

	/**
	 * forget password
	 * @param hostUrl hostUrl
	 * @param customerVo customerVo
	 * @return json object string
	 * @throws Exception exception
	 */
	public String forgetPassword(String hostUrl, CustomerVo customerVo) throws Exception {
		// Also overwrites the shared host, which later calls without a host keep using.
		bluemixServerHost = hostUrl;

		URL obj = new URL(bluemixServerHost + ConstUtil.FORGETPASSWORDREMOTE);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, null, null);
		SSLSocketFactory socketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		con.setRequestProperty("username", ConstUtil.HEADER_USERNAME);
		con.setRequestProperty("password", ConstUtil.HEADER_PASSWORD);
		con.setDoOutput(true);
		DataOutputStream wr = null;
		BufferedReader in = null;
		String res = "";

		try {
			JsonObject forgetPassword = new JsonObject();
			// Only the mail address is sent; no password or device data.
			forgetPassword.addProperty("mail", customerVo.getMail());
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(forgetPassword.toString().getBytes("utf-8"));
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();

			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
			String ResponseCode ; 
			String ResponseStatus;
			// JsonObject.isJsonNull is false for any parsed object, so this branch normally takes
			// the server's code and status.
			if (jsonObject.isJsonNull() == false) {
				ResponseCode = CommonUtil.verifyObjValue(jsonObject, "ResponseCode");
				ResponseStatus = CommonUtil.verifyObjValue(jsonObject, "ResponseStatus");	
			} else {
				ResponseCode="0134";
				ResponseStatus="Request Forget Password Fail";
			}
			res = CommonUtil.responseCodeStatus(ResponseCode, ResponseStatus);	
		} catch (Exception ex) {
			ex.printStackTrace();
			res = CommonUtil.responseCodeStatus("0134", "Request Forget Password Fail");
		} finally {
			if (wr != null) {
				wr.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return res;
	}

	/**
	 * Returns false when not connected or when publishing throws. getFloorPlanGUID ignores the
	 * result and waits either way.
	 */
	private boolean requestFloorPlanGUID() {
		boolean publishEventStatus = false;
		try {
			if (reconnect()) {
				publishEventStatus = applicationClient.publishEvent(application.getIBDeviceType(),
						application.getIBDeviceID(), ConstUtil.REMOTE_GET_FLOOR_PLAN_ID, null, ConstUtil.QOS_LEVEL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publishEventStatus;
	}

	/**
	 * get floor plan GUID
	 * @return GUID String
	 */
	public String getFloorPlanGUID() {
		// The loop checks, then always sleeps 2 s, then counts down. Counter values 10 through 0
		// give at most 11 passes, about 22 s with no reply, and a reply found on a check still
		// costs one more 2 s sleep.
		int waitWhileRunNumber = 10;
		boolean waitWhileFlag = true;
		String responseText = null;
		try {
			if(super.isConnected()) {
				requestFloorPlanGUID();
				while (waitWhileFlag) {
					if (remoteCallBack.getRemoteFloorPlanGUID() != null || waitWhileRunNumber == 0)
						waitWhileFlag = false;
					
					Thread.sleep(2000);
					waitWhileRunNumber--;
				}
				// On timeout responseText stays null, so the caller gets null rather than an error
				// reply.
				if(remoteCallBack.getRemoteFloorPlanGUID() != null) {
					String remoteFloorPlanGUID = new String(remoteCallBack.getRemoteFloorPlanGUID());
					responseText = CommonUtil.responseResult("0000", "Success", remoteFloorPlanGUID);	
				}
				// Clearing the field makes the next call wait for a fresh reply instead of
				// returning this one again.
				remoteCallBack.setRemoteFloorPlanGUID(null);
			} else {
				responseText = CommonUtil.responseCodeStatus("1011", "IoT Not Connect");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return responseText;	
	}

	/**
	 * Get floor plan json content
	 */
	public String getLocalFloorPlan() throws MqttException, Exception {
		// Same polling pattern and timing as getFloorPlanGUID: at most 11 checks 2 s apart, null
		// on timeout, and the field cleared afterwards.
		int waitWhileRunNumber = 10;
		boolean waitWhileFlag = true;
		String responseText = null;
		try {
			if (reconnect()) {
				// The event thread fills the polled field when the "get-floor-plan-response"
				// command arrives, after transferable.getAppFloorPlan has transformed its payload.
				applicationClient.publishEvent(application.getIBDeviceType(), application.getIBDeviceID(), ConstUtil.GET_FLOOR_PLAN, null, ConstUtil.QOS_LEVEL);
				while (waitWhileFlag) {
					if (remoteCallBack.getFloorPlanJsonContent() != null || waitWhileRunNumber == 0) {
						waitWhileFlag = false;

					}
					Thread.sleep(2000);
					waitWhileRunNumber--;
				}
				if(remoteCallBack.getFloorPlanJsonContent() != null) {
					String floorPlanJsonContent = new String( remoteCallBack.getFloorPlanJsonContent() );
					responseText = CommonUtil.responseResult("0000", "Success", floorPlanJsonContent);
				}
				remoteCallBack.setFloorPlanJsonContent(null);
			} else {
				responseText = CommonUtil.responseCodeStatus("1011","IoT Not Connect");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return responseText;
	}

	/**
	 * Returns null unchanged; otherwise returns the value with leading and trailing whitespace
	 * removed.
	 */
	private static String trimedValue(String value) {
		if (value != null) {
			return value.trim();
		} else {
			return value;
		}
	}
	
	/**
	 * processDeviceStatus runs on the MQTT client's callback thread and only queues matching
	 * disconnect statuses. run, on its own thread, takes each one, notifies listeners with "0126
	 * DC offline", then disconnects the client, so the disconnect never runs inside the client
	 * callback.
	 */
	private static class RemoteStatusCallback implements StatusCallback, Runnable {

		private BlockingQueue<DeviceStatus> deviceStatusQueue = new LinkedBlockingQueue<>();
		
		private ApplicationClient applicationClient;

		private RemoteEventCallback remoteEventCallback;
		
		RemoteStatusCallback(ApplicationClient applicationClient, RemoteEventCallback remoteEventCallback) {
			this.applicationClient = applicationClient;
			this.remoteEventCallback = remoteEventCallback;
		}
		
		@Override
		public void processApplicationStatus(ApplicationStatus status) {}

		@Override
		public void processDeviceStatus(DeviceStatus status) {
			try {
				// Both the action and the reason must equal their constants; a disconnect with any
				// other reason is ignored.
				if(status.getAction().equals(ConstUtil.DEVICE_STATUS_ACTION_DISCONNECT) && status.getReason().equals(ConstUtil.DEVICE_STATUS_REASON_DISCONNECT)) {
					deviceStatusQueue.put(status);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			DeviceStatus status;
			// The loop never ends; an interrupt is logged and the thread goes back to waiting on
			// the queue.
			while(true) {
				try {
					status = deviceStatusQueue.take();
					String res = CommonUtil.responseCodeStatus("0126", "DC offline");
					remoteEventCallback.notifySysEvent(res);
					applicationClient.disconnect();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}

	}
	/**
	 * Remote event callback recive the IoT response data
	 * 
	 *
	 */
	private static class RemoteEventCallback implements EventCallback, Runnable {

		private Gson gson = new Gson();

		private Enumeration<EventListener> eventlistenertList = null;

		/**
		 * volatile because the command thread writes it while a caller thread polls it in
		 * getFloorPlanGUID.
		 */
		private volatile String remoteFloorPlanGUID = null;

		/**
		 * volatile for the same reason; written by run on "get-floor-plan-response" and polled by
		 * getLocalFloorPlan.
		 */
		private volatile String floorPlanJsonContent = null;

		/**
		 * Login time of the other app taken from the last remote-disconnect command, compared with
		 * the static calendarLogin.
		 */
		Calendar calendarNotifyLogin = null;

		// Factory of payload transfer data
		private Transferable transferable = new TransferContext().getTransferable();
		
		private BlockingQueue<Event> evtQueue = new LinkedBlockingQueue<>();
		/**
		 * Filled by processCommand on the client thread and drained by run, so command handling,
		 * including file and listener work, stays off the client thread.
		 */
		private BlockingQueue<Command> cmdQueue = new LinkedBlockingQueue<>();

		private ApplicationClient applicationClient;

		RemoteEventCallback(ApplicationClient applicationClient) {
			this.applicationClient = applicationClient;
		}
		
		public void setRemoteFloorPlanGUID(String remoteFloorPlanGUID) {
			this.remoteFloorPlanGUID = remoteFloorPlanGUID;
		}

		public String getRemoteFloorPlanGUID() {

			return this.remoteFloorPlanGUID;
		}

		public void setFloorPlanJsonContent(String floorPlanJsonContent) {
			this.floorPlanJsonContent = floorPlanJsonContent;
		}

		public String getFloorPlanJsonContent() {
			return this.floorPlanJsonContent;
		}

		@Override
		public void processEvent(Event e) {
			// Only events named "event-device" are forwarded, synchronously on the client thread
			// with no queue; all other events are dropped.
			if (e.getEvent().equals("event-device")) {
				String responseText = e.getPayload();
				this.notifySysEvent(responseText);
			}
		}

		@Override
		public void processCommand(Command cmd) {
			// process incoming command cmd
			String sysCommand = cmd.getCommand();
			String payload = cmd.getPayload();
			try {
				// The queue is an unbounded LinkedBlockingQueue, so put does not block here.
				cmdQueue.put(cmd);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * If the Transferable throws, the field keeps its previous value, and getFloorPlanGUID
		 * times out unless that value is non-null.
		 */
		private void getGUIDCommand(String sysCommand) {
			try {
				String floorPlanGUID = transferable.getAppFloorPlanGUID(sysCommand);
				this.remoteFloorPlanGUID = floorPlanGUID;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void saveFloorPlanCommand(String sysCommand) {
			CommonUtil.writeFile(ConstUtil.REMOTEFLOORPLAN_FILE_NAME, sysCommand);
		}

		private void updatePasswordCommand(String sysCommand) {

		}

		private void updateLoginDateCommand(String sysCommand) {

		}

		/**
		 * Disconnects only when the incoming appid differs from this app's IBID and its LoginTime
		 * is strictly later than calendarLogin. Example: this app logged in at 10:00 and another
		 * appid at 10:05, so listeners get 0125 and the client disconnects; the same appid, or a
		 * time at or before 10:00, is ignored.
		 */
		private void remotedisconnectCommand(String sysCommand) {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(sysCommand.toString()).getAsJsonObject();
			String appID = CommonUtil.verifyObjValue(jsonObject, "appid");
			this.calendarNotifyLogin = CommonUtil
					.dateFormatTransformCalendar(CommonUtil.verifyObjValue(jsonObject, "LoginTime"));

			// Needs login to have set the static applicationVo and calendarLogin. If either is
			// null, the resulting NullPointerException is caught as a RuntimeException in run.
			if (!ApplicationServiceImpl.applicationVo.getIBID().equals((appID))
					&& calendarNotifyLogin.compareTo(ApplicationServiceImpl.calendarLogin) > 0) {

				String res = CommonUtil.responseCodeStatus(appID, "0125", "App is logged in");
				this.notifySysEvent(res);
				applicationClient.disconnect();
			}

		}

		/**
		 * Iot data pass to other module identifiable data process
		 * 
		 * @param sysEvent IoT data
		 */
		private void notifySysEvent(String sysEvent) {
			// The listener enumeration is fetched fresh on every call, and each listener receives
			// the same string synchronously in turn.
			eventlistenertList = EventDispatcher.eventListeners();
			while (eventlistenertList.hasMoreElements()) {
				eventlistenertList.nextElement().processSysEvent(sysEvent);
			}
		}

		/**
		 * using applicationVo is IoT =>IoV Command
		 * 
		 */
		@Deprecated
		public void getFloorPlan() throws Exception {
			// Uses the static applicationVo's device rather than the superclass application that
			// the outer methods use.
			if (applicationClient.isConnected()) {
				applicationClient.publishEvent(applicationVo.getIBDeviceType(), applicationVo.getIBDeviceID(),
						ConstUtil.GET_FLOOR_PLAN, null, ConstUtil.QOS_LEVEL);
			}
		}

		@Override
		public void run() {
			Command command;
			// A null command name makes the String switch throw NullPointerException, which the
			// RuntimeException catch logs, so one bad command does not stop the thread.
			while(true) {
				try {
					command = cmdQueue.take();
					String sysCommand = command.getCommand();
					String payload = command.getPayload();
					switch (sysCommand) {
					case "remote-get-fp-guid-response":
						this.getGUIDCommand(payload);
						break;
					// RECEIVE DC REMOTE GETFLOORPLAN FLOORPLAN.JSON INFORMATION
					case "get-floor-plan-response":
						// Stores the transformed floor plan for getLocalFloorPlan to pick up; no
						// listener is notified.
						this.floorPlanJsonContent =  transferable.getAppFloorPlan(payload);
						break;
					// RECEIVE UPDATE PASSWORD RESULT
					case "update-password-response":
						updatePasswordCommand(payload);
						notifySysEvent(payload);
						break;
					// RECEIVE UPDATE LOGIN DATE RESULT
					case "update-login-date-response":
						// The handler is empty, so login-date replies reach no listener.
						updateLoginDateCommand(payload);
						break;
					case "dc-confirm-register":
						notifySysEvent(payload);
						break;
					case "get-floor-plan-status-response":
						notifySysEvent(transferable.getAppFloorPlanStatus(payload));
						break;
					// Only this case can disconnect the client from the command thread.
					case "remote-disconnect":
						remotedisconnectCommand(payload);
						break;
					case "dc-disconnect":
						notifySysEvent(payload);
						break;
					case "remote-connect":
						notifySysEvent(payload);
						break;
					// Unknown command names are ignored.
					default:
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			
			}
		}

	}
}
