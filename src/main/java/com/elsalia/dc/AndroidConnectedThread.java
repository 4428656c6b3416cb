/*
 * Runs one accepted Bluetooth connection on three threads: this reader loop, a HandlerThread that
 * takes one received chunk every 300 ms, and a writer thread that drains queued outgoing buffers.
 * A received chunk is either an extended car-protocol frame, unpacked through ExtendCarProtocol,
 * or raw bytes split on the footer AA 55 FE. Either way each command goes to DCCenter.writeClient
 * with client id mIndex+10. On channel 0 with the extended protocol enabled, the peer must first
 * send a verifying command, or runDisconnect drops it after one second. A read failure or end of
 * stream closes the streams, stops both helpers and calls connectionLost.
 */
package com.elsalia.dc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

public class AndroidConnectedThread extends Thread{
	private static final String TAG = "AndroidConnectedThread";
	 private final BluetoothSocket mmSocket;
	 private final InputStream mmInStream;
	 private final OutputStream mmOutStream;
	 private CommandHandler commandHandler;
	 private AndroidDevice mDevice;
	 /**
	  * The channel index. Channel 0 needs verification, and mIndex+10 is the client id given to
	  * DCCenter.
	  */
	 private int mIndex = 0;
	 private Thread mWriteThread;	 
	 /**
	  * Created in run, so write calls made before run starts are dropped. Access is guarded by the
	  * list's own monitor.
	  */
	 private ArrayList<byte[]> maryWrite;
	 private BTListener mListener;
	 private boolean mbStop =false;
	 private Thread mHugeWriteThread;
	 /**
	  * Once set, by verification or by any extended frame, outgoing data is framed by
	  * sendWriteDataNew. It is never cleared.
	  */
	 private boolean mbNewProtocol = false;	 
	 private boolean mbVerify = false;
	 /**
	  * Sends a "disconnected" state frame and drops the device. It is posted on the device's
	  * handler and cancelled by a successful verification.
	  */
	 private Runnable runDisconnect = new Runnable()
	    {
	        @Override
	        public void run() {
	        	
	        	sendConnectionState(false);
				mDevice.connectionLost();
	        }
	    };
	    
