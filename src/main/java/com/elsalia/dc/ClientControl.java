package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.elsalia.common.ReceiveData;

import java.util.ArrayList;

/**
 * DCCenter's clients other than the tablet's own screens: the phone apps over Bluetooth and the
 * cloud. Client ids are DCCenter's; the screens (DC_CLIENT_UI) get their statuses from
 * RVCCommand's listener, so nothing is written to them here.
 */
public class ClientControl {
	private Activity mAct;
	private BTClientManager mBT;
	private CloudDevice mCloud;

	/** The iPhone and BTClientManager's Android channels. */
	private static final int[] BT_CLIENTS = {DCCenter.DC_CLIENT_IOS, DCCenter.DC_CLIENT_ANDROID_START,
			DCCenter.DC_CLIENT_ANDROID_START + 1, DCCenter.DC_CLIENT_ANDROID_START + 2};

	public boolean init(Activity act) {
		mAct = act;
		mBT = new BTClientManager();
		mCloud = new CloudDevice(act);
		return true;
	}

	/**
	 * Runs on the main thread. Logs in to the cloud when an account and password are stored.
	 */
	public void start() {
		mAct.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		mBT.start(mAct);
		if (!TextUtils.isEmpty(mCloud.getAccount()) && !TextUtils.isEmpty(mCloud.getPassword())) {
			mCloud.start();
		}
	}

	/**
	 * The Bluetooth listeners start only while Bluetooth is on, so they start when it turns on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				mBT.start(mAct);
			}
		}
	};

	/**
	 * Throws IllegalArgumentException when start has not registered the receiver, or it is
	 * already unregistered.
	 */
	public void unregiesterBroadCastReceiver() {
		mAct.unregisterReceiver(mReceiver);
	}

	public BTClientManager getmBT() {
		return mBT;
	}

	public CloudDevice getmCloud() {
		return mCloud;
	}

	/**
	 * To every phone and the cloud.
	 */
	public void write(ReceiveData receive) {
		writeWithOut(receive, DCCenter.DC_CLIENT_UI);
	}

	/**
	 * To one client.
	 */
	public void write(ReceiveData receive, int nClientID) {
		if (nClientID == DCCenter.DC_CLIENT_CLOUD) {
			mCloud.write(receive);
		} else if (nClientID != DCCenter.DC_CLIENT_UI) {
			mBT.writeToClient(nClientID, receive.getByte());
		}
	}

	/**
	 * To every phone and the cloud except nClientID, the client a command came from.
	 */
	public void writeWithOut(ReceiveData receive, int nClientID) {
		for (int nID : BT_CLIENTS) {
			if (nID != nClientID) {
				mBT.writeToClient(nID, receive.getByte());
			}
		}
		if (nClientID != DCCenter.DC_CLIENT_CLOUD) {
			mCloud.write(receive);
		}
	}

	public void writeOnlyBT(ReceiveData receive) {
		for (int nID : BT_CLIENTS) {
			mBT.writeToClient(nID, receive.getByte());
		}
	}

	/**
	 * DC operations 0x02 to 0x05, which a phone sends.
	 */
	public void setCloudAccount(String strAccount) {
		mCloud.setAccount(strAccount);
	}

	public void setCloudPassword(String strPassword) {
		mCloud.setPassword(strPassword);
	}

	public void cloudLogin() {
		mCloud.start();
	}

	public void cloudLogout() {
		mCloud.stop();
	}

	/**
	 * One entry per Bluetooth client id; the name is "" when nothing is connected there.
	 */
	public ArrayList<ClientInfo> getClientInfo() {
		ArrayList<ClientInfo> infos = new ArrayList<ClientInfo>();
		iOSDevice ios = mBT.getiOSDevice();
		infos.add(new ClientInfo(DCCenter.DC_CLIENT_IOS, ios != null ? ios.getDeviceName() : ""));
		for (int i = 0; i < BTClientManager.ANDROID_CHANNELS; i++) {
			AndroidDevice android = mBT.getAndroidDevice(i);
			infos.add(new ClientInfo(DCCenter.DC_CLIENT_ANDROID_START + i,
					android != null ? android.getDeviceName() : ""));
		}
		return infos;
	}
}
