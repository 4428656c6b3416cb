package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

/**
 * The phone apps over Bluetooth: the iPhone link (client id DCCenter.DC_CLIENT_IOS) and one
 * Android channel per client id from DCCenter.DC_CLIENT_ANDROID_START. Writes to a client that
 * is not there are dropped.
 */
public class BTClientManager {
	public static final int ANDROID_CHANNELS = 3;

	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private iOSDevice mIOS;
	private AndroidDevice[] mAndroid = new AndroidDevice[ANDROID_CHANNELS];
	private volatile BTListener mListener;

	/**
	 * Starts listening for the phones; runs on the main thread, as iOSDevice makes a Handler.
	 * The accept threads try once to listen, so nothing starts while Bluetooth is off:
	 * ClientControl calls this again when it turns on, and the listeners start anew.
	 */
	public void start(Activity act) {
		if (mAdapter == null || !mAdapter.isEnabled()) {
			return;
		}
		if (mIOS == null) {
			mIOS = new iOSDevice();
			mIOS.init(act, mAdapter, this);
			for (int i = 0; i < ANDROID_CHANNELS; i++) {
				mAndroid[i] = new AndroidDevice();
				mAndroid[i].init(act, this, mAdapter, i);
				mAndroid[i].start();
			}
		} else {
			mIOS.reAccept();
			for (AndroidDevice android : mAndroid) {
				android.reStartAccept();
			}
		}
	}

	public iOSDevice getiOSDevice() {
		return mIOS;
	}

	/**
	 * index is the client id less DCCenter.DC_CLIENT_ANDROID_START; null before start or out of
	 * range.
	 */
	public AndroidDevice getAndroidDevice(int index) {
		if (index < 0 || index >= ANDROID_CHANNELS) {
			return null;
		}
		return mAndroid[index];
	}

	/**
	 * byData is a ReceiveData frame (getByte()); the device adds its own framing.
	 */
	public void writeToClient(int nClientID, byte[] byData) {
		if (nClientID == DCCenter.DC_CLIENT_IOS) {
			if (mIOS != null) {
				mIOS.write(byData);
			}
			return;
		}
		AndroidDevice android = getAndroidDevice(nClientID - DCCenter.DC_CLIENT_ANDROID_START);
		if (android != null) {
			android.write(byData);
		}
	}

	/**
	 * Sends byData as it is on the iPhone link; an Android channel has only the framed write.
	 */
	public void writeToClientDirect(int nClientID, byte[] byData) {
		if (nClientID == DCCenter.DC_CLIENT_IOS) {
			if (mIOS != null) {
				mIOS.writeDirect(byData);
			}
			return;
		}
		AndroidDevice android = getAndroidDevice(nClientID - DCCenter.DC_CLIENT_ANDROID_START);
		if (android != null) {
			android.write(byData);
		}
	}

	/**
	 * Drops the client; an Android channel then listens again.
	 */
	public void disconnectClient(int nClientID) {
		if (nClientID == DCCenter.DC_CLIENT_IOS) {
			if (mIOS != null) {
				mIOS.disconnectDevice();
			}
			return;
		}
		AndroidDevice android = getAndroidDevice(nClientID - DCCenter.DC_CLIENT_ANDROID_START);
		if (android != null) {
			android.reStartAccept();
		}
	}

	public void stop() {
		if (mIOS != null) {
			mIOS.stopRetry();
			mIOS.stop();
		}
		for (AndroidDevice android : mAndroid) {
			if (android != null) {
				android.stop();
			}
		}
	}

	public BTListener getBTListener() {
		return mListener;
	}

	/**
	 * null removes the listener.
	 */
	public void setBTListener(BTListener listener) {
		mListener = listener;
	}
}
