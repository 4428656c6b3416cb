/*
 * On any broadcast it receives, writes each dimmer's current level into the "lightDimmer" shared
 * preferences under the key dimmer_<id>. Ids whose entry is null are skipped.
 */
package com.elsalia.ncspdc.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.model.Light;

public class ShutdownReceiver extends BroadcastReceiver {
	private final String TAG = "ShutdownReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences("lightDimmer", 0);
		LightAgent agent = new LightAgent();
		for (int id : agent.getDimmerHashMap().keySet()) {
			Light light = agent.getDimmerHashMap().get(id);
			if(null != light){
				// Dimmer 3 is stored under the key "dimmer_3".
				agent.saveDimmerRecord(settings, "dimmer"+"_"+id, light.getLevel());
			}
		}
		Log.i(TAG, "ShutdownReceiver - onReceive(finish)");
	}

}