	 public AndroidConnectedThread(BTListener listener, AndroidDevice device, BluetoothSocket socket,int nIndex)
	 {
		Log.d(TAG, "create ConnectedThread");
	    // With the extended protocol off, no verification step is needed, so writes are allowed
	    // from the start.
	    if (!DCCenter.sbSupportExtendProtocol) {
	    	mbVerify = true;
	    }
	    mListener = listener;
		mDevice = device;
	    mmSocket = socket;
	    InputStream tmpIn = null;
	    OutputStream tmpOut = null;
	    mIndex = nIndex;
	    
	    HandlerThread handlerThread = new HandlerThread("commandHandler");
	    handlerThread.start(); // creates a new thread
	    commandHandler = new CommandHandler(handlerThread.getLooper());

	    
	    // Get the BluetoothSocket input and output streams
	    try {
	            tmpIn = socket.getInputStream();
	            tmpOut = socket.getOutputStream();
	    } catch (IOException e) {
	            Log.e(TAG, "temp sockets not created", e);
	    }

	    mmInStream = tmpIn;
	    mmOutStream = tmpOut;   
	    // Polls the queue every 100 ms until mbStop is set. It is started in run only after
	    // maryWrite exists.
	    mWriteThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!mbStop)
				{
					if (maryWrite.isEmpty())
					{
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}		
					if ( mbNewProtocol)
					{
						sendWriteDataNew();
					} else 
					{
						sendWriteData();	
					}
					
				}
			}
	    	
	    });			
	 }
	
	 /**
	  * Returns an empty string when there is no socket or the remote name is null.
	  */
	 public String getDeviceName() {		 
		 if (mmSocket == null)
			 return "";
		 BluetoothDevice device = mmSocket.getRemoteDevice();		
		 String strName = device.getName();
		 if (strName == null)
			 strName = "";
		 return strName;
	 }
	 
	 public boolean isNewProtocol()
	 {
		 return mbNewProtocol;
	 }
	 
	 public String getDeviceAddress() {		 
		 if (mmSocket == null)
			 return "";
		 BluetoothDevice device = mmSocket.getRemoteDevice();		
		 String strAddress = device.getAddress();
		 if (strAddress == null)
			 strAddress = "";
		 return strAddress;
	 }
	 
	@Override	
    public void run() {   
			Log.i(TAG, "BEGIN mConnectedThread");
		    byte[] buffer =new byte[1024];	    
		    int nLength=0;
		    byte[] byData;	
		    SystemLog.addLog(false,getDeviceName(), "Connected");
		    maryWrite = new ArrayList<byte[]>();
		    mWriteThread.start();
		    // The first message starts CommandHandler's self-rescheduling 300 ms poll.
		    commandHandler.sendEmptyMessage(1);
		    
			while (true) {
				
				try {
					// Read the input if not verified then logout
					if (mIndex == 0 && !mbVerify) {
						Handler handler = mDevice.getHandler();
						handler.postDelayed(runDisconnect, 1000);
					}
					
					nLength = mmInStream.read(buffer);                                    
					// The end of the stream is a lost connection, as a failed read is.
					if (nLength < 0)
						throw new IOException("end of stream");
				    byData = new byte[nLength];
					System.arraycopy(buffer, 0, byData, 0, nLength);
					// Chunks are queued, not parsed here; the 300 ms sleep below keeps reads at
					// about the handler's pace of one chunk per tick.
					commandHandler.putCommand(byData);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} catch (IOException e) {
					try {
						if (mmInStream != null) {
							mmInStream.close();
						}
						
						if (mmOutStream != null) {
							mmOutStream.close();
						}
						
						mmSocket.close();
						
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					SystemLog.addLog(false,getDeviceName(), "Disconnected");
					Log.e(TAG, "disconnected", e);
					// Stops the writer loop, and quitting the looper ends the command handler
					// thread.
					mbStop = true;
					commandHandler.getLooper().quit();
					mDevice.connectionLost();					
					break;
				}
			}
    }
	private class CommandHandler extends Handler {
		
		/**
		 * Footer that ends each raw (non-extended) command.
		 */
		private final byte[] EOF = {(byte)0xaa, 0x55, (byte) 0xfe};

		private DCCenter dc = DCCenter.getInstance();
		private Queue<byte[]> commandQueue = new ArrayDeque<>();
		
		public CommandHandler(Looper looper) {
			super(looper);			
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			byte[] command = null;
			
			// Synchronized because putCommand runs on the reader thread.
			synchronized (commandQueue) {
				if (commandQueue.size() > 0) {
					command = commandQueue.remove();
				}
			}
		
			handlerFunction(command);
			// Reschedules even when the queue was empty, so polling continues until the looper
			// quits.
			sendEmptyMessageDelayed(1, 300);
			
		}
		
		public void putCommand(byte[] command) {
			synchronized (commandQueue) {
				commandQueue.add(command);
			}
		}
		
		private void handlerFunction(byte[] command) {
			if (command != null ) {  
				int beginPoint = 0;
				// The first chunk on an unverified channel 0 must pass verifyCommand. mbVerify is
				// set before sendConnectionState because writeData drops everything until then.
				if (mIndex == 0 && !mbVerify) {
					if (ExtendCarProtocol.verifyCommand(command)) {
						Handler handler = mDevice.getHandler();
						handler.removeCallbacks(runDisconnect);
						mbVerify = true; 
						mbNewProtocol = true; 
						sendConnectionState(true);
						return;
					} else {
						sendConnectionState(false);
						mDevice.connectionLost();
						return;
					}		    	
				}
				
				boolean bNewProtocol = ExtendCarProtocol.isProtocol(command);
				
				if  ( bNewProtocol) {
					mbNewProtocol = true;
					ExtendProtocolWriteToDC(command);
				} else if (command != null) {		
					if (mListener != null) {
						mListener.read(command);
					}					
					
					// A chunk with no footer anywhere gets one appended, so [01 02] is sent as one
					// command [01 02]. Bytes after the last footer are not forwarded: [01 AA 55 FE
					// 02] sends only [01].
					if (indexOf(command, 0 , EOF) == -1) {
						byte[] dataWithFooter = new byte[command.length + 3];
						
						System.arraycopy(command, 0, dataWithFooter, 0, command.length);
						
						dataWithFooter[command.length] = (byte) 0xaa;
						dataWithFooter[command.length + 1] = (byte) 0x55;
						dataWithFooter[command.length + 2] = (byte) 0xfe;
						
						command = dataWithFooter;
					}
					
					int index;
					while ((index = indexOf(command, beginPoint, EOF)) != -1) {
						byte[] tmp = Arrays.copyOfRange(command, beginPoint, index);
						dc.writeClient(tmp, mIndex + 10);
						
						beginPoint = index + EOF.length;
					}
				} 
			}
		
		}
		
		/**
		 * Plain left-to-right search; it returns -1 when the array is shorter than the pattern.
		 */
		private int indexOf(byte[] array, int searchPoint, byte[] pattern) {
			for (int i = searchPoint; i < array.length - pattern.length + 1; i++) {
				boolean find = true;
				
				for (int j = 0; j < pattern.length; j++) {
					if (array[i + j] != pattern[j]) {
						find = false;
						break;
					}
				}
				
				if (find) {
					return i;
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Frame layout: byte 2 is the command count and commands start at offset 3. Each command is 4
	 * header bytes, with a big-endian data length in its third and fourth bytes, followed by that
	 * many data bytes. Length bytes 00 05 give a 9-byte command. The count is a signed byte, so
	 * values above 127 run no iterations. A truncated command stops the whole frame.
	 */
	private void ExtendProtocolWriteToDC(byte[] byData) {
		if (byData == null || byData.length < 3) {
			return;
		}
		int nCount = byData[2];
		int nIndex = 3;			
					
				
		for(int i = 0; i < nCount; i++) {
			byte[] byCommand;
			int nDataLen = 0;
			int nCommandLen = 0;

			// both length bytes (nIndex+2, nIndex+3) must be present
			if( byData.length < (nIndex + 2 + 2) ) {
				return ;
			}

			nDataLen = ((byData[nIndex+2]&0x0ff)<<8) + (byData[nIndex+3]&0x0ff);

			nCommandLen = 4 + nDataLen;		

			byCommand = new byte[nCommandLen];		

			if( (nIndex + nCommandLen) > byData.length ) {
				return ;
			}
															
			System.arraycopy(byData, nIndex, byCommand, 0, nCommandLen);
			
			ExtendCarProtocol.showDebugMessage(byData, true);
			
			
			// A null result skips forwarding for this command, but the offset still advances past
			// it.
			byCommand = ExtendCarProtocol.sendData2(byCommand);
			
			if (byCommand == null) {				
				nIndex += nCommandLen;
			} else {
				if (mListener != null) {
					mListener.read(byCommand);
				}
				 DCCenter dc = DCCenter.getInstance();
			     dc.writeClient(byCommand,mIndex + 10);			     
			     nIndex += nCommandLen;
			}
			
		}
	}	
	public void write(byte[] buffer) 
	{
		// Drops the buffer when run has not yet created the queue.
		if ( maryWrite == null )
			return;
		synchronized (maryWrite)
		{
			maryWrite.add(buffer);
		}				     	
	}
	
	/**
	 * Legacy mode sends all queued buffers in a single write. The lock is held through the write
	 * and the 50 ms pause, so write() callers wait during that time.
	 */
	private void sendWriteData()
	{	
		int nSize = 0;
		synchronized (maryWrite)
		{
			for ( int i=0;i<maryWrite.size();i++)
			{
				nSize += maryWrite.get(i).length;
			}
			byte[] byBuffer = new byte[nSize];
			int nLen =0;				
			for ( int i=0;i<maryWrite.size();i++)
			{
				System.arraycopy(maryWrite.get(i), 0, byBuffer, nLen, maryWrite.get(i).length);
				nLen += maryWrite.get(i).length;
			}
			writeData(byBuffer);				
			maryWrite.clear();
			try {
				Thread.sleep(50);
		    } catch (Exception e) {
			      e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Builds one frame: AA FF, a count byte filled in later, then each command converted by
	 * receiveData. The buffer grows by at least doubling when a command would overflow it.
	 */
	private void sendWriteDataNew() {
		synchronized (maryWrite) {
			int nSize = 1024;
			byte[] byBuffer = new byte[nSize];
			int nLen =0;
			int nCount = maryWrite.size();
			byBuffer[0] = (byte) 0xAA;
			byBuffer[1] = (byte) 0xFF;
			nLen += 3; 
			
			byte[] byCommand;
			int nCommandCount = 0;
			
			for (int i = 0; i < nCount; i++)
			{							
				byCommand = ExtendCarProtocol.receiveData(maryWrite.get(i));
				
				if (byCommand != null) {
					if (nLen + byCommand.length > byBuffer.length) {
						byBuffer = Arrays.copyOf(byBuffer, Math.max(byBuffer.length * 2, nLen + byCommand.length));
					}
					System.arraycopy(byCommand, 0, byBuffer, nLen, byCommand.length);
					nLen += byCommand.length;
					
					nCommandCount++;
				}
			}
			
			if (nCommandCount > 0) {
				//nAction;
				byBuffer[2] = (byte) nCommandCount; 
				
				if (nLen != 3) {
					byte[] byData = new byte[nLen];
					System.arraycopy(byBuffer, 0, byData, 0, nLen);
					
					ExtendCarProtocol.showDebugMessage(byData, false);
					
					writeData(byData);
				}
			}
			// Entries for which receiveData returned null are discarded along with the rest.
			maryWrite.clear();		
		}
		
		try {
			// This sleep is outside the lock, so write() can queue data during the pause.
			Thread.sleep(150);
	    } catch (Exception e) {
		      e.printStackTrace();
	    }
	}	
	private void sendConnectionState(boolean bState)
	{
		// Fixed eight-byte frame AA FF 01 00 00 02 01, whose last byte is 0 for connected and 1
		// for disconnected.
		byte[] byData = new byte[8];
		byData[0] = (byte) 0xAA;
		byData[1] = (byte) 0xFF;
		byData[2] = 1; //nAction;
		byData[3] = 0; //nID
		byData[4] = 0;
		byData[5] = 2;
		byData[6] = 1;  //nType;
		if (bState) {
			byData[7] = 0; //nState
		} else {
			byData[7] = 1;
		}		
		writeData(byData);
	}
	public void writeData(byte[] buffer) 
	{
		// On channel 0 nothing is sent until verification. A null buffer is still reported to the
		// listener, and errors are only logged.
		if ( mIndex == 0 && !mbVerify)
			return;
		try {		
			if (buffer != null) {
				mmOutStream.write(buffer);
			} 
			if (mListener != null)
			{
				
				mListener.write(buffer);
			}
        } catch (IOException e) {
              Log.e(TAG, "Exception during write", e);
        } catch (Exception e) {
             e.printStackTrace();
        }
	}


	 public void cancel() 
	 {
		 try {
	             // Closing the socket makes the blocked read in run throw, which runs its cleanup
	             // and connectionLost.
	             mmSocket.close();
	    } catch (IOException e) {
	             Log.e(TAG, "close() of connect socket failed", e);
	    }
	 }	 

}
