/*
 * Base for a device protocol: init, write and read do nothing here (init returns false), while
 * debugMode and getConnectControl pass through to the mConnect field.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.widget.TextView;

import com.elsalia.common.SendData;

public class DataProtocol {
	protected ConnectControl mConnect;
	
	public boolean init(Activity act){
		
		return false;
	}
	
	public void debugMode(boolean bDebug, TextView txtSended, TextView txtReieveced){
		mConnect.debugMode(bDebug, txtSended, txtReieveced);
	}
	
	public ConnectControl getConnectControl(){
		return mConnect;
	}
	
	public void write(SendData send){
		
	}
	
	public void read(byte[] byData){
		
	}
}
