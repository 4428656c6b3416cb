package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens for incoming RFCOMM connections under the fixed service UUID and hands each accepted
 * socket to iOSDevice.
 */
public class iOSAcceptThread extends Thread
{

	// Unique UUID for this application
	private static final UUID IAP_ACCEPT = UUID
			.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFF");
	private BluetoothServerSocket mmServerSocket;

	private static final String TAG = "iOSAccept";
	private static final boolean D = true;

	// Constants that indicate the current connection state
	/**
	 * Constant: do nothing
	 */
	private static final int STATE_NONE = 0;
	/**
	 * Constant: listening for incoming connections
	 */
	private static final int STATE_LISTEN = 1;
	/**
	 * Constant: connecting to a device
	 */
	private static final int STATE_CONNECTING = 2;
	/**
	 * Constant: connected to a device
	 */
	private static final int STATE_CONNECTED = 3;

	private BluetoothAdapter mAdapter;
	private Activity mAct;
	private iOSDevice mDevice;
	private int mState;
	private BluetoothSocket mListenSocket;

	public iOSAcceptThread(Activity act, iOSDevice device, BluetoothAdapter adapter)
	{
		mAct = act;
		mDevice = device;
		mAdapter = adapter;
		mState = STATE_NONE;
	}

	/**
	 * Tries once to create the server socket while Bluetooth is on; must run before start() or
	 * run() exits at once.
	 */
	public Boolean init()
	{
		BluetoothServerSocket returnValue = null;

		// Bluetooth off or listening failed: no socket; the listeners start anew when it turns on
		// (ClientControl)
		while (returnValue == null && mAdapter.isEnabled())
		{
			try
			{
				returnValue = mAdapter
						.listenUsingRfcommWithServiceRecord("iOS", IAP_ACCEPT);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
		mmServerSocket = returnValue;
		return true;
	}

	public void run()
	{
		if (mmServerSocket == null)
			return;

		// Keep listening to listener while not connected
		if (D)
			Log.d(TAG, "BEGIN iOS mAcceptThread" + this);
		setName("AcceptThread");

		while (true)
		{
			try
			{
				mState = STATE_LISTEN;
				if (D)
					Log.d(TAG, "listener iOS");
				// accept() blocks; cancel() closing the server socket makes it throw, which closes
				// both sockets and ends the thread.
				mListenSocket = mmServerSocket.accept();
			}
			catch (IOException e)
			{
				Log.d(TAG, "accept() close");
				if (mListenSocket != null)
				{
					try
					{
						mListenSocket.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				try
				{
					mmServerSocket.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				return;
			}

			// A null socket ends the thread.
			if (mListenSocket == null)
				return;
			// If a connection was accepted
			switch (mState)
			{
			// mState was just set to STATE_LISTEN, so every accepted socket reaches iOSVerify.
			case STATE_LISTEN:
			case STATE_CONNECTING:
				mState = STATE_CONNECTED;
				iOSVerify(mListenSocket, mListenSocket.getRemoteDevice());
				break;
			case STATE_NONE:
			case STATE_CONNECTED:
				break;
			}
		}
	}

	private void iOSVerify(BluetoothSocket socket, BluetoothDevice device)
	{
		// When iOSDevice already has a connection, the newly accepted socket is closed and
		// dropped.
		if(mDevice.isConnectDevice()){
			try
			{
				Log.d(TAG, "cacnel connect");
				mListenSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		// Saves this address as the default and stops reconnect retries before handing over the
		// socket.
		mDevice.writeDefaultiOSDevice(device.getAddress());
		mDevice.stopRetry();
		mDevice.iOSConnected(socket, socket.getRemoteDevice());
	}

	public void cancel()
	{
		if (mmServerSocket == null) return;
		try
		{
			mmServerSocket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
