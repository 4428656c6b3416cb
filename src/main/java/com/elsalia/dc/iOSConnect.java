/*
 * Keeps a Bluetooth RFCOMM link to an iOS device and exchanges framed packets over it.
 * ConnectThread opens the socket and hands it to connected(). connected() starts a
 * ConnectedThread, which reads frames that begin with 0x55 and passes them either to the MFi
 * service thread or to parserIAPData; that method handles session open and close, acks, and data
 * transfers, and forwards payloads to DCCenter. Outgoing data enters through write(): small
 * messages go onto a queue that a writer thread batches, and large payloads are split into
 * 200-byte packages. The session ID, the transaction counters and the large-payload buffers are
 * fields of the outer class that both the reader and the writer threads use.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elsalia.common.AppDefine;
import com.elsalia.common.SendData;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Light;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class iOSConnect
{
	private static final String TAG = "iOSConnect";

	private iOSDevice mDevice;

	/**
	 * Service record UUID that ConnectThread.init passes to createRfcommSocketToServiceRecord.
	 */
	private static final UUID IAP_UUID = UUID
			.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");

	private Activity mAct;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private BluetoothAdapter mAdapter;
	private Handler miOSHandler;

	/**
	 * -1 means no open session. IAPOpenSession sets it from bytes 6-7 of the open request, and it
	 * is reset on close, on cancel and on read failure. isConnected and every wrapped write path
	 * check it.
	 */
	private int mSessionID = -1; // Session ID
	/**
	 * Last transaction ID received from the device (bytes 4-5). IAPPacketAck echoes it, and
	 * ToIAPPacket also increments it.
	 */
	private int mTransID = 0; // iDevice Transaction ID
	/**
	 * ID stamped on our own outgoing packets. IAPAck sets mbAck only when an incoming ack carries
	 * this same ID.
	 */
	private int mAccessTrnasID = 0; // iOS Transaction ID

	/**
	 * The first package from HugeWrite has an 11-byte header: 7 copied bytes, then RemoteType,
	 * TransmitState and two TotalBytes. Follow-on packages use 10 bytes, with a single percent
	 * byte in place of TotalBytes. write() treats 211 bytes as the split threshold.
	 */
	private static final int HUGE_DATA_HEADER_LENGTH = 11; // iOS huge data : 7byte + 4byte
	private static final int HUGE_DATA_HEADER_LENGTH_2 = HUGE_DATA_HEADER_LENGTH - 1; // header of the following packages
	private static final int HUGE_DATA_PACKAGE_LENGTH = 200; // data bytes per package

	// AccessoryAck
	private static final int AccessoryAck = 0x41;

	// OpenDataSessionforProtocol 
	private static final int OpenDataSessionforProtocol = 0x3F;

	// CloseDataSession 
	private static final int CloseDataSession = 0x40;

	// iPodAck 
	private static final int iPodAck = 0x02;

	// iPodDataTransfer
	private static final int iPodDataTransfer = 0x43;

	// AccessoryDataTrnasfer
	private static final int AccessoryDataTrnasfer = 0x42;

	/**
	 * Whether to reconnect after a connection failure.
	 * Cleared by stopRetry().
	 */
	public static boolean sbRetry = true;

	/**
	 * Started in init. Its looper runs sendData, so packages are sent off the caller's thread. A
	 * HandlerThread can start only once, so init must be called only once per instance.
	 */
	private HandlerThread handlerThread = new HandlerThread("iOS_OE_FLOORPLAN");

	private Handler mHenadler;

	/**
	 * Initialized iOS
	 * 
	 * @param device
	 *            iOSDevice
	 * @param adapter
	 *            BluetoothAdapter
	 * @param h
	 *            Handler
	 */
	public void init(Activity act, iOSDevice device, BluetoothAdapter adapter,
			Handler h)
	{
		mAct = act;
		mDevice = device;
		mAdapter = adapter;
		miOSHandler = h;

		mHugeThread = null;

		// The handler must exist before continueHugeSendNew posts to it, so init has to run before
		// any transfer.
		handlerThread.start();
		mHenadler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Connect bluetooth device by address
	 * 
	 * @param strAddress
	 */
	public void connect(String strAddress)
	{
		// Get equipment collection
		Set<BluetoothDevice> pairDevice = getPairDevice();
		// Only bonded devices are searched, and the address must match exactly. If no device
		// matches, nothing happens and no failure is reported.
		for (BluetoothDevice device : pairDevice)
		{
			if (device.getAddress().equals(strAddress))
			{// Equipment has been paired
				connect(device);
				break;
			}
		}
	}

	/**
	 * Connect device
	 * 
	 * @param device
	 *            BluetoothDevice
	 */
	private void connect(BluetoothDevice device)
	{
		// Closing the previous attempt's socket first keeps a single connect attempt alive. The
		// old attempt's blocked connect() then fails and runs its own connectionFailed.
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(device);

		// init must run before start because run() reads mmSocket. If socket creation failed,
		// run() reports the failure through connectionFailed instead.
		mConnectThread.init();

		mConnectThread.start();
	}

	/**
	 * Connect default device
	 */
	public void connectToDefaultDevice()
	{
		// get Default device
		String strAddress = mDevice.getDefaultiOSDevice();
		if (strAddress != "")
		{
			connect(strAddress);
		}
	}

	/**
	 * Disconnect device
	 */
	public void disconnectDevice()
	{
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * iOS not ready, set retry false
	 */
	public void stopRetry()
	{
		// The flag is cleared before the threads are cancelled. Cancelling closes their sockets,
		// and the failure paths this triggers then skip reConnect. ConnectedThread.run sets the
		// flag back to true on the next successful connection.
		sbRetry = false;
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Set MFI Thrad
	 * 
	 * @param thread
	 *            AppleServiceThread
	 */
	public void setMFIThread(AppleServiceThread thread)
	{
		// Must be called after connected() has created the ConnectedThread. Frames go to this MFi
		// thread while mbMFI is true, which is the default.
		mConnectedThread.setMFIThrad(thread);
	}

	/**
	 * Using MFi write data
	 * 
	 * @param buffer
	 *            byte
	 */
	public void writeMFI(byte[] buffer)
	{
		// Writes raw bytes with no iAP wrapping and no session check.
		if (mConnectedThread != null)
		{
			mConnectedThread.writeMFI(buffer);
		}
	}

	/**
	 * Write the data sent to the iDevice(message queue)
	 * 
	 * @param buffer
	 *            : Data to send
	 */
	public void write(byte[] buffer)
	{
		if (mConnectedThread == null)
		{
			return;
		}
		// Messages under 211 bytes are queued for the batching writer. Larger ones take the
		// extended split path or the legacy split path.
		if (buffer.length < HUGE_DATA_PACKAGE_LENGTH + HUGE_DATA_HEADER_LENGTH)
		{
			mConnectedThread.writeData(buffer);
		}
		else
		{
			if (mConnectedThread.isNewProtocol())
			{
				// Two leading bytes are prepended, and FloorPlanDataStatus drops the first 9. Net
				// effect: the first 7 bytes of the caller's buffer are removed. For example, a
				// 500-byte buffer becomes 502 bytes, then a 493-byte payload.
				int nDataLen = buffer.length;
				byte[] bySend = new byte[nDataLen + 2];
				System.arraycopy(buffer, 0, bySend, 2, nDataLen);
				FloorPlanDataStatus(bySend);
			}
			else
			{
				HugeWrite(buffer);
			}

		}
	}

	/**
	 * Skips the queue and goes straight to writeDataCommand, which wraps the buffer and waits up
	 * to 500 ms for an ack.
	 */
	public void writeDirect(byte[] buffer)
	{
		if (mConnectedThread == null)
		{
			return;
		}
		mConnectedThread.writeDataCommand(buffer);
	}

	/**
	 * Stores the payload and announces its size and package count. The packages themselves are
	 * sent later, one per continueHugeSendNew call. A call within 2 s of the last accepted one is
	 * dropped, and mtempHuge is left unchanged.
	 */
	private void FloorPlanDataStatus(byte[] buffer)
	{
		// request floor plan data count duration must be more than 2 seconds
		long current = System.currentTimeMillis();
		if (current - mConnectedThread.lastFpReq < 2000)
		{
			return;
		}

		mConnectedThread.lastFpReq = current;
		
		int nDataLen = buffer.length - 9;
		mtempHuge = new byte[nDataLen];
		System.arraycopy(buffer, 9, mtempHuge, 0, nDataLen);

		mCurrentLen = 0;
		// Ceiling division. For example, 493 bytes gives 2 full packages plus a 93-byte remainder,
		// so 3 packages.
		int nPacket = nDataLen / HUGE_DATA_PACKAGE_LENGTH;
		if (nDataLen % HUGE_DATA_PACKAGE_LENGTH != 0)
		{
			nPacket++;
		}

		byte[] bySend = new byte[13];
		int nIndex = 0;
		bySend[nIndex++] = (byte) 0xAA;
		bySend[nIndex++] = (byte) 0xFF;
		bySend[nIndex++] = (byte) 0x01;
		bySend[nIndex++] = (byte) 0x0C;
		bySend[nIndex++] = (byte) 0x02;
		bySend[nIndex++] = (byte) 0x00;
		bySend[nIndex++] = (byte) 0x06;
		// Size and count are written big-endian in 16 bits, so values above 65535 lose their high
		// bits.
		bySend[nIndex++] = (byte) (nDataLen >> 8);
		bySend[nIndex++] = (byte) (nDataLen & 0xff);
		bySend[nIndex++] = (byte) (nPacket >> 8);
		bySend[nIndex++] = (byte) (nPacket & 0xff);
		bySend[nIndex++] = (byte) 0x00;
		bySend[nIndex] = (byte) 0xC8;

		ExtendCarProtocol.showDebugMessage(bySend, false);

		mConnectedThread.writeDirect(bySend);
	}

	/**
	 * LCD Limit Transfer data process
	 * 
	 * @param buffer
	 *            byte
	 */
	private byte[] mtmpHeader;
	/**
	 * Payload shared by HugeWrite, FloorPlanDataStatus, continueHugeSend, continueHugeSendNew and
	 * sendData. mCurrentLen is the offset of the next byte to send.
	 */
	private byte[] mtempHuge;
	private int mCurrentLen;

	/**
	 * Sends the first 200 payload bytes along with the total size; continueHugeSend sends the
	 * rest. It always copies 200 bytes, so the buffer must be at least 207 bytes, which write()'s
	 * 211-byte threshold guarantees. Example: a 500-byte buffer gives a 493-byte payload, a
	 * 211-byte first frame with TotalBytes 0x01 0xED, and mCurrentLen = 200.
	 */
	private void HugeWrite(byte[] buffer)
	{
		mtmpHeader = new byte[7];
		mtempHuge = new byte[buffer.length - 7];

		System.arraycopy(buffer, 0, mtmpHeader, 0, 7);
		System.arraycopy(buffer, 7, mtempHuge, 0, buffer.length - 7);

		mCurrentLen = 0;
		byte[] bySend = new byte[HUGE_DATA_HEADER_LENGTH + HUGE_DATA_PACKAGE_LENGTH];

		System.arraycopy(mtmpHeader, 0, bySend, 0, 7);
		// Byte 6 becomes 48 (0x30). writeCommand sends a queued entry with this value alone
		// instead of batching it.
		bySend[6] = 48;

		bySend[7] = buffer[6]; // RemoteType
		bySend[8] = 1; // TransmitState
		bySend[9] = (byte) ((mtempHuge.length >> 8) & 0xFF); // TotalBytes[2]
		bySend[10] = (byte) (mtempHuge.length & 0xFF);
		System.arraycopy(mtempHuge, mCurrentLen, bySend, HUGE_DATA_HEADER_LENGTH,
				HUGE_DATA_PACKAGE_LENGTH);

		mConnectedThread.writeData(bySend);
		mCurrentLen += HUGE_DATA_PACKAGE_LENGTH;
	}

	private byte[] mHugeSend;

	private Thread mHugeThread;

	/**
	 * Continue sending huge data
	 */
	public void continueHugeSend()
	{
		// Thread not complete, not send.
		if (mHugeThread != null && mHugeThread.isAlive())
		{
			return;
		}

		// Only one sender thread runs at a time; a call made while it is alive returns at once.
		// Each loop pass sends up to 200 bytes, then sleeps 200 ms. State is 2 on the last chunk
		// and 0 otherwise, and byte 9 holds the percent already sent. For 493 bytes after the
		// first 200, this gives 200 bytes at 40% with state 0, then 93 bytes at 81% with state 2.
		mHugeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// mCurrentLen ends exactly at the length because the last chunk is the remainder.
				// The loop also stops if the connection thread is cleared.
				while (mConnectedThread != null
						&& mCurrentLen != mtempHuge.length)
				{
					int nDataLen = 0;
					if (mtempHuge.length - mCurrentLen > HUGE_DATA_PACKAGE_LENGTH)
					{
						nDataLen = HUGE_DATA_PACKAGE_LENGTH;
					}
					else
					{
						nDataLen = mtempHuge.length - mCurrentLen;
					}

					int nState = 0;
					if (mCurrentLen + nDataLen == mtempHuge.length)
					{
						nState = 2;
					}
					else
					{
						nState = 0;
					}

					// Display percent
					float fPerCent = ((float) mCurrentLen / mtempHuge.length) * 100;
					int nPerCent = (int) fPerCent;

					mHugeSend = new byte[10 + nDataLen];
					for (int i = 0; i < mHugeSend.length; i++)
					{
						mHugeSend[i] = 0;
					}

					System.arraycopy(mtmpHeader, 0, mHugeSend, 0, 7);
					mHugeSend[6] = 48;

					mHugeSend[7] = mtmpHeader[6]; // RemoteType
					mHugeSend[8] = (byte) nState;
					mHugeSend[9] = (byte) nPerCent;
					System.arraycopy(mtempHuge, mCurrentLen, mHugeSend, 10,
							nDataLen);

					mConnectedThread.writeData(mHugeSend);
					mCurrentLen = mCurrentLen + nDataLen;
					try
					{
						Thread.sleep(200);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		mHugeThread.start();
	}

	private int mSendCount = 0;

	/**
	 * Cancels any pending sendData, then sets the offset to the package after nPackage. Passing
	 * nPackage equal to the total count restarts from package 0, and passing the last index sends
	 * nothing. With 3 packages: 3 sends package 0, 0 sends package 1, 1 sends package 2 (93
	 * bytes), and 2 returns.
	 */
	public void continueHugeSendNew(int nPackage)
	{
		mHenadler.removeCallbacks(sendData);

		mSendCount = 0;
		int nTotalPackage = mtempHuge.length / HUGE_DATA_PACKAGE_LENGTH;
		if (mtempHuge.length % HUGE_DATA_PACKAGE_LENGTH != 0)
		{
			nTotalPackage++;
		}

		if (nPackage == nTotalPackage)
		{
			mCurrentLen = 0;
		}
		else
		{
			mCurrentLen = (nPackage + 1) * HUGE_DATA_PACKAGE_LENGTH;
		}

		if (nPackage == nTotalPackage - 1)
		{
			return;
		}

		// Each call posts one send, so exactly one package goes out per call.
		mHenadler.postDelayed(sendData, 0);
	}

	private Runnable sendData = new Runnable()
	{
		@Override
		public void run()
		{
			// The package index is the offset divided by 200. The length field counts the data
			// plus the two index bytes. Example: offset 400 in a 493-byte payload gives index 2,
			// 93 data bytes, length 95, and a 102-byte body.
			int nPacket = mCurrentLen / HUGE_DATA_PACKAGE_LENGTH;
			int nDataLen;
			if (mtempHuge.length - mCurrentLen > HUGE_DATA_PACKAGE_LENGTH)
			{
				nDataLen = HUGE_DATA_PACKAGE_LENGTH;
			}
			else
			{
				nDataLen = mtempHuge.length - mCurrentLen;
			}
			// Negative when the offset is past the end. For example, nPackage 5 with 3 packages
			// gives offset 1200, and nothing is sent.
			if (nDataLen < 0)
			{
				return;
			}

			byte[] bySend = new byte[nDataLen + 9];
			int nLen = nDataLen + 2;

			int nIndex = 0;
			bySend[nIndex++] = (byte) 0xAA;
			bySend[nIndex++] = (byte) 0xFF;
			bySend[nIndex++] = (byte) 0x01;
			bySend[nIndex++] = (byte) 0x0C;
			bySend[nIndex++] = (byte) 0x03;
			bySend[nIndex++] = (byte) (nLen >> 8);
			bySend[nIndex++] = (byte) (nLen & 0xff);
			bySend[nIndex++] = (byte) (nPacket >> 8);
			bySend[nIndex++] = (byte) (nPacket & 0xff);

			System.arraycopy(mtempHuge, mCurrentLen, bySend, 9, nDataLen);

			ExtendCarProtocol.showDebugMessage(bySend, false);

			if (mConnectedThread != null)
			{
				mConnectedThread.writeDirect(bySend);

				mSendCount++;
				int nSend = mSendCount;
			}
		}
	};

	/**
	 * With no connection it reports true, matching ConnectedThread's default mbMFI.
	 */
	public boolean isMFI()
	{
		if (mConnectedThread == null)
		{
			return true;
		}
		return mConnectedThread.isMFI();
	}

	public void setMFI(boolean bMFI)
	{
		if (mConnectedThread != null)
		{
			mConnectedThread.setMFI(bMFI);
		}
	}

	/**
	 * Gets a Device Name
	 * 
	 * @return device name
	 */
	public String getDeviceName()
	{
		// Returns an empty string both when there is no thread and when no session is open.
		if (mConnectedThread == null)
		{
			return "";
		}

		if (!mConnectedThread.isConnected())
		{
			return "";
		}

		return mConnectedThread.getDeviceName();
	}

	/**
	 * Get a Device MAC
	 * 
	 * @return device MAC
	 */
	public String getDeviceAddress()
	{
		if (mConnectedThread == null)
		{
			return "";
		}

		if (!mConnectedThread.isConnected())
		{
			return "";
		}

		return mConnectedThread.getDeviceAddress();
	}

	/**
	 * Get paired devices
	 * 
	 * @return BluetoothDevice Collection
	 */
	public Set<BluetoothDevice> getPairDevice()
	{
		return mAdapter.getBondedDevices();
	}

	/**
	 * disconnet connected devices
	 */
	public void stop()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Get connected status
	 * 
	 * @return YES : Success
	 * 			NO : Failure
	 */
	public boolean isConnectDevice()
	{
		if (mConnectedThread == null)
		{
			return false;
		}
		return mConnectedThread.isConnected();
	}

	/**
	 * Connect
	 * 
	 * @param socket
	 *            Service device
	 * @param device
	 *            Device
	 */
	public void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		// Cancel the thread that completed the connection
		if (mConnectedThread != null)
		{
			// Any earlier connection thread is closed first, so only one reader owns the socket.
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mDevice.closeListen();

		// A successful connect resets the retry count.
		iOSDevice.snRetryCount = 0;

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// Notify the handler that the device is connected
		miOSHandler.obtainMessage(1, -1, -1, null)
				.sendToTarget();
	}

	/**
	 * Builds an 8-byte body whose last byte is 0 when bState is true and 1 otherwise. It is
	 * wrapped and written without waiting for an ack. The only call, after a successful handshake,
	 * passes true.
	 */
	private void sendConnectionState(boolean bState)
	{
		byte[] byData = new byte[8];
		int nIndex = 0;
		byData[nIndex++] = (byte) 0xAA;
		byData[nIndex++] = (byte) 0xFF;
		byData[nIndex++] = (byte) 0x01;
		byData[nIndex++] = (byte) 0x00;
		byData[nIndex++] = (byte) 0x02;
		byData[nIndex++] = (byte) 0x00;
		byData[nIndex++] = (byte) 0x01;
		byData[nIndex++] = (byte) (bState ? 0 : 1);

		mConnectedThread.writeDirect(byData);
	}

	/**
	 * Connected Thread Control data interaction with device
	 */
	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private AppleServiceThread mMFIThread;
		/**
		 * While true, every incoming frame goes to the MFi thread instead of parserIAPData.
		 */
		private boolean mbMFI = true;

		/**
		 * Cleared before each wrapped write and set by IAPAck on the reader thread;
		 * writeDataCommand polls it.
		 */
		private boolean mbAck = false;

		/**
		 * Outgoing queue, created in run(). writeData and writeCommand both guard it with this
		 * thread object's monitor, and writeData requires run() to have created it.
		 */
		private ArrayList<byte[]> maryWrite;
		/**
		 * Set on read failure. It ends the writeCommand loop, so the writer stops once the reader
		 * does.
		 */
		private boolean mbStop = false;

		private Thread mWriteThread;
		/**
		 * Set after the extended handshake is verified, and cleared on a new session and on
		 * failure. It selects the queue format and write()'s large-payload path.
		 */
		private boolean mbNewProtocol = false;

		private final int reqFpDuration = 2000;
		/**
		 * Time of the last accepted FloorPlanDataStatus request; the outer class reads and updates
		 * it.
		 */
		private long lastFpReq;

		/**
		 * Construction
		 * 
		 * @param socket
		 */
		public ConnectedThread(BluetoothSocket socket)
		{
			if (AppDefine.isRemoteIOSDebug())
			{
				Log.d(TAG, "create ConnectedThread");
			}

			mmSocket = socket;
			InputStream tmpIn = null;
			// If the streams cannot be obtained they stay null. The write paths then return
			// without writing.
			OutputStream tmpOut = null;
			try
			{// Get the input and output streams
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e(TAG, "temp sockets not created");
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

			// Created here but started in run() only after the queue exists, because writeCommand
			// reads the queue at once.
			mWriteThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					writeCommand();
				}
			});
		}

		public boolean isNewProtocol()
		{
			return mbNewProtocol;
		}

		/**
		 * Set Apple MFI service
		 * 
		 * @param thread
		 *            MFI Service
		 */
		public void setMFIThrad(AppleServiceThread thread)
		{
			mMFIThread = thread;
		}

		@Override
		public void run()
		{
			if (AppDefine.isRemoteIOSDebug())
			{
				Log.i(TAG, "ConnectedThread Running");
			}

			// Each read is parsed on its own, so a frame must lie wholly within one read. A full
			// 2048-byte read is only logged.
			byte[] buffer = new byte[2048];

			// Reset the retry state once connected
			iOSConnect.sbRetry = true;
			iOSDevice.snRetryCount = 0;
			SystemLog.addLog(false, getDeviceName(), "Connected");

			// The write thread reads the queue at once, so the queue comes first.
			maryWrite = new ArrayList<byte[]>();
			mWriteThread.start();
			// Keep listening to the InputStream while connected
			while (true)
			{
				try
				{
					// Taken before the blocking read, so it marks when waiting began. The value is
					// passed on to ExtendCarProtocol.sendData2.
					final long receiveTime = System.currentTimeMillis(); // get data receiving time here
					int nLen = mmInStream.read(buffer);
					// The end of the stream is a lost connection, as a failed read is.
					if (nLen < 0)
					{
						throw new IOException("end of stream");
					}
					if (nLen == 2048)
					{
						if (AppDefine.isRemoteIOSDebug())
						{
							Log.e(TAG, "Buffer overload");
						}
					}

					final byte[] byData = new byte[nLen];
					System.arraycopy(buffer, 0, byData, 0, nLen);

					int nCommandIndex = 0;
					// Frame layout: 0x55, a length byte L, then L + 1 more bytes, for L + 3 in
					// total. For example, 55 06 gives a 9-byte frame. Parsing of a read stops at
					// the first byte that is not 0x55 or at a frame that runs past the end.
					while (nCommandIndex < byData.length)
					{
						if (byData[nCommandIndex] != 0x55)
						{
							if (AppDefine.isRemoteIOSDebug())
							{
								Log.e(TAG, "Format Wroning");
							}
							break;
						}
						if (nCommandIndex + 1 >= byData.length)
						{
							break;
						}
						int nDataLen = byData[nCommandIndex + 1] & 0xff;
						nDataLen += 3;
						if (nDataLen > byData.length - nCommandIndex)
						{
							if (AppDefine.isRemoteIOSDebug())
							{
								Log.e(TAG, "Format Wroning");
							}
							break;
						}
						final byte[] byMFIData = new byte[nDataLen];
						System.arraycopy(byData, nCommandIndex, byMFIData, 0,
								nDataLen);

						if (mbMFI)
						{
							mMFIThread.read(byMFIData);
						}
						else
						{
							parserIAPData(mmOutStream, byMFIData, receiveTime);
						}
						nCommandIndex += byMFIData.length;
					}
				}
				catch (IOException e)
				{
					// On failure: notify the listener, close the socket, clear the session, stop
					// the writer, then run connectionFailed. The loop then ends, and the thread
					// with it.
					try
					{
						BTListener lister = mDevice.getBTClientManager()
								.getBTListener();
						if (lister != null)
						{
							lister.Disconnected();
						}

						mmSocket.close();
						mSessionID = -1;
						mbStop = true;
						connectionFailed();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}

					SystemLog.addLog(false, getDeviceName(), "Disconnected");

					if (AppDefine.isRemoteIOSDebug())
					{
						Log.d(TAG, "iDevice disconnected");
					}
					break;
				}
			}
		}

		/**
		 * Nulling the streams makes later writes return early. The listener is reopened, and a
		 * reconnect is requested only while sbRetry is true.
		 */
		private void connectionFailed()
		{
			mbNewProtocol = false;
			mSessionID = -1;

			if (mmInStream != null)
			{
				try
				{
					mmInStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			mmInStream = null;

			if (mmOutStream != null)
			{
				try
				{
					mmOutStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			mmOutStream = null;

			mDevice.openListen();
			// Reconnect unless retrying has been stopped
			if (iOSConnect.sbRetry == true)
			{
				mDevice.reConnect();
			}

			// Reset lights when iOS disconnects
			if (AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT != 0)
			{
				// Runs on its own thread so that the four one-second sleeps do not delay the
				// reader thread's exit.
				new Thread(

						new Runnable()
						{
							@Override
							public void run()
							{
								// Outputs 5 to 8, one second apart
								SendData sendIo5 = new SendData();
								sendIo5.type = 3;
								sendIo5.ioAddress = 5;
								sendIo5.operate = 2;
								UIControl control = UIControl.getInstance();
								control.send(sendIo5);

								try
								{
									Thread.sleep(1000);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								SendData sendIo6 = new SendData();
								sendIo6.type = 3;
								sendIo6.ioAddress = 6;
								sendIo6.operate = 2;
								control.send(sendIo6);

								try
								{
									Thread.sleep(1000);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								SendData sendIo7 = new SendData();
								sendIo7.type = 3;
								sendIo7.ioAddress = 7;
								sendIo7.operate = 2;
								control.send(sendIo7);

								try
								{
									Thread.sleep(1000);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								SendData sendIo8 = new SendData();
								sendIo8.type = 3;
								sendIo8.ioAddress = 8;
								sendIo8.operate = 2;
								control.send(sendIo8);

								try
								{
									Thread.sleep(1000);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								// Set every dimmer to zero
								ConcurrentHashMap<Integer, Light> hashDimmer = DeviceStatusRecord
										.getDimmerHashMap();
								for (Map.Entry<Integer, Light> entry : hashDimmer
										.entrySet())
								{
									Light value = entry.getValue();
									int nIOAddress = entry.getKey();

									SendData send = new SendData();
									send.type = 25;
									send.ioAddress = (short) nIOAddress;
									send.data = new byte[1];
									send.data[0] = 0;
									UIControl ui = UIControl.getInstance();
									ui.send(send);
								}
							}

						}).start();
			}
		}

		/**
		 * Runs every 100 ms under the monitor, in one of three cases. A head entry over 200 bytes,
		 * or with byte 6 equal to 0x30, is sent alone. Under the extended protocol the whole queue
		 * is drained. Otherwise small entries are batched. writeDataCommand can wait up to 500 ms
		 * while the monitor is held, and writeData callers block meanwhile.
		 */
		private void writeCommand()
		{
			while (mbStop == false)
			{
				synchronized (this)
				{
				boolean skip = false;
				if (maryWrite.isEmpty())
				{
					skip = true;
				}
				else
				{
					int nSize = maryWrite.get(0).length;
					if (nSize > 200 || maryWrite.get(0)[6] == 0x30)
					{
						writeDataCommand(maryWrite.get(0));
						maryWrite.remove(0);
						skip = true;
					}

					// if extend protocol while write everything and clear list
					if (mbNewProtocol)
					{
						// writeDataNewCommand uses the same monitor, so the reentrant call is
						// allowed. Each call removes the entries it consumed, which shrinks the
						// queue until it is empty.
						while (!maryWrite.isEmpty())
						{
							writeDataNewCommand();
						}
						maryWrite.clear();
						skip = true;
					}
				}

				if (skip == false)
				{
					int nDataSize = 0;
					int nMaxIndex = 0;
					int size = maryWrite.size();
					// Packs small entries as [count+100][len][data][len][data]. An entry is added
					// only while the batch stays within 200 bytes, though the first is always
					// taken. Four 50-byte entries give 153 bytes of entries and a 154-byte frame
					// starting with 103.
					for (int i = 0; i < size; i++)
					{
						int nSize = maryWrite.get(i).length;
						if (nSize > 200)
						{
							break;
						}

						if (nMaxIndex > 0 && nDataSize + nSize + 1 > 200)
						{
							break;
						}

						nDataSize += maryWrite.get(i).length + 1;
						nMaxIndex++;

						if (nDataSize > 200)
						{
							break;
						}
					}

					byte[] byWrite = new byte[nDataSize + 1];
					// The count is stored plus 100, and each entry is prefixed by a one-byte
					// length.
					byWrite[0] = (byte) (nMaxIndex + 100);

					int nCurrent = 1;
					for (int i = 0; i < nMaxIndex; i++)
					{
						byte[] byData = maryWrite.get(i);
						byWrite[nCurrent] = (byte) byData.length;
						System.arraycopy(byData, 0, byWrite, nCurrent + 1,
								byData.length);

						if (byData[1] == 0x3)
						{
						}
						nCurrent += byData.length + 1;
					}

					writeDataCommand(byWrite);

					// Removes exactly the batched entries from the head; later entries stay queued
					// for the next pass.
					for (int i = 0; i < nMaxIndex; i++)
					{
						maryWrite.remove(0);
					}
				}
				}

				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Write Data
		 * 
		 * @param byData
		 *            byte
		 */
		public synchronized void writeData(byte[] byData)
		{
			maryWrite.add(byData);
		}

		/**
		 * Write the queued data to the connected Stream using the extended protocol
		 */
		public synchronized boolean writeDataNewCommand()
		{
			try
			{
				System.currentTimeMillis();

				int nLen = 3;

				int nCount = 0;
				int nUsed = 0;
				for (int i = 0; i < maryWrite.size(); i++)
				{
					byte[] byData = maryWrite.get(i);

					byte[] byData2 = ExtendCarProtocol.receiveData2(byData);

					// The one-byte length field holds bodies up to 249 bytes.
					if (byData2 != null && nCount > 0 && nLen + byData2.length > 249)
					{
						break;
					}
					nUsed = i + 1;
					if (byData2 == null)
					{
						continue;
					}
					nLen += byData2.length;
					nCount++;
				}

				byte[] byReceive = new byte[nLen];
				byReceive[0] = (byte) 0xAA;
				byReceive[1] = (byte) 0xFF;
				byReceive[2] = (byte) nCount;

				int nIndex = 3;
				for (int i = 0; i < nUsed; i++)
				{
					byte[] byData = maryWrite.get(i);

					byte[] byData2 = ExtendCarProtocol.receiveData2(byData);

					if (byData2 != null)
					{
						System.arraycopy(byData2, 0, byReceive, nIndex, byData2.length);

						nIndex += byData2.length;
					}
				}
				// Consumed entries, including those that converted to null, are removed before
				// writing. No ack is awaited here.
				maryWrite.subList(0, nUsed).clear();

				if (nCount == 0)
				{
					return true;
				}

				// Wrapping increments both transaction counters even when the session check below
				// then stops the write.
				byte[] byReceive2 = ToIAPPacket(byReceive);

				// if disconnect close write
				if (mSessionID == -1)
				{
					return false;
				}

				mbAck = false;
				if (mmOutStream == null)
				{
					return false;
				}

				ExtendCarProtocol.showDebugMessage(byReceive2, false);

				mmOutStream.write(byReceive2);
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.e(TAG, "Exception during write", e);
				}
			}
			return true;
		}

		/**
		 * Write data to the connected Stream
		 * 
		 * @param buffer
		 *            Data to send
		 */
		public synchronized boolean writeDataCommand(byte[] buffer)
		{
			// Wraps the buffer, writes it, then spins up to 500 ms until IAPAck sets mbAck. It
			// returns true whether or not an ack came, and also after an IOException. It returns
			// false only when no session is open or the stream is null.
			try
			{
				final long lStartTime = System.currentTimeMillis();

				byte[] byData = ToIAPPacket(buffer);

				// if disconnect close write
				if (mSessionID == -1)
				{
					return false;
				}

				mbAck = false;
				if (mmOutStream == null)
				{
					return false;
				}
				mmOutStream.write(byData);

				// Confirmed response code
				final long dTime = System.currentTimeMillis();
				while (!mbAck && System.currentTimeMillis() - dTime < 500)
				{
					Thread.yield();
				}

				// Yield once more when finished within 500ms
				if (System.currentTimeMillis() - lStartTime < 500)
				{
					Thread.yield();
				}
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.e(TAG, "Exception during write", e);
				}
			}

			return true;
		}

		/**
		 * Write data to the connected Stream
		 * 
		 * @param byData
		 *            Data to send
		 */
		public synchronized void writeDirect(byte[] byData)
		{
			// Same wrapping and checks as writeDataCommand, but it returns right after writing,
			// without waiting for an ack.
			try
			{
				System.currentTimeMillis();

				byte[] data = ToIAPPacket(byData);

				// if disconnect close write
				if (mSessionID == -1)
				{
					return;
				}

				mbAck = false;
				if (mmOutStream == null)
				{
					return;
				}
				mmOutStream.write(data);
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.e(TAG, "Exception during write", e);
				}
			}
		}

		/**
		 * Write data to the connected Stream
		 * 
		 * @param buffer
		 *            byte
		 */
		public synchronized void writeMFI(byte[] buffer)
		{
			try
			{
				if (mmOutStream != null)
				{
					mmOutStream.write(buffer);
				}
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.e(TAG, "Exception during write");
				}
			}
		}

		/**
		 * Get connected status
		 * 
		 * @return YES : Success NO : Failure
		 */
		public boolean isConnected()
		{
			// Connected here means a session is open, not just that the socket is up.
			return mSessionID != -1;
		}

		/**
		 * Get equipment name
		 * 
		 * @return device name
		 */
		public String getDeviceName()
		{
			BluetoothDevice device = mmSocket.getRemoteDevice();
			if (device.getName() == null)
			{
				return "";
			}
			return device.getName();
		}

		/**
		 * Get equipment number
		 * 
		 * @return device MAC
		 */
		public String getDeviceAddress()
		{
			BluetoothDevice device = mmSocket.getRemoteDevice();
			if (device.getAddress() == null)
			{
				return "";
			}
			return device.getAddress();
		}

		/**
		 * Turn off
		 */
		public void cancel()
		{
			// Closing the socket makes the blocked read in run() throw, which runs the full
			// failure path. That path includes a reconnect while sbRetry is true.
			try
			{
				if (mmSocket != null)
				{
					mmSocket.close();
					mSessionID = -1;
				}
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.e(TAG, "close() of connect socket failed");
				}
			}
		}

		/**
		 * Parse IDevice transfer data
		 * 
		 * @param outStream
		 * @param byData
		 */
		private void parserIAPData(OutputStream outStream, byte[] byData,
				long receiveTime)
		{
			// Byte 3 holds the command. Each case checks the minimum length it indexes before
			// parsing, and unknown commands are ignored.
			if (byData == null)
			{
				return;
			}
			// Too short to hold a command ID
			if (byData.length < 4)
			{
				return;
			}

			switch (byData[3])
			{

			case OpenDataSessionforProtocol:
				if (byData.length < 8)
				{
					return;
				}
				IAPOpenSession(byData, outStream);

				// iOS conection completed. tell ui change connection text
				BTListener lister = mDevice.getBTClientManager().getBTListener();
				if (lister != null)
				{
					lister.deviceConnect("");
				}
				break;
			case CloseDataSession:
				if (byData.length < 6)
				{
					return;
				}
				IAPCloseSeession(byData, outStream);
				break;
			case iPodAck:
				showDebugLine("Ack", byData);
				if (byData.length < 6)
				{
					return;
				}
				IAPAck(byData);
				break;
			case iPodDataTransfer:
				if (byData.length < 8)
				{
					return;
				}
				IAPPodDataTransfer(byData, outStream, receiveTime);
				break;
			}
		}

		/**
		 * Bytes 4-5 give the transaction ID and bytes 6-7 the session ID. The extended protocol is
		 * reset, so each session repeats the handshake.
		 */
		private void IAPOpenSession(byte[] byData, OutputStream outStream)
		{
			mTransID = toTwoByte(byData[4], byData[5]);
			mSessionID = toTwoByte(byData[6], byData[7]);

			mbNewProtocol = false;

			IAPPacketAck(outStream, (byte) OpenDataSessionforProtocol);

			if (AppDefine.isRemoteIOSDebug())
			{
				Log.d(TAG, "IAPOpenSession");
			}
		}

		private void IAPCloseSeession(byte[] byData, OutputStream outStream)
		{
			mTransID = toTwoByte(byData[4], byData[5]);
			mSessionID = -1;

			IAPPacketAck(outStream, (byte) CloseDataSession);

			if (AppDefine.isRemoteIOSDebug())
			{
				Log.d(TAG, "IAPCloseSeession");
			}
		}

		
		/**
		 * iOS - Device Process
		 * 
		 * @param byIAP
		 *            Data received
		 * @param outStream
		 *            StreamOut of clients
		 */
		private void IAPPodDataTransfer(byte[] byIAP, OutputStream outStream,
				long receiveTime)
		{
			mTransID = toTwoByte(byIAP[4], byIAP[5]);

			// The length byte covers bytes 2 through 7 plus the payload, so the payload is L - 6
			// bytes starting at offset 8. For example, L = 10 gives 4 payload bytes at 8-11, with
			// the checksum at 12.
			int nLen = (byIAP[1] & 0xff) - 6;
			if (nLen < 0 || nLen > byIAP.length - 8)
			{
				return;
			}
			byte[] byData = new byte[nLen];
			System.arraycopy(byIAP, 8, byData, 0, nLen);

			// The transfer is acked before its payload is processed, even when that payload is
			// later ignored.
			IAPPacketAck(outStream, (byte) iPodDataTransfer);

			if (ExtendCarProtocol.isProtocol(byData))
			{
				if (byData.length < 5)
				{
					return;
				}
				// Bytes 3 and 4 form the command ID; 0x01 is the handshake response.
				short nCommandID = (short) ((((short) byData[3]) << 8) + ((short) byData[4]) & 0xffff);

				if (nCommandID == 0x01) // iOS-Device Response
				{
					boolean verify = ExtendCarProtocol.verifyCommand(byData);
					// The extended protocol is enabled only when the command verifies and DCCenter
					// supports it. The device is then told the connection state.
					if (verify && DCCenter.sbSupportExtendProtocol)
					{
						mbNewProtocol = true;

						sendConnectionState(verify);
					}
				}

				// Extended frames that arrive before the handshake are acked but dropped.
				if (mbNewProtocol)
				{
					ExtendProtocolWriteToDC(byData, receiveTime);
				}
				return;
			}

			if (byData == null)
			{
				return;
			}

			showDebugLine("Read", byData);

			// Write data to the DC
			DCCenter dc = DCCenter.getInstance();
			dc.writeClient(byData, 1);

			if (AppDefine.isRemoteIOSDebug())
			{
				Log.d(TAG, "IAPPodDataTransfer");
			}
		}

		private void ExtendProtocolWriteToDC(byte[] byData,
				long receiveTime)
		{
			// Byte 2 gives the command count. Each command has a 4-byte header with a big-endian
			// data length at offsets 2-3. Example: a length field of 0x0003 makes a 7-byte command
			// at index 3, and the next starts at 10. The loop stops at the first truncated or
			// unconvertible command, after earlier ones have already been forwarded.
			int nCount = byData[2];
			int nIndex = 3;
			for (int i = 0; i < nCount; i++)
			{
				if (nIndex + 4 > byData.length)
				{
					return;
				}
				int nDataLen = ((byData[nIndex + 2] & 0xff) << 8)
						+ (byData[nIndex + 3] & 0xff);
				int nCommandLen = 4 + nDataLen;
				if (nCommandLen > byData.length - nIndex)
				{
					return;
				}
				byte[] byCommand = new byte[nCommandLen];

				System.arraycopy(byData, nIndex, byCommand, 0, nCommandLen);

				ExtendCarProtocol.showDebugMessage(byData, true);

				byte[] byOldCommand = ExtendCarProtocol.sendData2(byCommand,
						receiveTime);

				if (byOldCommand == null)
				{
					return;
				}

				DCCenter dc = DCCenter.getInstance();
				dc.writeClient(byOldCommand, 1);

				nIndex += nCommandLen;
			}
		}

		/**
		 * Marks the last write as acknowledged when the transaction ID matches
		 * 
		 * @param byData
		 *            Received data
		 */
		private void IAPAck(byte[] byData)
		{
			int nTransID = toTwoByte(byData[4], byData[5]);

			if (nTransID == mAccessTrnasID)
			{
				mbAck = true;
			}
		}

		/**
		 * Send a response packet
		 * 
		 * @param outStream
		 *            The stream to write to
		 */
		private void IAPPacketAck(OutputStream outStream, byte byCommandID)
		{
			// 9-byte ack frame that echoes mTransID and the acked command. Example: mTransID 5 and
			// command 0x43 sum to 143, so the checksum is 113.
			int nSum = 0;
			byte[] byAck = new byte[9];
			byAck[0] = 0x55;

			byAck[1] = 6;
			byAck[2] = 0;
			byAck[3] = AccessoryAck;
			byAck[4] = (byte) ((mTransID >> 8) & 0xFF);
			byAck[5] = (byte) (mTransID & 0xFF);
			byAck[6] = 0;
			byAck[7] = byCommandID;

			// Bytes 1 to 7 are summed mod 256, and the checksum makes bytes 1 to 8 total zero mod
			// 256.
			for (int i = 1; i < 8; i++)
			{
				nSum = byAck[i] + nSum;
				nSum = nSum & 0xff;
			}

			byAck[8] = (byte) ((256 - nSum) & 0xff);

			showDebugLine("ReadAck", byAck);

			try
			{
				outStream.write(byAck);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Data format conversion: iDevice ==> Packet
		 * 
		 * @param byBuffer
		 *            Message body to send
		 * @return Data to send
		 */
		private byte[] ToIAPPacket(byte[] byBuffer)
		{
			// Adds 9 bytes of framing. The length byte is the total minus 3, so bodies up to 249
			// bytes fit in one byte. Both counters are incremented and the larger one is used.
			// Example: 4 and 9 become 5 and 10, so ID 10 is used and becomes mAccessTrnasID, which
			// lets IAPAck match the ack to this packet.
			byte[] byPacket = new byte[9 + byBuffer.length];

			int nSum = 0;

			mAccessTrnasID += 1;
			mTransID += 1;

			int nThisID = Math.max(mAccessTrnasID, mTransID);

			// Data beginning message header:: Fixed at 0x55 
			byPacket[0] = 0x55;
			byPacket[1] = (byte) (byPacket.length - 3); // The length of the packet
			byPacket[2] = 0;

			byPacket[3] = AccessoryDataTrnasfer;
			
			byPacket[4] = (byte) ((nThisID >> 8) & 0xFF);
			byPacket[5] = (byte) (nThisID & 0xFF);

			byPacket[6] = (byte) ((mSessionID >> 8) & 0xFF);
			byPacket[7] = (byte) (mSessionID & 0xFF);

			System.arraycopy(byBuffer, 0, byPacket, 8, byBuffer.length);

			// Checksum over length and message body
			int nSumIndex = byPacket.length - 1;

			mAccessTrnasID = nThisID;

			for (int i = 1; i < byPacket.length - 1; i++)
			{
				nSum = byPacket[i] + nSum;
				nSum = nSum & 0xff;
			}

			// Same checksum scheme as IAPPacketAck, taken over every byte between the start byte
			// and the checksum.
			byPacket[nSumIndex] = (byte) (256 - nSum & 0xff);

			return byPacket;
		}

		public boolean isMFI()
		{
			return mbMFI;
		}

		public void setMFI(boolean bMFI)
		{
			mbMFI = bMFI;
		}

		private void showDebugLine(String strMsg, byte[] byData)
		{
			if (AppDefine.isRemoteIOSDebug())
			{
				String strValue = "";
				for (int i = 0, nLen = byData.length; i < nLen; i++)
				{
					strValue += String.format("%02X", byData[i]);
				}

				strValue += "\r\n";
				strMsg += strValue;

				Log.d(TAG, strMsg);
			}
		}

		private int toTwoByte(byte byHigh, byte byLow)
		{
			// Unsigned big-endian. For example, 0x01 and 0xFF give 511.
			int nResult = (byHigh & 0xff) << 8;
			nResult += (byLow & 0xff);

			return nResult;
		}
	}

	/**
	 * Connect Thread. Connects to the device; on failure reopens the listener
	 * and retries.
	 */
	private class ConnectThread extends Thread
	{
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device)
		{
			mmDevice = device;
		}

		/**
		 * Always returns true. A creation failure leaves mmSocket null, and run() handles that
		 * case.
		 */
		public boolean init()
		{
			try
			{
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(IAP_UUID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * connect() blocks until it succeeds, fails, or cancel closes the socket. On success the
		 * socket passes to connected(), which starts the reader.
		 */
		public void run()
		{
			setName("ConnectThread");

			if (mmSocket == null)
			{
				connectionFailed();
				return;
			}

			try
			{
				mmSocket.connect();
			}
			catch (IOException e)
			{
				if (AppDefine.isRemoteIOSDebug())
				{
					Log.d(TAG, "iOS connect failed");
				}

				// Close the socket
				try
				{
					mmSocket.close();
					connectionFailed();
				}
				catch (IOException e2)
				{
					Log.e(TAG, "unable to close() socket during connection failure");
				}

				return;
			}

			// Start connected thread
			connected(mmSocket, mmDevice);
		}

		/**
		 * Same reopen-and-retry step as ConnectedThread's failure path, without any stream
		 * cleanup.
		 */
		private void connectionFailed()
		{
			mDevice.openListen();
			// Reconnect unless retrying has been stopped
			if (iOSConnect.sbRetry == true)
			{
				mDevice.reConnect();
			}

		}

		/**
		 * Closing the socket makes a pending connect() in run() throw, which then reaches
		 * connectionFailed.
		 */
		public void cancel()
		{
			try
			{
				if (mmSocket != null)
				{
					mmSocket.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "close() of connect socket failed");
			}
		}
	}
}
