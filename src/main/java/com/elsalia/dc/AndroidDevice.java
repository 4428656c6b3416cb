/*
 * Sends data to a classic Bluetooth peer that connects through an accept thread, and splits large
 * writes into 800-byte packages. write prefixes a two-byte big-endian length; short frames go out
 * at once and long ones take one of two paths. The older path sends one package from HugeWrite and
 * the rest in a blocking loop in continueHugeSend. The newer path announces the size in
 * FloorPlanDataStatus, then sends one package per continueHugeSendNew call on a handler thread.
 * Both paths keep their progress in mtempHuge and mCurrentLen, so a new large write replaces the
 * state of any earlier one.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * this class is the android device communication control.
 */

public class AndroidDevice
{
	private static final int HUGE_DATA_HEADER_LENGTH = 13;
	private static final int HUGE_DATA_PACKAGE_LENGTH = 800;
	
	/**
	 * Holds the first nine bytes of the length-prefixed frame, which are reused as the header of
	 * every old-path package; mtempHuge holds the bytes after them, and mCurrentLen is the offset
	 * of the next one to send.
	 */
	private byte[] mtmpHeader;
	private byte[] mtempHuge;
	private int mCurrentLen;
	private byte[] mHugeSend;
	private boolean isSendingHuge;
	private HandlerThread handlerThread = new HandlerThread("android_OE_FLOORPLAN");
	private Handler mHenadler;
	private int mSendCount;
	
	private Runnable sendData = new Runnable() 
	{			
		// Sends the package at mCurrentLen behind a nine-byte header, where bytes 5-6 hold the
		// data length plus 2 and bytes 7-8 the package index. It reposts itself after each of its
		// first three sends, so one package goes out up to four times, a second apart, unless
		// continueHugeSendNew cancels it.
		public void run() 
		{	
			
			int nPacket = mCurrentLen / HUGE_DATA_PACKAGE_LENGTH;
			int nDataLen =  (mtempHuge.length - mCurrentLen) > HUGE_DATA_PACKAGE_LENGTH ? HUGE_DATA_PACKAGE_LENGTH : (mtempHuge.length - mCurrentLen) ;
			if (nDataLen < 0) 
			{
				return;
			}
			byte[] bySend = new byte[nDataLen + 9];
			
			int nLen = nDataLen + 2;
			bySend[0] = (byte) 0xaa;
			bySend[1] = (byte) 0xff;
			bySend[2] = 0x01;
			bySend[3] = 0x0c;
			bySend[4] = 0x03;
			bySend[5] = (byte)(nLen >> 8);
			bySend[6] = (byte)(nLen & 0xff);
			bySend[7] = (byte)(nPacket >> 8);
			bySend[8] = (byte)(nPacket & 0xff);
			System.arraycopy(mtempHuge, mCurrentLen, bySend, 9, nDataLen);
			ExtendCarProtocol.showDebugMessage(bySend, false);

			if(mConnect != null)
			{
				mConnect.writeData(bySend);
				mSendCount++;
				if (mSendCount <= 3) 
				{
					mHenadler.postDelayed(sendData, 1000);
				}
			}
		}
	};
	
	private BluetoothAdapter mAdapter;
	private AndroidAcceptThread mAccept;
	private AndroidConnectedThread mConnect;
	private BTClientManager mManager;
	private Activity mAct;
	private int mChannel;
	
	/**
	 * Must run once, before start and before any large write: it starts the handler thread that
	 * sendData runs on, and a thread cannot be started twice.
	 */
	public boolean init(Activity act,BTClientManager manager,
						BluetoothAdapter adapter,int nChannel)
	{
		mAct = act;
		mManager = manager;
		mAdapter = adapter;
		mChannel = nChannel;
		
		mAccept = new AndroidAcceptThread(this,adapter,nChannel);
		mAccept.init();
		
		handlerThread.start();
		mHenadler = new Handler(handlerThread.getLooper());
		
		return true;
	}
	
	public Handler getHandler()
	{
		return mHenadler;
	}
	
	public void start()
	{
		mAccept.start();
	}
	
	public boolean isConnected()
	{
		return mConnect != null;
	}
		
	public synchronized void AndroidConnected(BluetoothSocket socket,BluetoothDevice device,int nChannel)
	{
		isSendingHuge = false;
		mConnect = new AndroidConnectedThread(mManager.getBTListener(),this,socket,nChannel);
		mConnect.start();
		BTListener listener = mManager.getBTListener();
		if(listener != null)
		{
			listener.deviceConnect(device.getAddress());
		}
		
		// The text greeting goes out on any non-zero channel, and on channel 0 only when the
		// extended protocol is off.
		if(nChannel != 0 || !DCCenter.sbSupportExtendProtocol)
		{
			String strConnected = "Connected";
			mConnect.writeData(strConnected.getBytes());
		}
	}
	
