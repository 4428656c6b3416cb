/*
 * Tracks when the screen turns off and on and reacts to each transition. On screen off it stores
 * the time and, if there is no active network or the active one is disconnected, asks Wi-Fi to
 * enable network id 0. On screen on it stores the time and compares how long the screen was off
 * with the passcode timeout. If the screen was off long enough, it clears the user-mode pass and
 * sends the user to the home activity.
 */
package com.elsalia.ncspdc.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

public class ScreenOnOffReceiver extends BroadcastReceiver{

	
	/**
	 * Static, so the off time stored by one broadcast is still there when the later on broadcast
	 * arrives, whichever receiver instance handles it.
	 */
	private static long screenOnTime;
	private static long screenOffTime;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){			
			screenOffTime = System.currentTimeMillis();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			
			// A reconnect is attempted both when no active network exists and when the active one
			// reports DISCONNECTED.
			if (ni != null) {				
				NetworkInfo.State state = ni.getState();
				if (state.equals(NetworkInfo.State.DISCONNECTED)) {
				    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			        // enableNetwork with attemptConnect true enables the configured network with
			        // id 0 and disables all other configured networks.
			        wm.enableNetwork(0, true);
				}
			} else {
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				wm.enableNetwork(0, true);
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){			
			screenOnTime = System.currentTimeMillis();
			PasscodeKeeper pk = new PasscodeKeeper();
			int passcodeTime = pk.getPasscodeTime(context);
            // A passcode time of 0 turns off the whole lock check.
            if(passcodeTime != 0){
            	ScreenKeeper sk = new ScreenKeeper();
            	if(sk.isTimerStop()){
            		// The check runs only when the timer was stopped, and the flag is cleared
            		// first, so the check cannot run again until something stops the timer once
            		// more.
            		sk.setTimerStop(false);
            		long difference = 0;
                	
                	// Engineer mode or a BCM firmware update in progress skips the lock-out.
                	if(passcodeTime != 0 && !PasscodeKeeper.isEngineerModePassed() && !PasscodeKeeper.isUpdateBCMFirmWare()){
                		// The threshold is shortened by one minute: a passcode time of 300000 ms
                		// becomes 240000, so four minutes off already forces re-entry.
                		passcodeTime = passcodeTime - 1000*60;
                	
            			// If no screen-off was recorded, screenOffTime is 0 and the difference is
            			// the full current epoch time, which always exceeds the threshold.
            			difference = screenOnTime - screenOffTime;
            			if(difference >= passcodeTime){ 
            				pk.setUserModePassed(false);
            				WorkflowAgent.redirectToActivity(context, "ID_DC_HOME");
            		 	}
            		}
            	}
            }
		}
	}
}
