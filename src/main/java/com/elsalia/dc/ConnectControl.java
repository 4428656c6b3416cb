package com.elsalia.dc;

import android.app.Activity;
import android.widget.TextView;

/**
 * Base connection for a protocol; subclasses override connect, disconnect, setAddress, isSupport
 * and write. The defaults here report unsupported and not connected.
 */
public class ConnectControl {
	public final static int DEVICE_CONNECTED = 1;
	public final static int DEVICE_DISCONNECTED = 2;
	public final static int DEVICE_CONNECTING = 3;

	/**
	 * Static, so the state is shared by every ConnectControl instance, not kept per connection.
	 */
	protected static int sConnectState = DEVICE_DISCONNECTED;
	protected DataProtocol mProtocol;
	protected EquipListener mListener;
	protected boolean mbDebug = false;

	private Activity mAct;
	protected TextView mtxtSended;
	protected TextView mtxtReceived;

	public boolean init(Activity act, DataProtocol protocol){
		mAct = act;
		mProtocol = protocol;
		return true;
	}

	public void debugMode(boolean bDebug, TextView txtSended, TextView txtReceived){
		mbDebug = bDebug;
		mtxtSended = txtSended;
		mtxtReceived = txtReceived;
	}
	
	public void updateSendDebugMessage(final String strMessge){
		// New text goes in front of the old, so the newest message shows first.
		// setText must run on the UI thread. The runnable puts the message in front of the text
		// shown when it runs, so calls made before then all keep their messages.
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mtxtSended.setText(strMessge + mtxtSended.getText().toString());
			}
		});
	}
	
	public void updateReceiveDebugMessage(final String strMessge){
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mtxtReceived.setText(strMessge + mtxtReceived.getText().toString());
			}
		});
	}

	public void setAddress(String strAddress) {

	}
	
	public boolean connect() {
		return false;
	}

	public void disconnect() {

	}
	
	public int getConnected(){
		return sConnectState;
	}
	
	public boolean isSupport(){
		return false;
	}

	public void write(byte[] byData){

	}

}
