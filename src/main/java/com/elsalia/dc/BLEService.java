/*
 * Connects as a GATT client to one BLE device by address and, when notification is on, subscribes
 * to each characteristic that notifies by writing its Client Characteristic Configuration
 * descriptor. A bound component calls initialize and then connect. The GATT callback turns
 * connection changes, service discovery and notified values into broadcasts. Descriptor writes go
 * through mDescriptorQueue one at a time: the head is the write in progress, and onDescriptorWrite
 * removes it and starts the next.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client that BLEControl binds. Connection changes and notified values go out as the
 * broadcasts BLEControl's receiver handles.
 */
public class BLEService extends Service {
	/**
	 * Actions of the broadcasts that broadcastUpdate sends; EXTRA_DATA carries a notified
	 * characteristic's value as a byte array.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/** The standard Client Characteristic Configuration descriptor. */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * The wanted notification setting; setNotification applies it now, and onServicesDiscovered
	 * applies it to services found later.
	 */
	private boolean mbNotification = false;
	/**
	 * Descriptors still to be written, the head being the one in flight. It is guarded by its own
	 * lock because the caller's thread and the GATT callbacks both use it.
	 */
	private final LinkedList<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<BluetoothGattDescriptor>();
	private Activity mAct;
	private TextView mtxtDebug;

	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Queued writes belong to the connection being closed, so they are dropped with it.
		synchronized (mDescriptorQueue) {
			mDescriptorQueue.clear();
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * Shows the last broadcast action in txtDebug.
	 */
	public void setDebug(Activity act, TextView txtDebug) {
		mAct = act;
		mtxtDebug = txtDebug;
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String strAddress) {
		if (mBluetoothAdapter == null || strAddress == null) {
			return false;
		}
		synchronized (mDescriptorQueue) {
			mDescriptorQueue.clear();
		}
		// Only one connection is kept: the old one is closed, and its queued descriptors are
		// dropped above, before the new one replaces it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(strAddress).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Turns notification on or off for every characteristic that notifies. Services found later
	 * get the same setting.
	 */
	public void setNotification(boolean bEnable) {
		mbNotification = bEnable;
		if (mBluetoothGatt != null) {
			enableNotification(mBluetoothGatt);
		}
	}

	/**
	 * The caller holds the mDescriptorQueue lock. A descriptor whose write cannot be started is
	 * dropped and the next is tried, so the loop ends with a write started or the queue empty.
	 */
	private void writeNextDescriptor(BluetoothGatt gatt) {
		while (!mDescriptorQueue.isEmpty() && !gatt.writeDescriptor(mDescriptorQueue.peek())) {
			mDescriptorQueue.poll();
		}
	}

	private void enableNotification(BluetoothGatt gatt) {
		synchronized (mDescriptorQueue) {
		// This is read before adding. A non-empty queue means a write is in flight and
		// onDescriptorWrite will reach the new entries. For example, two notifying characteristics
		// give [d1, d2]: d1 is written now and d2 after d1's callback.
		boolean bIdle = mDescriptorQueue.isEmpty();
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
					continue;
				}
				// This sets local delivery of the characteristic's changes; the descriptor write
				// below tells the device itself.
				gatt.setCharacteristicNotification(characteristic, mbNotification);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
				if (descriptor != null) {
					descriptor.setValue(mbNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					mDescriptorQueue.add(descriptor);
				}
			}
		}
		if (bIdle) {
			writeNextDescriptor(gatt);
		}
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
				synchronized (mDescriptorQueue) {
					mDescriptorQueue.clear();
				}
				gatt.close();
				// connect may already have replaced mBluetoothGatt with a newer connection, and
				// the old connection's callback must not clear it.
				if (mBluetoothGatt == gatt) {
					mBluetoothGatt = null;
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (mDescriptorQueue) {
				// Removes the descriptor just written, whatever its status, then starts the next
				// one.
				mDescriptorQueue.poll();
				writeNextDescriptor(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mbNotification) {
					enableNotification(gatt);
				}
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};

	private void broadcastUpdate(final String strAction, byte[] byData) {
		Intent intent = new Intent(strAction);
		if (byData != null) {
			intent.putExtra(EXTRA_DATA, byData);
		}
		sendBroadcast(intent);
		// setText runs on the UI thread because the GATT callbacks call this from another thread.
		// setDebug must have set mAct together with txtDebug.
		if (mtxtDebug != null) {
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mtxtDebug.setText(strAction);
				}
			});
		}
	}
}
