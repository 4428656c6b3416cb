/*
 * Listens for one incoming Bluetooth RFCOMM connection on a service UUID chosen by channel number
 * 0–3. It hands the accepted socket to AndroidDevice.AndroidConnected and then stops. init must
 * run before start so that the server socket exists; run returns at once if it is null. The four
 * UUIDs are static and shared by every instance. cancel closes the server socket, which makes the
 * blocking accept throw and ends run.
 */
package com.elsalia.dc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AndroidAcceptThread extends Thread {
	// Debugging
    private static final String TAG = "AndroidThread";
    /**
     * Gates the debug-level log calls.
     */
    private static final boolean D = true;
    
    private BluetoothServerSocket mmServerSocket;
    private BluetoothAdapter mAdapter;
    private AndroidDevice mDevice;
    /**
     * Selects the UUID in init and is passed on to AndroidConnected so the device knows which
     * channel connected.
     */
    public int mChannel;
    private int mState;
    
    private static final int STATE_NONE = 0; // we're doing nothing
    private static final int STATE_LISTEN = 1; // now listening for incoming connections
    private static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    private static final int STATE_CONNECTED = 3; // now connected to a remote device
    // Unique UUID for this application    
    private static UUID BT_ANDROID1 = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");    
    /**
     * Channels 1–3 use these UUIDs when the extended protocol is on. Channel 0 then uses the
     * standard serial-port UUID.
     */
    private static UUID BT_ANDROID2 = UUID.fromString("00000000-FFFF-0001-EEEE-1234567890AB");
    private static UUID BT_ANDROID3 = UUID.fromString("00000000-FFFF-0002-EEEE-1234567890AB");
    private static UUID BT_ANDROID4 = UUID.fromString("00000000-FFFF-0003-EEEE-1234567890AB");
    
	public AndroidAcceptThread(AndroidDevice device,BluetoothAdapter adapter, int nChannel) 
	{
        mDevice = device;        
        mAdapter = adapter;
        mChannel = nChannel;
        mState = STATE_NONE;
        // This rewrites the static UUIDs for every instance, so channel 0 moves to the ...0001
        // UUID. No code here restores the earlier values once they are rewritten.
        if (!DCCenter.sbSupportExtendProtocol) {
        	BT_ANDROID1 = UUID.fromString("00000000-FFFF-0001-EEEE-1234567890AB");
            BT_ANDROID2 = UUID.fromString("00000000-FFFF-0002-EEEE-1234567890AB");
            BT_ANDROID3 = UUID.fromString("00000000-FFFF-0003-EEEE-1234567890AB");
            BT_ANDROID4 = UUID.fromString("00000000-FFFF-0004-EEEE-1234567890AB");
        }
	}
	 @SuppressLint("DefaultLocale")
	public Boolean init()
     {           
            UUID uuidandroid = null;
            
            // A channel outside 0–3 leaves uuidandroid null.
            switch(mChannel)
            {
           	case 0:
            	uuidandroid = BT_ANDROID1;
            	break;
            case 1:
            	uuidandroid = BT_ANDROID2;
            	break;
            case 2:
            	uuidandroid = BT_ANDROID3;
            	break;
            case 3:
            	uuidandroid = BT_ANDROID4;
            	break;
            default:
            	break;
            }
            
	        BluetoothServerSocket returnValue = null;
	        // Bluetooth off or listening failed: no socket; the listeners start anew when it turns on (ClientControl)
	        while ( returnValue == null && mAdapter.isEnabled())
	        {
		        try {
		        	// A thrown IOException ends the retries and leaves mmServerSocket null, so run
		        	// then returns at once.
		        	returnValue = mAdapter.listenUsingRfcommWithServiceRecord("android", uuidandroid);
		        } catch (IOException e) {
		        	e.printStackTrace();
		        	break;
		        }
	        }	       
			mmServerSocket = returnValue;
            // The result is true in every case; a failed listen shows only as a null
            // mmServerSocket.
            return true;
     }

	@Override
    public void run() 
	{
		if (D) Log.d(TAG, "BEGIN mAcceptThread" + this);
        setName("AcceptThread");
        BluetoothSocket socket = null;

        // Listen to the server socket if we're not connected
        while (mState != STATE_CONNECTED) {
            try {            	
                // This is a blocking call and will only return on a
                // successful connection or an exception
            	 mState = STATE_LISTEN;
            	 if (mmServerSocket != null)
            	 {
            		 socket = mmServerSocket.accept();
            	 } else {
            		 return;
            	 }
            	 
                 if (socket != null){             		 
                 } else{                 	
                	 // A null socket goes back to accept without touching the device.
                	 continue;
                 }
            } catch (IOException e) {
                // This is also the path taken after cancel closes the server socket.
                Log.e(TAG, "accept() failed", e);
                break;
            }

            // If a connection was accepted
            if (socket != null) {
                // Locks mDevice so that the state check and the handoff cannot interleave with
                // other code holding the same device.
                synchronized (mDevice) {
                    switch (mState) {
                    case STATE_LISTEN:
                    case STATE_CONNECTING:
                        // Situation normal. Start the connected thread.
                    	mState = STATE_CONNECTED;
                        mDevice.AndroidConnected(socket, socket.getRemoteDevice(),mChannel);
                        break;
                    case STATE_NONE:
                    case STATE_CONNECTED:
                        // Either not ready or already connected. Terminate new socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Could not close unwanted socket", e);
                        }
                        break;
                    }
                }
            }
        }        
        Log.i(TAG, "END mAcceptThread");
    }

	/**
	 * Call cancel from another thread to unblock accept. It does nothing when init produced no
	 * socket.
	 */
	public void cancel() 
	{
		if (D) Log.d(TAG, "cancel " + this);
		if (mmServerSocket == null) return;
		try {
               mmServerSocket.close();
        } catch (IOException e) {
             Log.e(TAG, "close() of server failed", e);
        }
	}
	public boolean isConnected()
	{
		// Becomes true after a handoff; nothing in this class sets it back.
		return mState == STATE_CONNECTED;
	}
}
