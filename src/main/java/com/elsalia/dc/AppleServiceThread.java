/*
 * Queues incoming frames from an iOS device in a ten-slot ring and passes them, one at a time on
 * this thread, to the Apple service, writing its replies back through writeMFI. read is the
 * producer and fills slot mqueindex; run is the consumer and follows it with mindex, and both wrap
 * from slot 9 to slot 0. The loop ends on mbCancel, on an interrupt, or on a reply starting ff fe
 * fd fc, which first enables MFI.
 */
package com.elsalia.dc;

import android.util.Log;

import com.elsalia.bt.AppleService;

/**
 * this class is Thread to exe apple Service.
 */

public class AppleServiceThread extends Thread
{
	private final static String TAG = "AppleServiceThread"; 

	private static final int max_que = 10;
	private static final int max_datasize = 150;
	private AppleService mAppleService;
	private iOSDevice miDevice;
	private byte[][] mdatabuffer;
	private volatile int mqueindex;
	private int mindex;
	public volatile boolean mbCancel = false;

	public AppleServiceThread( AppleService appleservice,
							   iOSDevice btservice )
	{
		super();
		Log.d(TAG , "create AppleServiceThread");
		mAppleService = appleservice;
		miDevice = btservice;
		mdatabuffer = new byte[max_que][max_datasize];
		mindex = -1;
		mqueindex = -1;
	}
	
	/**
	 * Each frame must fit in 150 bytes. Only buffer.length bytes are copied, so the rest of the
	 * slot keeps bytes from earlier frames.
	 */
	public synchronized void read( byte[] buffer )
	{
		if( mqueindex == -1 || mqueindex + 1 == max_que )
		{
			System.arraycopy(buffer, 0, mdatabuffer[0], 0, buffer.length);
			mqueindex = 0;
		}
		else
		{
			System.arraycopy(buffer, 0, mdatabuffer[mqueindex + 1], 0, buffer.length);
			mqueindex ++;
		}
	}

	public void run()
	{
		while ( mbCancel == false)
		{
			try
			{
				if( mindex != mqueindex )
				{
					mindex ++;
					if( mindex == max_que )
						mindex = 0;

					byte[] frame;
					synchronized (this)
					{
						frame = mdatabuffer[mindex].clone();
					}
                    byte[] SendBuf = mAppleService.ReadDataFromiDevice(frame);
					// A frame the service rejects (bad checksum, failed ACK) is skipped.
					if (SendBuf == null)
						continue;

					// A reply starting with 0x01 triggers authentication: after 300 ms the status
					// is polled up to ten times, and on a result of 1 the signature reply is cut
					// to its byte 2, read unsigned, plus 4, modulo 256; for example, 0x10 gives
					// 20.
					if (SendBuf[0] == 0x01)
					{
						Thread.sleep(300);
						int AuthenticationResult;
						int count = 10;
						AuthenticationResult = 0;
						while (AuthenticationResult == 0 && count-- > 0)
						{
							AuthenticationResult = mAppleService.CheckAuthenticationStatus();
						}
						if (AuthenticationResult == 1)
						{
							SendBuf = mAppleService.SendSignatureDatatoiPod();
							int datalen = ((SendBuf[2]+4+0x100) & 0x0ff);
							byte[] data = new byte[datalen];
							System.arraycopy(SendBuf, 0, data,0, datalen);
							miDevice.writeMFI(data);
						}
					}
					else if (SendBuf[0] == (byte)0xff && SendBuf[1] == 0x55)
					{
						miDevice.writeMFI(SendBuf);
					}

					if (SendBuf[0] == (byte)0xff && SendBuf[1] == (byte)0xfe && SendBuf[2] == (byte)0xfd && SendBuf[3] == (byte)0xfc)
					{
						miDevice.MFIEnable();
						break;
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "failed to process frame", ex);
				if (ex instanceof InterruptedException)
					break;
			}
			Thread.yield();
		}
	}
}