	public void connectionLost()
	{
		reStartAccept();
		BTListener listener = mManager.getBTListener();
		
		if(listener != null)
		{
			listener.Disconnected();
		}
	}
	
	public synchronized void reStartAccept()
	{
		isSendingHuge = false;
		
		if(mConnect != null)
		{
			mConnect.cancel();
			mConnect = null;
		}
		
		if(mAccept != null)
		{
			mAccept.cancel();
			mAccept = null;
		}
		
		mAccept = new AndroidAcceptThread(this,mAdapter,mChannel);
		if(mAccept.init())
		{
			mAccept.start();
		}
	}
	
	/**
	* to stop conn or accept thread.
	*/
	public void stop()
	{
		isSendingHuge = false;
		if(mConnect != null)
		{
			mConnect.cancel();
			mConnect = null;
		}
		if(mAccept != null)
		{
			mAccept.cancel();
			mAccept = null;
		}
		handlerThread.quit();
	}
	
	public void write(byte[] byData)
	{
		if (mConnect == null) 
		{
			return;
		}
		int nDataLen = byData.length;
		byte[] bySend = new byte[nDataLen + 2];
		bySend[0] = (byte)((nDataLen >> 8) & 0xff);
		bySend[1] = (byte)(nDataLen & 0xff);
		System.arraycopy(byData, 0, bySend, 2, nDataLen);
		// 813 is one 800-byte package plus a 13-byte header. For example, 500 bytes go out as one
		// 502-byte frame, while 2000 bytes make a 2002-byte frame that takes a large path.
		if(byData.length < 813)
		{
			mConnect.write(bySend);
		}
		else if (mConnect.isNewProtocol()) 
		{
			FloorPlanDataStatus(bySend);
		}
		else
		{
			HugeWrite(bySend);
		}
	}
	
	/**
	 * Sends the first 800 payload bytes in an 813-byte package: bytes 0-1 hold 811, byte 8 becomes
	 * 0x30 and the header byte it replaces moves to byte 9, byte 10 is 0x01, and bytes 11-12 hold
	 * the payload length. For 2000 input bytes the payload is 1993 long and mCurrentLen ends at
	 * 800. write calls this only when there are at least 806 payload bytes, so the copy fits.
	 */
	private void HugeWrite(byte[] buffer)
	{
		// remove the head of data . this length should be 9.
		mtmpHeader = new byte[HUGE_DATA_HEADER_LENGTH - 4];
		
		mtempHuge = new byte[buffer.length - (HUGE_DATA_HEADER_LENGTH - 4)];
		System.arraycopy(buffer, 0, mtmpHeader, 0, HUGE_DATA_HEADER_LENGTH - 4);
		System.arraycopy(buffer, HUGE_DATA_HEADER_LENGTH - 4, mtempHuge, 0, buffer.length - (HUGE_DATA_HEADER_LENGTH - 4));
		mCurrentLen = 0;
		
		// the max data package is 800, with the header 13.
		byte[] bySend=new byte[HUGE_DATA_PACKAGE_LENGTH + HUGE_DATA_HEADER_LENGTH];
		
		System.arraycopy(mtmpHeader, 0, bySend, 0, HUGE_DATA_HEADER_LENGTH - 4);
		bySend[8] = (byte)0x30;
		bySend[9] = buffer[8];
		bySend[10] = 0x01;
		bySend[11] = (byte)((mtempHuge.length >> 8) & 0xff);
		bySend[12] = (byte)(mtempHuge.length & 0xff);
		int nDataSize=HUGE_DATA_PACKAGE_LENGTH + (HUGE_DATA_HEADER_LENGTH - 2);
		bySend[0] = (byte)((nDataSize >> 8) & 0xff);
		bySend[1] = (byte)(nDataSize & 0xff);
		System.arraycopy(mtempHuge, mCurrentLen, bySend, HUGE_DATA_HEADER_LENGTH, HUGE_DATA_PACKAGE_LENGTH);
		
		mConnect.write(bySend);
		mCurrentLen += HUGE_DATA_PACKAGE_LENGTH;
	}

