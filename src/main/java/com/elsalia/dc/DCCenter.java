/*
 * Routes traffic between connected clients (the local UI as 0, an iOS device as 1, Android devices
 * from 10 up, a cloud link as 100) and the equipment link, through one shared instance. Client
 * commands arrive through writeClient or write, are logged, are remembered when they are user
 * operations, and are then handled here (type 0x1000 goes to parserDCProcess, type 17 may be taken
 * by HVACAgent) or passed to EquipControl. Equipment replies come back through read, which gives
 * the UI listener the first say and then forwards them to clients, leaving out the client whose
 * command caused the echo. init must run first because it creates both controls; it can also start
 * two timers that read and parse serial weight data.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.elsalia.background.HVACAgent;
import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.GeneratorActivity;
import com.elsalia.ncspdc.activity.HvacZoneActivity;
import com.elsalia.ncspdc.activity.WeightActivity;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.agent.WeightAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.dao.ScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.uartdemo.UartControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCCenter{

	/**
	 * The shared instance, filled in on the first getInstance call and reused after that.
	 */
	public static DCCenter sThis;
	
	/**
	 * Returns the shared instance, creating it on the first call; the object is unusable until
	 * init has been called on it.
	 */
	public static DCCenter getInstance(){
		if(sThis==null){
			sThis = new DCCenter();
		}
		
		return sThis;
	}
	
	/**
	 * Client IDs used as nClientID everywhere. Android devices are DC_CLIENT_ANDROID_START plus a
	 * device index, so index 2 is ID 12.
	 */
	public static final int DC_CLIENT_UI 		= 0;
	public static final int DC_CLIENT_IOS 		= 1;
	public static final int DC_CLIENT_ANDROID_START	= 10;
	
	public static final int DC_CLIENT_CLOUD		= 100;
	
	public static boolean sbSupportExtendProtocol = true;
	
	/**
	 * Debug flag and text views set by debugMode; while mDebug is true, write and read prepend
	 * formatted messages to mtxtSend and mtxtReceive.
	 */
	private boolean mDebug = false;
	private TextView mtxtSend;
	private TextView mtxtSended;
	private TextView mtxtReceive;
	private TextView mtxtReceived;
	
	private Activity mAct;
	
	private EquipControl mEquip;
	private ClientControl mClient;
	/**
	 * Set only after init succeeds, so a failed init can be retried by calling init again.
	 */
	private boolean mbInit = false;
	
	
	/**
	 * Returns true at once if it already succeeded. If EquipControl.init fails, it returns false
	 * before ClientControl is created, so mClient stays null; read checks for this before writing.
	 * Weight tracking starts only when DCApplication.weightEnable is set, using the weight type
	 * stored in preferences.
	 */
	public boolean init(Activity act){
		if(mbInit==true){
			return true;
		}
		mAct = act;
		SystemLog.init(mAct);
		mEquip = new EquipControl();		
		if( mEquip.init(act)==false ){
			return false;
		}
		
	
		mClient = new ClientControl();
		mClient.init(act);
				
		/* start weight tracking */
		DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
		int weight_type = dcPreferenceAgent.getWeightType(mAct);
		if(DCApplication.weightEnable){
			startWeightTracking(weight_type);
		}
		
		mbInit = true;
		
		return true;
		 
	}
	
	/**
	 * Requires a successful init first, because mClient is created there.
	 */
	public void startClient(){
		mClient.start();
	}
	
	public EquipControl getEquipment(){
		return mEquip;
	}
	
	/**
	 * Keeps the send and receive views for the messages formatted here, and gives the equipment
	 * control the "sended" and "received" views for its own output. Needs init first, since it
	 * calls into mEquip.
	 */
	public void debugMode(boolean bDebug,
			TextView txtSend, 
			TextView txtSended, 
			TextView txtReveive,
			TextView txtReceived ){
		mDebug = bDebug;
		mtxtSend = txtSend;
		mtxtSended = txtSended;
		mtxtReceive = txtReveive;
		mtxtReceived = txtReceived;
		mEquip.debugMode(bDebug, txtSended, txtReceived);
	}
	
	public int getConnected(){
		return mEquip.getConnected();
	}
	
	public void connect(){
		mEquip.connect();
	}
	
	public ClientControl getClientControl(){
		return mClient;
	}
	
	/**
	 * The last user-operation command and the client that sent it. read uses them to send the
	 * equipment's echo to the other clients instead of back to the sender; write clears them when
	 * such a command has operate 2.
	 */
	private SendData mLastSend;
	private int mLastClient;
	
	public static final int CHECK_JRVCS1 = 1;
	
	/**
	 * Entry point for raw client bytes. Frames shorter than 3 bytes are dropped. A frame whose
	 * first byte is 0x55 and whose second byte equals length-2 is answered at once with a fixed
	 * four-byte reply and never reaches the equipment. For example, {0x55,0x01,0x7F} has 1 == 3-2
	 * and matches. Any other frame needs at least 7 bytes and is parsed into SendData for write.
	 * Because byData[1] is a signed byte, only frames of 129 bytes or fewer can match the length
	 * check.
	 */
	public synchronized void writeClient(byte byData[] , int nClientID){

		if( byData.length<3){
			return;
		}
		boolean bPass  = false;
		bPass = byData[0]==(byte)0x55;		
		boolean bSizeOK  = byData[1]  == (byData.length-2);
		if( bPass & bSizeOK ){
			byte byPass[]={(byte)0x55 , 0x02 , (byte)0xf0 , 0x00}; 
			BTClientManager bt = mClient.getmBT();
			bt.writeToClientDirect(nClientID, byPass);
			return;
		}
		if( byData.length<7 ){
			return;
		}
		SendData send = new SendData();
		send.fromBytes(byData);
		write(send , nClientID);
	}
	
	/**
	 * Both write methods are synchronized on this instance, so client commands are processed one
	 * at a time. This includes the 300 ms pause inside parserDCProcess.
	 */
	public synchronized void write(SendData send , int nClientID){
		if (mDebug) {
			String strSendMessage = getSendDebugString(send, nClientID);
			if (mtxtSend != null) {
				updateSendDebugMessage(strSendMessage);
			}
		}
		
		// The name recorded in the system log. It stays empty when the iOS or Android device is
		// not connected or the ID is not one of the listed cases.
		String strName = "";
		switch(nClientID){
		case DC_CLIENT_UI:
			strName = "DC";
			break;
		case DC_CLIENT_IOS:{			
			iOSDevice ios = mClient.getmBT().getiOSDevice();
			if(ios!=null && ios.isConnectDevice()){
				strName = ios.getDeviceName();
			}			
			break;
		}
		case DC_CLIENT_ANDROID_START:
		case DC_CLIENT_ANDROID_START+1:
		case DC_CLIENT_ANDROID_START+2:{
			// Only Android indexes 0 to 2 (IDs 10 to 12) are named here; other IDs fall through
			// with an empty name.
			AndroidDevice android = mClient.getmBT().getAndroidDevice(nClientID-DC_CLIENT_ANDROID_START);
			if(android.isConnected()){
				strName = android.getDeviceName();
			}
			break;
		}
		case DC_CLIENT_CLOUD:
			strName = "Cloud";
			break;
		}
		
		// Type 0x22 commands are never written to the system log; every other type is.
		if(send.type!=0x22){
			SystemLog.addLog(true, strName, send.getByte());
		}
		
		// User operations are types 4, 7 and 8, plus type 11 with operate 5 or 18. For example,
		// type 4 with operate 1 from client 10 sets mLastSend to it and mLastClient to 10. The
		// same type with operate 2 clears both, so later echoes go to every client again.
		if( (send.type==4) ||
		    (send.type==7) ||
			(send.type==8) ||	
			(send.type==11 
					&& (send.operate==5 || send.operate==18))	){
			if( send.operate==2 ) {
				mLastSend = null;
				mLastClient = -1;
			}else{
				mLastSend = send;
				mLastClient = nClientID;
			}
		}
		
		//dc process
		if( send.type==0x1000 ){
			parserDCProcess(send , nClientID);
			return;
		}
		
		// HVACAgent may take over a type 17 command; if userCommand returns false, the command
		// still goes to the equipment.
		if(send.type==17){
			HVACAgent hvac = HVACAgent.getInstance();
			if(hvac.userCommand(send)){
				return;
			}
		}
		mEquip.write(send);
	}
	
	/**
	 * Returns false when the UI listener rejects the frame, or when the echo belongs to a command
	 * from the UI; otherwise returns true. The listener runs before logging, so rejected frames
	 * are never logged or forwarded.
	 */
	public boolean read(ReceiveData receive){
		
		if (mDebug) {
			String strSendMessage = getReceiveDebugString(receive);
			if (mtxtSend != null) {
				updateReceiveDebugMessage(strSendMessage);
			}
		}
		
		UIControl ui = UIControl.getInstance();
		UIListener listener = ui.getListener();
		if(listener!=null){
			Boolean bReturn = listener.recive(receive);
			if( bReturn==false ){
				return false;
			}
		}

		SystemLog.addLog(true, "BCM", receive.getByte());
		
		// nState is the first byte of receive.getByte(). It plays the role that operate plays in
		// write when picking out type 11 operations 5 and 18.
		boolean bSkipSource = false;
		byte byData[] = receive.getByte();
		int nState = byData[0];
		//if is user 's operate , 
		//don't write back to source, only write to others
		if(mLastSend!=null){
			if( (receive.type==4) ||
				(receive.type==7) ||
				(receive.type==8) ||	
				(receive.type==11 
						&& (nState==5 
							|| nState==18 )) ) {
				// An echo is tied to the remembered command only when both type and ioAddress
				// match; any other frame is broadcast normally below.
				if(mLastSend.type==receive.type){
					if(mLastSend.ioAddress==receive.ioAddress){
						bSkipSource = true;
					}
				}
			}			
			// mLastSend is not cleared here, so each later matching reply also skips the sender
			// until another user operation replaces it or an operate 2 command clears it.
			if(bSkipSource){
				if(mLastClient==DC_CLIENT_UI){
					if(mClient!=null)
						mClient.write(receive );
					return false;
				}else{
					if(mClient!=null)
						mClient.writeWithOut(receive , mLastClient);
					return true;
				}
			}
		}


		// Type 28 frames are accepted but never forwarded to clients.
		if( receive.type==28 ){
			return true;
		}
		
		if(mClient!=null)
			mClient.write(receive);
		
		return true;
	}
	
	/**
	 * Builds a line of the form "client:host:io: type operate data", with both addresses in hex,
	 * for the debug send view.
	 */
	private String getSendDebugString(SendData send, int nClient) {
		String strSendMessage = "";
		String strClient = getClientString(nClient);
		String strAddress = String.format("%x:%x:", send.hostAddress, send.ioAddress);
		String strDeviceType = getDeviceTypeString(send.type);
		String strDeviceOperate = getDeviceOperateString(send.operate);
		String strData = getDeviceDataString(send.data);
		strSendMessage = String.format("%s:%s %s %s %s\n", strClient, strAddress, strDeviceType, strDeviceOperate, strData);
		
		return strSendMessage;
	}
	
	private String getReceiveDebugString(ReceiveData receive) {
		String strSendMessage = "";
		String strAddress = String.format("%x:%x:", receive.hostAddress, receive.ioAddress);
		String strDeviceType = getDeviceTypeString(receive.type);
		String strDeviceOperate = getDeviceOperateString(receive.result);
		String strData = getDeviceDataString(receive.data);
		strSendMessage = String.format("%s %s %s %s\n", strAddress, strDeviceType, strDeviceOperate, strData);
		
		return strSendMessage;
	}
	
	/**
	 * write can run on threads other than the UI thread, so the view update is posted with
	 * runOnUiThread. The new text is put in front, so the newest message is at the top.
	 */
	public void updateSendDebugMessage(final String strMessge) {
		mAct.runOnUiThread(new Runnable() {
			 @Override
           public void run() {
				mtxtSend.setText(strMessge + mtxtSend.getText().toString());
           }
       });
	}
	
	public void updateReceiveDebugMessage(final String strMessge) {
		mAct.runOnUiThread(new Runnable() {
			 @Override
          public void run() {
				mtxtReceive.setText(strMessge + mtxtReceive.getText().toString());
          }
      });
	}
	
	/**
	 * Android IDs 10 to 12 map to "Android"; any ID not listed gives an empty string.
	 */
	private String getClientString(int nClient) {
		String strClient = "";	
		
		if (nClient == DC_CLIENT_UI) {
			strClient = "DC";
		} else if (nClient == DC_CLIENT_IOS) {
			strClient = "iOS";
		} else if (nClient - DC_CLIENT_ANDROID_START >= 0 &&
				nClient - DC_CLIENT_ANDROID_START < 3) {
				strClient = "Android";
		} else if (nClient == DC_CLIENT_CLOUD) {
			strClient = "Cloud";
		}
		
		return strClient;
	}
	
	private String getDeviceTypeString(short type) {
		String strDeviceType = "Unknown";

		switch (type) {
		case 0x0001:
			break;
		}

		return strDeviceType;
	}
	
	private String getDeviceOperateString(byte byOperate) {
		String strDeviceOperate = "Unknown";
		
		switch (byOperate) {
		case 0x00:
			break;
		}
		
		return strDeviceOperate;
	}
	
	private String getDeviceDataString(byte[] byData) {
		String strDeviceData = "";	
		
		if (byData == null) {
			return strDeviceData;
		}
		
		return strDeviceData;
	}
	
	/**
	 * First sends the requesting client an acknowledgement (result 0x60, with ioAddress echoed),
	 * then waits 300 ms, then handles send.operate. Most replies use type 0x1000 with result equal
	 * to the operate code. write(data, id) answers only the requester, while write(data) goes to
	 * every client. Unlisted operate codes get only the acknowledgement.
	 */
	private void parserDCProcess(SendData send , int nClientID){
		ReceiveData receiveAck = new ReceiveData();
		receiveAck.type = (short)0x1000;
		receiveAck.result = 0x60;
		receiveAck.ioAddress = send.ioAddress;
		mClient.write(receiveAck ,nClientID);
		
		try{
			Thread.sleep(300);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		switch(send.operate){
		// Replies with the device MAC address string as bytes.
		case 0x01:{
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x01;			
			String strAddress = CloudDevice.getMacAddress();
			receiveData.data = strAddress.getBytes();
			mClient.write(receiveData ,nClientID);
			break;
		}
		// send.data is decoded with the platform default charset before being stored as the cloud
		// account; 0x03 does the same for the password.
		case 0x02:{
			String strAccount = new String( send.data);
			mClient.setCloudAccount(strAccount);
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x02;			
			mClient.write(receiveData ,nClientID);
			break;
		}
		case 0x03:{
			String strPassword = new String(send.data);
			mClient.setCloudPassword(strPassword);
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x03;			
			mClient.write(receiveData ,nClientID);
			break;
		}
		case 0x04:{
			mClient.cloudLogin();
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x04;			
			mClient.write(receiveData ,nClientID);
			break;
		}
		case 0x05:{
			mClient.cloudLogout();
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x05;			
			mClient.write(receiveData ,nClientID);
			break;
		}
		case 0x09:{
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x09;			
			mClient.write(receiveData ,nClientID);
			break;
		}
		// The schedule is sent to every client, not just the one that asked.
		case 0x10:{ //generator get schedule
			byte[] byData = getGeneratorSchduleData();
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x10;
			receiveData.data = byData;
			mClient.write(receiveData);
			break;
		}			
		// Payload layout: byte 0 is not read, bytes 1-4 are the big-endian start minute of the
		// day, bytes 5-8 are the stop minute, and byte 9 is the schedule switch (0x01 means on).
		// Payloads shorter than 10 bytes are ignored after the acknowledgement.
		case 0x11:{ //generator set schedule
			if(send.data.length < 10) {
				break;
			}
			// Example: bytes 00 00 01 E0 give 480 minutes, which is stored as 8:00 (480/60 = 8,
			// 480%60 = 0).
			int startTimeMinute = (((int)send.data[1] & 0xFF) << 24) + (((int)send.data[2] & 0xFF) << 16)
					+ (((int)send.data[3] & 0xFF) << 8)  + ((int)send.data[4] & 0xFF);
			int stopTimeMinute = (((int)send.data[5] & 0xFF) << 24) + (((int)send.data[6] & 0xFF) << 16)
					+ (((int)send.data[7] & 0xFF) << 8) + (send.data[8] & 0xFF);

			// 127 sets bits 0 to 6, so all seven checkDay entries become true whatever the client
			// sent.
			byte byWeek = 127;
			
			ScheduleDBHelper generatorDBHelper = new ScheduleDBHelper(mAct);
			GeneratorSchedule generatorSchedule = generatorDBHelper.queryGeneratorScheduleByScheduleId(1);
			if(generatorSchedule == null) {
				generatorSchedule = new GeneratorSchedule();
			}
			
			generatorSchedule.setStartHour(startTimeMinute/60);
			generatorSchedule.setStartMinute(startTimeMinute%60);
			generatorSchedule.setStopHour(stopTimeMinute/60);
			generatorSchedule.setStopMinute(stopTimeMinute%60);
			
			boolean checkDay[] = new boolean[7];
			for(int i=0; i<checkDay.length; i++) {
				checkDay[i] = ((byWeek >> i) & 1) != 0;
			}
			generatorSchedule.setCheckDay(checkDay);
			
			// Stored as row 1 with category 1, which is the row getGeneratorSchduleData reads
			// back.
			generatorSchedule.setCategory(1);
			generatorSchedule.setScheduleId(1);
			
			generatorDBHelper.saveSchedule(generatorSchedule);
			
			GeneratorAgent ga = new GeneratorAgent();
			ga.getGeneratorStatus().setScheduleOn(send.data[9]==0x01);
			
			// When the switch is on, the schedule thread restarts with today's start and stop
			// times; when it is off, the thread is cancelled.
			if( ga.getGeneratorStatus().isScheduleOn() ) {
				if(generatorSchedule!=null) {
					Calendar calendar = Calendar.getInstance();
					long startTimestamp = DateTimeUtility.scheduleMillisecondTime(calendar, generatorSchedule.getStartHour(), generatorSchedule.getStartMinute());
					long stopTimestamp = DateTimeUtility.scheduleMillisecondTime(calendar, generatorSchedule.getStopHour(), generatorSchedule.getStopMinute());
					ga.restartScheduleThread(startTimestamp, stopTimestamp);
				} 
			} else {
				ga.cancelScheduleThread();
			}
			
			// Refreshes the generator screen only if it is the activity currently shown.
			Activity activity = DecorActivity.getCurrentActivity();
			if(activity != null && activity instanceof GeneratorActivity) {
				((GeneratorActivity)activity).setScheduleOn();
			}
			
			// After a set, the stored schedule is read back and sent to every client with the same
			// result code 0x10 used for a get.
			byte[] byData = getGeneratorSchduleData();			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x10;
			receiveData.data = byData;
			mClient.write(receiveData);
			
			break;
		}
		case 0x14:{ //HVAC get schedule
			byte[] byData = getHVACSchduleData();	
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x14;
			receiveData.data = byData;
			mClient.write(receiveData);
			break;			
		}
			
		// Payload layout: bytes 0-3 are the schedule IDs for zones 1 to 4, followed by four
		// schedule records. An ID above zero switches that zone's schedule on. Since bytes are
		// signed, values from 0x80 up count as off. Payloads under 56 bytes are ignored.
		case 0x15:{ //HVAC set schedule
			if(send.data.length < 56) {
				break;
			}
			HvacAgent hvacAgent = new HvacAgent();
			HvacScheduleDBHelper hvacScheduleDBHelper = new HvacScheduleDBHelper(mAct);
			byte[] byData = send.data;
			
			ConcurrentHashMap<Integer, HvacStatus> hvacHashMap = hvacAgent.getHvacHashMap();
			int offset = 0;
			for(int i=0; i<4; i++) {
				if(hvacHashMap.get(i + 1) != null ) {
					hvacHashMap.get(i + 1).setScheduleId(byData[i]);
					if(byData[i] > 0) {
						hvacHashMap.get(i + 1).setScheduleOn(true);
					} else {
						hvacHashMap.get(i + 1).setScheduleOn(false);
					}
				}
			}
			
			offset += 4;
			
			// Schedules missing from the database are created with their ID and category 2, so
			// saving them adds new rows.
			HvacSchedule hvacSchedule1 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(1);
			if(hvacSchedule1 == null) {
				hvacSchedule1 = new HvacSchedule();
				hvacSchedule1.setScheduleId(1);
				hvacSchedule1.setCategory(2);
			}
			
			HvacSchedule hvacSchedule2 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(2);
			if(hvacSchedule2 == null) {
				hvacSchedule2 = new HvacSchedule();
				hvacSchedule2.setScheduleId(2);
				hvacSchedule2.setCategory(2);
			}

			HvacSchedule hvacSchedule3 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(3);
			if(hvacSchedule3 == null) {
				hvacSchedule3 = new HvacSchedule();
				hvacSchedule3.setScheduleId(3);
				hvacSchedule3.setCategory(2);
			}

			HvacSchedule hvacSchedule4 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(4);
			if(hvacSchedule4 == null) {
				hvacSchedule4 = new HvacSchedule();
				hvacSchedule4.setScheduleId(4);
				hvacSchedule4.setCategory(2);
			}

			// Each call returns an offset, and the next record is read starting one byte after it.
			offset = hvacSchedule1.receiveHvacScheduleRecord(offset, byData);
			offset = hvacSchedule2.receiveHvacScheduleRecord(offset + 1, byData);
			offset = hvacSchedule3.receiveHvacScheduleRecord(offset + 1, byData);
			offset = hvacSchedule4.receiveHvacScheduleRecord(offset + 1, byData);

			hvacScheduleDBHelper.saveSchedule(hvacSchedule1);
			hvacScheduleDBHelper.saveSchedule(hvacSchedule2);
			hvacScheduleDBHelper.saveSchedule(hvacSchedule3);
			hvacScheduleDBHelper.saveSchedule(hvacSchedule4);

			// Zones with no HvacStatus are skipped. A zone whose schedule is on gets its schedule
			// thread restarted only if its ID is 1 to 4 and today is enabled. A zone whose
			// schedule is on but not for today is left as it was, and a zone whose schedule is off
			// has its thread cancelled.
			for(int i=0; i<4; i++) {
				HvacStatus hvacStatus = hvacHashMap.get(i + 1);
				if(hvacStatus == null) {
					continue;
				}
				
				if(hvacStatus.isScheduleOn() ) {
					
					HvacSchedule hvacSchedule = null;
					if(hvacStatus.getScheduleId() == 1) {
						hvacSchedule = hvacSchedule1;
					} else if(hvacStatus.getScheduleId() == 2) {
						hvacSchedule = hvacSchedule2;
					} else if(hvacStatus.getScheduleId() == 3) {
						hvacSchedule = hvacSchedule3;
					} else if(hvacStatus.getScheduleId() == 4) {
						hvacSchedule = hvacSchedule4;
					}
					
					if(hvacSchedule != null) {
						Calendar calendar = Calendar.getInstance();
						boolean nowDay[] = hvacSchedule.getCheckDay();

						// DAY_OF_WEEK runs from 1 (Sunday) to 7, so checkDay[0] is Sunday and the
						// array needs at least seven entries.
						boolean dayOfWeek = nowDay[calendar.get(Calendar.DAY_OF_WEEK) - 1];
						if(dayOfWeek) {
							int mode;
							// The mode passed to the schedule thread depends on the zone's source:
							// 0 gives 11, 2 gives 20, and any other value gives 13.
							if(hvacStatus.getSource() == 0) {
								mode = 11;
							} else if(hvacStatus.getSource() == 2) {
								mode = 20;
							} else {
								mode = 13;
							}
							long startTimestamp = DateTimeUtility.scheduleMillisecondTime(calendar, hvacSchedule.getStartHour(), hvacSchedule.getStartMinute());
							long stopTimestamp = DateTimeUtility.scheduleMillisecondTime(calendar, hvacSchedule.getStopHour(), hvacSchedule.getStopMinute());
							hvacAgent.restartScheduleThread(i + 1, startTimestamp, stopTimestamp, hvacSchedule, mode);
						}
					}
				} else {
					hvacAgent.cancelScheduleThread(i + 1);
				}
			}
			
			Activity activity = DecorActivity.getCurrentActivity();
			if(activity != null && activity instanceof HvacZoneActivity) {
				((HvacZoneActivity)activity).setScheduleOn();
			}
			
			// Sends the new HVAC schedules to every client with result 0x16.
			UpdateHVACSchdule();
			
			break;			
		}
		// Replies to the requester with the current floor plan's GUID bytes and echoes ioAddress.
		case 0x20:{
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x20;
			receiveData.ioAddress = send.ioAddress;
			
			Log.i("debug", "receiveData.ioAddress : " + receiveData.ioAddress);
			FloorPlan floorPlan = FloorPlanManager.getFloorPlan();
			receiveData.data = floorPlan.getMetadata().getGuid().getBytes();
			mClient.write(receiveData ,nClientID);
			break;
		}
		// Uses the saved recovery floor plan from the app files directory if it exists, otherwise
		// the factory asset named by a string resource. The whole stream is read in one call into
		// a buffer sized by available(). ioAddress carries the byte length cast to short, so only
		// its low 16 bits are sent.
		case 0x21:{
			String strFile =  null;
			InputStream is = null;
			try{
				File file = new File(mAct.getFilesDir(), "floorplan/recovery/NCSP3FP.json");
				if (file.exists()) {
					is = new FileInputStream(file);
				} else {
					String floorplanFilename = mAct.getResources().getString(R.string.factory_floor_plan);
					is = mAct.getAssets().open(floorplanFilename);
				}
				int nLen = is.available();
				byte[] buffer = new byte[nLen];
				is.read(buffer);
				is.close();

				strFile = new String(buffer);
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if (is != null){
					try{
						is.close();
					} catch (IOException e){
					}
				}
			}
			
			byte[] byData = strFile.getBytes();
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.ioAddress = (short)byData.length;
			receiveData.result = 0x21;
			receiveData.data = byData;
			
			mClient.write(receiveData ,nClientID);
			break;
		}
			
		// Builds the same reply as operate 0x21, including result code 0x21.
		case 0x22:{
			String strFile =  null;
			InputStream is = null;
			try{
				File file = new File(mAct.getFilesDir(), "floorplan/recovery/NCSP3FP.json");
				if (file.exists()) {
					is = new FileInputStream(file);
				} else {
					String floorplanFilename = mAct.getResources().getString(R.string.factory_floor_plan);
					is = mAct.getAssets().open(floorplanFilename);
				}
				int nLen = is.available();
				byte[] buffer = new byte[nLen];
				is.read(buffer);
				is.close();

				strFile = new String(buffer);
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if (is != null){
					try{
						is.close();
					} catch (IOException e){
					}
				}
			}
			
			byte[] byData = strFile.getBytes();
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.ioAddress = (short)byData.length;
			receiveData.result = 0x21;
			receiveData.data = byData;
			

			mClient.write(receiveData ,nClientID);
			break;
		}
		// Continues a large transfer that is under way. For an Android client, the isSendingHuge
		// flag, checked and set while holding the device's lock, lets only one sending thread run
		// per device; the thread clears the flag when continueHugeSend returns. For iOS, the
		// transfer continues on the calling thread.
		case 0x31:{
			if(nClientID - DC_CLIENT_ANDROID_START>= 0 && 
					nClientID - DC_CLIENT_ANDROID_START < 4){
				final AndroidDevice android = mClient.getmBT().getAndroidDevice(nClientID-DC_CLIENT_ANDROID_START);
				synchronized(android){
					if (!android.isSendingHuge()){
						android.setSendingHuge(true);
						new Thread()
						{
							public void run(){
								android.continueHugeSend();
								android.setSendingHuge(false);
							}
						}.start();
					}
				}
			}

			if(nClientID == DC_CLIENT_IOS){
				iOSDevice ios = mClient.getmBT().getiOSDevice();
				iOSConnect iosc = ios.getConnect();
				if (iosc != null)
					iosc.continueHugeSend();
			}
			break;
		}
		case 0x32:
		{
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = 0x32;
			LightAgent lightAgent = new LightAgent();
			ConcurrentHashMap<Integer, Light> map = lightAgent.getDimmerHashMap();
			int lightCount = map.size();
			receiveData.data = new byte[lightCount * 4 + 1];
			receiveData.data[0] = (byte)lightCount;
			int index = 0;
			for(int k : map.keySet()) {
				receiveData.data[index + 1] = (byte)k;
				receiveData.data[index + 2] = map.get(k).isOn() ? (byte)0x01 : (byte)0x00;
				receiveData.data[index + 3] = (byte)map.get(k).getLevel();
				receiveData.data[index + 4] = map.get(k).isInteriorDimmer() ? (byte)0x00 : (byte)0xFF;
				index = index + 4;
			}
			
			mClient.write(receiveData ,nClientID);
			break;
		}
		// Turns a one-byte switch value into equipment command type 3, io 5, with operate 1 for
		// nonzero and 2 for zero. It goes straight to mEquip, so it is neither logged nor
		// remembered as a user operation.
		case 0x33:
		{
			if(send.data == null || send.data.length < 1) {
				break;
			}
			boolean switchValue = send.data[0] != 0x00;
			SendData sendData = new SendData();
			sendData.type = (short)0x0003;
			sendData.ioAddress = 0x05;
			sendData.operate = switchValue ? (byte)0x01 : (byte)0x02;
			mEquip.write(sendData);
			break;
		}
		// Like 0x31 but passes send.hostAddress along. The Android path has no sending flag, so
		// each request starts a new thread.
		case 0x35:
		{
			if(nClientID - DC_CLIENT_ANDROID_START>= 0 && 
					nClientID - DC_CLIENT_ANDROID_START < 4){
				new Thread() {
					public void run() {
						AndroidDevice android = mClient.getmBT().getAndroidDevice(nClientID-DC_CLIENT_ANDROID_START);
						android.continueHugeSendNew(send.hostAddress);
					}
				}.start();
			}

			if(nClientID == DC_CLIENT_IOS){
				iOSDevice ios = mClient.getmBT().getiOSDevice();
				iOSConnect iosc = ios.getConnect();
				if (iosc != null) {
					iosc.continueHugeSendNew(send.hostAddress);
				}
			}
			break;
		}
		// Replies with the state held by RVCanReceive, but only when it is longer than 2 bytes;
		// otherwise only the acknowledgement was sent.
		case 0x40:{
			RVCanReceive receive = RVCanReceive.getInstance();
			
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = (byte)0x40;
			
			receiveData.data = receive.getCurrentState();
			if (receiveData.data.length > 2)
				mClient.write(receiveData ,nClientID);
			
			break;
		}
		// Echoes the request data to every client with result 0x50.
		case 0x50: {
			ReceiveData receiveData = new ReceiveData();
			receiveData.type = (short)0x1000;
			receiveData.result = (byte)0x50;
			receiveData.data = send.data;
			mClient.write(receiveData);
			
		}
		}
		
	}
	
	/**
	 * Packs the stored generator schedule into 10 bytes. Byte 0 is a day mask with bit i set for
	 * checkDay[i], so Sunday plus Monday gives 3. Bytes 1-4 and 5-8 are big-endian start and stop
	 * minutes, and byte 9 is 1 when the schedule is on. For example, 8:30 becomes 510 minutes and
	 * is sent as 00 00 01 FE. Operate 0x11 reads bytes 1-9 of this same layout.
	 */
	public byte[] getGeneratorSchduleData() {
		GeneratorAgent ga = new GeneratorAgent();
		ScheduleDBHelper generatorDBHelper = new ScheduleDBHelper(mAct);
		GeneratorSchedule generatorSchedule = generatorDBHelper.queryGeneratorScheduleByScheduleId(1);
		
		if(generatorSchedule == null) {
			generatorSchedule = new GeneratorSchedule();
		}
		
		int shift = 0;
		boolean[] checkDay = generatorSchedule.getCheckDay();
		for(int i=0; i<checkDay.length; i++) {
			if(checkDay[i]) {
				// The double from Math.pow is converted back to int by the compound assignment;
				// exact for the seven bits used.
				shift += Math.pow(2, i);
			}
		}
		
		int startTime = generatorSchedule.getStartHour() * 60 + generatorSchedule.getStartMinute();
		int stopTime = generatorSchedule.getStopHour() * 60 + generatorSchedule.getStopMinute();
		
		byte[] byData = new byte[10];
		byData[0] = (byte)shift;
		byData[1] = (byte)(startTime >> 24 & 0xFF);
		byData[2] = (byte)(startTime >> 16 & 0xFF);
		byData[3] = (byte)(startTime >> 8 & 0xFF);
		byData[4] = (byte)(startTime & 0xFF);
		byData[5] = (byte)(stopTime >> 24 & 0xFF);
		byData[6] = (byte)(stopTime >> 16 & 0xFF);
		byData[7] = (byte)(stopTime >> 8 & 0xFF);
		byData[8] = (byte)(stopTime & 0xFF);
		byData[9] = (byte)(ga.getGeneratorStatus().isScheduleOn() ? 1 : 0);
		
		return byData;
	}
	
	/**
	 * Packs the HVAC schedules into 56 bytes. Bytes 0-3 hold each zone's schedule ID, or 0xFF for
	 * a zone with no HvacStatus. The four records follow back to back, each starting at the offset
	 * the previous packHvacScheduleData call returned. Schedules missing from the database are
	 * packed from a fresh HvacSchedule.
	 */
	private byte[] getHVACSchduleData() {
		byte[] byData = new byte[56];
		HvacAgent hvacAgent = new HvacAgent();
		HvacScheduleDBHelper hvacScheduleDBHelper = new HvacScheduleDBHelper(mAct);
		ConcurrentHashMap<Integer, HvacStatus> hvacHashMap = hvacAgent.getHvacHashMap();
		
		int offset = 0;
		
		for(int i=0; i<4; i++) {
			if(hvacHashMap.get(i + 1) != null) {
				byData[i] = (byte)hvacHashMap.get(i + 1).getScheduleId();
			} else {
				byData[i] = (byte)0xFF;
			}
		}
		
		offset += 4;
		
		HvacSchedule hvacSchedule1 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(1);
		if(hvacSchedule1 == null) {
			hvacSchedule1 = new HvacSchedule();
		}
		
		HvacSchedule hvacSchedule2 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(2);
		if(hvacSchedule2 == null) {
			hvacSchedule2 = new HvacSchedule();
		}
		
		HvacSchedule hvacSchedule3 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(3);
		if(hvacSchedule3 == null) {
			hvacSchedule3 = new HvacSchedule();
		}
		
		HvacSchedule hvacSchedule4 = hvacScheduleDBHelper.queryHvacScheduleByScheduleId(4);
		if(hvacSchedule4 == null) {
			hvacSchedule4 = new HvacSchedule();
		}
		
		offset = hvacSchedule1.packHvacScheduleData(offset, byData);
		offset = hvacSchedule2.packHvacScheduleData(offset, byData);
		offset = hvacSchedule3.packHvacScheduleData(offset, byData);
		offset = hvacSchedule4.packHvacScheduleData(offset, byData);
		
		return byData;
	}

	/**
	 * Sends the generator schedule to every client under result 0x12, not the 0x10 used in replies
	 * to get and set requests.
	 */
	public void UpdateGeneratorSchdule() {
		byte[] byData = getGeneratorSchduleData();
		
		ReceiveData receiveData = new ReceiveData();
		receiveData.type = (short)0x1000;
		receiveData.result = 0x12;
		receiveData.data = byData;
		mClient.write(receiveData);
	}
	
	/**
	 * Sends the HVAC schedule to every client under result 0x16, the code also used after an
	 * operate 0x15 set.
	 */
	public void UpdateHVACSchdule() {
		byte[] byData = getHVACSchduleData();
		
		ReceiveData receiveData = new ReceiveData();
		receiveData.type = (short)0x1000;
		receiveData.result = 0x16;
		receiveData.data = byData;
		mClient.write(receiveData);
	}
	
	   /** Timers used for weight tracking.
	    * uartTimer1 stores uart data into the weight StringBuffer. <br>
	    * uartTimer2 parses records from the StringBuffer.
	    */
	   
	   private Timer uartTimer1;//WeightReceive: receiving weight data from uart 
	   private Timer uartTimer2;//WeightParsing: parsing data from StringBuffer
	   
	   private int type = 1;
	   
	    /* Opens the uart, then one TimerTask reads the serial data and the other
	     * parses it according to weight_type (1: GPS style, 2: "W," records, 3: "*...#" records).
	     */
	private void startWeightTracking(int weight_type){
		// Opens /dev/ttyUSB0 and sets the baud rate for the weight type. Timers are started only
		// when the descriptor is positive. If the native library can't be linked, the
		// UnsatisfiedLinkError is swallowed and tracking stays off.
		try
	    {
		   int fd = UartControl.openUart("/dev/ttyUSB0");
		   if(fd > 0){		       
		     UartControl.setUart(WeightAgent.getBaudRate(weight_type));
	         uartTimer1 = new Timer("WeightReceive");
	         TimerTask task1 = new TimerTask()
	         {
	        	WeightAgent weightAgent = WeightAgent.getInstance();
				
	    		@Override
	    		public void run() { 	
				  // Every 100 ms after a one-second delay, reads up to 384 values from the uart,
				  // keeps each low byte, and appends the result as text to the weight buffer. It
				  // holds the weightAgent lock while appending, the same lock the parser uses.
				  int[]buf = new int[384];
				  int nlen = UartControl.receiveMsgUart(buf);
				  if (nlen > 0)
				  {
					byte[] byData=new byte[nlen];
					for(int i=0;i<nlen;i++)
					{
						byData[i]=(byte)(buf[i]&0xFF);
					}					
					synchronized (weightAgent)
					{
					      weightAgent.getStringBuffer().append(new String(byData));
					}					
				  }	
	    		}
	 		};     	        
	        uartTimer1.schedule(task1,1000,100);
	        uartTimer2 = new Timer("WeightParsing");
	        TimerTask task2 = new TimerTask()
            {
            	WeightAgent weightAgent = WeightAgent.getInstance();
            	
    		    @Override
    		    public void run() { 
    			 // Every 500 ms, works on a snapshot of the buffer taken under the lock, so text
    			 // appended during parsing waits for the next run.
    			 String content=null;
    			 String tmp;
    			 synchronized (weightAgent) 
    			 {
    				StringBuffer stringBuffer = weightAgent.getStringBuffer();
    				tmp = stringBuffer.toString();
    			 }
                 // With DOTALL and a greedy .+, a match can cross line breaks and runs to the last
                 // matching terminator in the snapshot, so several buffered records may reach the
                 // parser together. A weight type other than 1, 2 or 3 leaves the pattern null,
                 // and nothing is parsed or removed.
                 Pattern pattern = null;
                 if (weight_type == 1) {
                	 pattern = Pattern.compile(
                			    "\\$GPS(WM|WS),.+,(LB|KG).+\\*\\w{1,2}\r\n" , Pattern.DOTALL);
                 }else if (weight_type == 2) {
                	 pattern = Pattern.compile("W,.+\r\n", Pattern.DOTALL);		                	 
                 }else if (weight_type == 3) {
                	 pattern = Pattern.compile("\\*.+#\r\n", Pattern.DOTALL);
                 }
                 // end stays 0 when nothing matches, so no text is removed and the buffer keeps
                 // growing until a full record arrives.
                 int end = 0;
                 if (pattern != null) {
	            	  Matcher matcher = pattern.matcher(tmp);                 
	            	  if (matcher.find()){
	            		  end = matcher.end();
	            		  content = tmp.substring(matcher.start(), matcher.end());
	                   }		            	
                 }//parsing over
                                    
                 if (content != null) {
                	 String regex = "\r\n";
                	 String replacementreplacement = "\n";
                	 content.replaceAll(regex, replacementreplacement);
                	 boolean update = false;
                	 
                	 if (weight_type == 1){
                		update = weightAgent.PPGpsParser(content);
                	 }else if (weight_type == 2){
                		update = weightAgent.PPAllParser(content);
                	 }else if (weight_type == 3){
                		update = weightAgent.PPScaParser(content);
                	 }
                	 synchronized (weightAgent)
                     {
                           // Removes everything up to the end of the match, including any noise
                           // before it, whether or not the parser accepted the record.
                           weightAgent.getStringBuffer().delete(0,end);
                     }
                     // Only a record that the parser reports as an update is sent to clients and
                     // refreshes the weight screen, if it is the one currently shown.
                     if (update) {
	                     sendWeightDataToClient(content);
	                     Activity activity = DecorActivity.getCurrentActivity();
	                     if(activity != null && activity instanceof WeightActivity) {
	                    	 ((WeightActivity)activity).updateWeight();
	                     }
                     }
                 }                   	        		    	
    		   }
            };
            uartTimer2.schedule(task2,1000,500);  
		   }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		catch (UnsatisfiedLinkError e)
		{
			
		}
	}
	
	/** Sends parsed weight data to the Bluetooth clients.
	 * @param strData the parsed weight record 
	 */
	private void sendWeightDataToClient( String strData )
	{
		// The matched record text itself, not a parsed value, is sent as bytes under type 0x1000,
		// result 0x52, through writeOnlyBT.
		ReceiveData receiveData = new ReceiveData();
		receiveData.type = (short)0x1000;
		receiveData.result = 0x52;
		receiveData.data = strData.getBytes();
		mClient.writeOnlyBT(receiveData);
	}
	
	/**
	 * Purges and cancels both timers. A cancelled Timer can't be rescheduled, so tracking can only
	 * start again through startWeightTracking, which creates new ones.
	 */
	private void stopWeightTracking(){
		if (uartTimer1 != null){
		    uartTimer1.purge();
		    uartTimer1.cancel();
		}
		if (uartTimer2 != null){
		    uartTimer2.purge();
		    uartTimer2.cancel();
		}
	}
}
