/*
 * Manages the Bluetooth link to an iOS device from two sides. An iOSAcceptThread waits for
 * incoming connections, and iOSConnect dials the stored default address, retrying on mHandler. An
 * accepted socket reaches iOSConnected, which starts a fresh AppleServiceThread and hands the
 * socket to iosc. iosc posts its messages to mHandler, and these drive the MFi handshake:
 * StartIDPS is sent on connect and incoming bytes go to the MFi thread. Plain writes are dropped
 * while iosc reports MFi mode, until MFIEnable clears it. init must run first, because every other
 * method uses the objects it sets.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsalia.bt.AppleService;
import com.elsalia.common.AppDefine;
import com.elsalia.common.SendData;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Light;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class iOSDevice {
	/**
	 * Preference key for the last accepted device address, stored in the preferences file named by
	 * Tag.
	 */
	public static final String DEFAULTIOS = "DefaultiOS";
	public static final String Tag = "iOSDevice";
	private BluetoothAdapter mAdapter;
	private Activity mAct;
	private iOSAcceptThread miosa;
	private iOSConnect iosc;
	private BTClientManager mBT;
	/**
	 * Set to this in init so that the anonymous Handler can pass the outer object to
	 * AppleServiceThread.
	 */
	private iOSDevice mThis;   
	/**
	 * Values of Message.what that mHandler switches on.
	 */
	public final static int STATE_IOS_CONNECTED = 1;
	public final static int STATIC_IOS_READ = 2;
	public final static int STATIC_IOS_DISCONNECTED = 3;
	private AppleService mAppleService;  
	private AppleServiceThread mMFIThread;
	/**
	 * Static, so it is shared by every instance; runRetryConnect increments it and reAccept resets
	 * it to 0.
	 */
	public static int snRetryCount = 0;
	
	public void init(Activity act, BluetoothAdapter adapter, BTClientManager BT) {
		mAct = act;
		mAdapter = adapter;
		mThis = this;
		mBT = BT;
		miosa = new iOSAcceptThread(mAct, this, mAdapter);
		// init must come before start, or the thread's run finds no server socket and ends at
		// once.
		miosa.init();
		miosa.start();
		iosc = new iOSConnect();
		iosc.init(act, this, mAdapter, mHandler);  
		// The first automatic dial to the default device comes 10000 ms after setup.
		mHandler.postDelayed(runRetryConnect, 10000); 
	}
	
	public iOSConnect getConnect(){
		return iosc;
	}
	
	public void writeDefaultiOSDevice(String strAddress){
		SharedPreferences settings = mAct.getSharedPreferences(Tag, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = settings.edit();
	    edit.putString(DEFAULTIOS, strAddress);
	    edit.commit();
	}
	
	public String getDefaultiOSDevice(){
		SharedPreferences settings = mAct.getSharedPreferences(Tag,Context.MODE_PRIVATE);
		// Returns an empty string when no address has been stored yet.
		String strAddress = settings.getString(DEFAULTIOS, ""); 
		return strAddress;
	}
	
	public BTClientManager getBTClientManager(){
		return mBT;
	}
	
	public static int sRetryTime = 0; 
	
	/**
	 * Runs on mHandler's thread and does not post itself again, so each further try needs another
	 * reConnect call.
	 */
	private final Runnable runRetryConnect = new Runnable() {
		@Override
		public void run() {
			snRetryCount++;
			iosc.connectToDefaultDevice();
		}
	};
	
	public void reConnect(){
		sRetryTime = 15000;
		mHandler.postDelayed(runRetryConnect, sRetryTime);  
	}
	
	public void disconnectDevice(){
		if(iosc!=null){
			iosc.disconnectDevice();
		}
	}
	
	public void reAccept(){
		// A Thread cannot be started twice, so listening again needs a new accept thread with a
		// new server socket.
		miosa = new iOSAcceptThread(mAct, this, mAdapter);
		miosa.init();   
		miosa.start();
		snRetryCount = 0;	 
	}
	
	public void closeListen(){
		
	}
	
	public void openListen(){
		
	}
	
	public boolean isConnectDevice(){
		return iosc.isConnectDevice();
	}
	
	public void connectToDefaultDevice(){
		if(iosc!=null){
			iosc.connectToDefaultDevice();
		}
	}
 
	public void stopRetry(){
		// Drops any retry still pending here and in iosc, so a connection the accept thread has
		// taken is not dialled again.
		mHandler.removeCallbacks(runRetryConnect);   
		iosc.stopRetry();
	}
	
	public synchronized void iOSConnected(BluetoothSocket socket, BluetoothDevice device){
		mAppleService = new AppleService();
		if (mMFIThread != null) {
			// The old thread is signalled only through its mbCancel flag and is not joined before
			// it is replaced.
			mMFIThread.mbCancel = true;
			mMFIThread = null;
		}
		mMFIThread = new AppleServiceThread(mAppleService, mThis);
		mMFIThread.start();
		iosc.connected(socket, device);
	}
	
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs
	 * iOSDevice, and its messages run on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case STATE_IOS_CONNECTED:
				mAppleService = new AppleService();
				if (mMFIThread != null) {
					mMFIThread.mbCancel = true;
					mMFIThread = null;
				}
				mMFIThread = new AppleServiceThread(mAppleService, mThis);
				mMFIThread.start();
				Log.d(Tag, "StartIDPS");
				iosc.setMFIThread(mMFIThread);
				iosc.writeMFI(mAppleService.StartIDPS());
				break;
			case STATIC_IOS_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// Relies on mMFIThread having been set by an earlier connected message or by
				// iOSConnected.
				mMFIThread.read(readBuf);
				break;
			case STATIC_IOS_DISCONNECTED:
				break;
				
			}
		}
	};
	
	public void writeMFI(byte[] buffer)
	{
		if(iosc!=null){
			iosc.writeMFI(buffer);  
		}
	}
	
	public void write(byte[] buffer) {
		if (iosc != null) {
			// While iosc is in MFi mode the buffer is silently discarded.
			if(!iosc.isMFI()){
				iosc.write(buffer);  
			}
			
		}
	}
	
	public void writeDirect(byte[] buffer) {
		if (iosc != null) {
			if(!iosc.isMFI()){
				iosc.writeDirect(buffer);  
			}
			
		}
	}
	
	/**
	 * Leaves MFi mode so that write and writeDirect reach iosc. If the demo flag is non-zero, a
	 * background thread sends type 3 with operate 1 to I/O addresses 5 to 8, then one type 25
	 * frame per dimmer, one second apart.
	 */
	public void MFIEnable() {
		iosc.setMFI(false);
		SystemLog.addLog(false, "DC", "iOS MFi Passed");
		if(AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT!=0){
			new Thread(new Runnable() {
				
				public void run() {
					SendData send = new SendData();
					send.type = 3;
					send.ioAddress = 5;
					send.operate = (short) 1;
					UIControl ui = UIControl.getInstance();
					ui.send(send);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

						e.printStackTrace();
					}
					send = new SendData();
					send.type = 3;
					send.ioAddress = 6;
					send.operate = (short) 1;
					ui.send(send);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

						e.printStackTrace();
					}
					send = new SendData();
					send.type = 3;
					send.ioAddress = 7;
					send.operate = (short) 1;
					ui.send(send);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

						e.printStackTrace();
					}
					send = new SendData();
					send.type = 3;
					send.ioAddress = 8;
					send.operate = (short) 1;
					ui.send(send);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

						e.printStackTrace();
					}

					ConcurrentHashMap<Integer, Light> hashDimmer = DeviceStatusRecord
							.getDimmerHashMap();
					for (Map.Entry<Integer, Light> entry : hashDimmer
							.entrySet()) {
						Light light = entry.getValue();
						int nIOAddress = entry.getKey();
						send = new SendData();
						send.type = 25;
						send.ioAddress = (short) nIOAddress;
						send.data = new byte[1];
						// The level is doubled into one byte: 50 becomes 100, but 64 becomes 128,
						// which wraps to -128 as a byte.
						send.data[0] = (byte) (light.getLevel() * 2);
						UIControl ui1 = UIControl.getInstance();
						ui1.send(send);
						try {
							Thread.sleep(1000);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
	public String getDeviceName(){
		return iosc.getDeviceName();
	}
	
	public String getDeviceAddress(){
		return iosc.getDeviceAddress();
	}
	
	public void stop() {
		// Closing the server socket makes the pending accept() throw, which ends the accept
		// thread's run.
		iosc.stop();
		if (miosa != null) {
			miosa.cancel();
		}
		
	}

}