	/**
	 * Announces the payload after the first nine bytes with a 13-byte frame that holds its length
	 * and its package count, rounded up. A 2002-byte frame gives 1993 bytes in 3 packages, which
	 * go out only through continueHugeSendNew.
	 */
	private void FloorPlanDataStatus(byte[] buffer)
	{	
		int nDataLen = buffer.length - HUGE_DATA_HEADER_LENGTH + 4;
		mtempHuge = new byte[nDataLen];
		System.arraycopy(buffer, HUGE_DATA_HEADER_LENGTH - 4, mtempHuge, 0, nDataLen);
		mCurrentLen = 0;
			
		int nPacket = nDataLen / HUGE_DATA_PACKAGE_LENGTH;
		nPacket = (nDataLen % HUGE_DATA_PACKAGE_LENGTH != 0) ? ++nPacket : nPacket; 
		byte[] bySend = new byte[] {
				(byte)0xaa, (byte)0xff, (byte)0x01, (byte)0x0c, (byte)0x02,
				(byte)0x00, (byte)0x06,
				(byte)(nDataLen >> 8),
				(byte)(nDataLen & 0xff),
				(byte)(nPacket >> 8), (byte)((nPacket & 0xff)), (byte)0x03, 0x20
		};
		mConnect.writeData(bySend);
	}
	
	/**
	 * Blocks the caller, sending each remaining slice of up to 800 bytes behind a 12-byte header,
	 * with a 200 ms pause after each, until everything is sent or the connection is gone. Byte 10
	 * is 0x02 on the last slice, and byte 11 is the truncated percent already sent, so 1993 bytes
	 * continue as 800 bytes at 40 and 393 bytes at 80. Any exception ends the loop with a stack
	 * trace.
	 */
	public void continueHugeSend()
	{
		try 
		{
			while(mConnect != null && mCurrentLen != mtempHuge.length)
			{
				int nDataLen = (mtempHuge.length - mCurrentLen) > HUGE_DATA_PACKAGE_LENGTH ? HUGE_DATA_PACKAGE_LENGTH : (mtempHuge.length - mCurrentLen) ;
				
				int nState = (nDataLen + mCurrentLen == mtempHuge.length) ? 0x02 : 0x00;
				float fPerCent = (float)mCurrentLen / mtempHuge.length * 100;
				
				int nPerCent = (int)fPerCent;
				mHugeSend = new byte[nDataLen + HUGE_DATA_HEADER_LENGTH - 1];

				for(int i = 0; i < mHugeSend.length;i++)
				{
					mHugeSend[i] = 0x00;
				}
				
				System.arraycopy(mtmpHeader, 0, mHugeSend, 0, HUGE_DATA_HEADER_LENGTH - 4);

				mHugeSend[8] = 0x30;
				mHugeSend[9] = mtmpHeader[8];
				mHugeSend[10] = (byte)nState;
		   	  	mHugeSend[11] = (byte)nPerCent;
		   	  
		   	  	int nDataSize = mHugeSend.length - 2;
		   	  	mHugeSend[0] = (byte)((nDataSize >> 8) & 0xff);
		   	  	mHugeSend[1] = (byte)(nDataSize & 0xff);
		   	  	System.arraycopy(mtempHuge, mCurrentLen, mHugeSend, HUGE_DATA_HEADER_LENGTH - 1, nDataLen);
		   	  	mConnect.write(mHugeSend);
		   	  	mCurrentLen += nDataLen;
		   	  	
		   	  	// write ok, sleep.
		   	  	Thread.sleep(200);
			}
		} 
		catch (NegativeArraySizeException nase) 
		{
			nase.printStackTrace();
		} 
		catch (ArrayIndexOutOfBoundsException obe) 
		{
			obe.printStackTrace();
		} 
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the peer's report of package nPackage by dropping pending resends and moving on.
	 * With 3 packages, 0 sends package 1 from offset 800, 1 sends package 2, 2 ends the transfer,
	 * and 3 (equal to the count) restarts from package 0. FloorPlanDataStatus must have set
	 * mtempHuge first.
	 */
	public void continueHugeSendNew(int nPackage)
	{
		mHenadler.removeCallbacks(sendData);
		mSendCount = 0;
		int nTotalPackage = mtempHuge.length / HUGE_DATA_PACKAGE_LENGTH;
		nTotalPackage = (mtempHuge.length % HUGE_DATA_PACKAGE_LENGTH != 0) ? ++nTotalPackage : nTotalPackage;
		mCurrentLen = (nPackage == nTotalPackage) ? 0 : ((nPackage + 1) * HUGE_DATA_PACKAGE_LENGTH);
		if (nPackage == nTotalPackage - 1) 
		{
			return;
		}
		mHenadler.postDelayed(sendData, 0);
	}
	
	public String getDeviceName()
	{
		if (mConnect != null) 
		{
			return mConnect.getDeviceName();
		}
		return "";
	}
	
	public String getDeviceAddress()
	{
		if (mConnect != null)
		{
			return mConnect.getDeviceAddress();
		}
		return "";
	}

	/**
	 * Changed only by setSendingHuge, and cleared on connect, on accept restart and on stop.
	 */
	public boolean isSendingHuge()
	{
		return isSendingHuge;
	}
	
	public void setSendingHuge(boolean sendingHuge)
	{
		isSendingHuge = sendingHuge;
	}
}
