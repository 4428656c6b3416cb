/*
 * Wraps the device's default Bluetooth adapter for discovery, scan mode, pairing and unpairing,
 * and passes client connection tasks to the client control held by DCCenter. The adapter and the
 * busy flag are static, so every instance shares them, and the first instance constructed turns
 * Bluetooth on if it is off. Scan mode, pairing and unpairing use reflection. Failures there are
 * logged when debug is set and otherwise ignored.
 */
package com.elsalia.ncspdc.agent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.elsalia.dc.BTListener;
import com.elsalia.dc.ClientInfo;
import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.BluetoothDeviceExtraInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothAgent extends CommandManager {

	private static final String TAG = "BluetoothAgent";
	/**
	 * Fetched only once, by the first instance constructed, and shared by all instances after
	 * that. It stays null on a device without Bluetooth, and each adapter method then returns a
	 * fallback value instead of calling it.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * A process-wide flag that is only read and written through isBusy and setBusy. Nothing in
	 * this class sets it on its own.
	 */
	private static boolean isBusy;
	private boolean debug = true;
	private DCCenter dcCenter;
	
	public BluetoothAgent() {
		// Enabling is only tried during the first construction, so later instances do not turn
		// Bluetooth back on if it was switched off since.
		if(mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter != null) {
				if(!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				} 
			}
		}
		dcCenter = DCCenter.getInstance();
	}
	
	/**
	 * Wraps each bonded device and sorts the list by address in ascending string order, so
	 * "00:11…" comes before "AA:BB…". With no adapter the result is an empty list.
	 */
	public List<BluetoothDeviceExtraInfo> getSortedBondedDevices() {
		Set<BluetoothDevice> deviceSet = getBondedDevices();
		ArrayList<BluetoothDeviceExtraInfo> deviceList = new ArrayList<BluetoothDeviceExtraInfo>();
		for(BluetoothDevice device : deviceSet) {
			deviceList.add(new BluetoothDeviceExtraInfo(device));
		}
		if(deviceList.size() > 0) {
			Collections.sort(deviceList, new Comparator<BluetoothDeviceExtraInfo>() {
				@Override
				public int compare(BluetoothDeviceExtraInfo o1,
						BluetoothDeviceExtraInfo o2) {
					// Reduces String.compareTo to -1, 0 or 1, and two equal addresses give 0.
					int result = 0;
					if(o1.getBluetoothDevice().getAddress()
							.compareTo(o2.getBluetoothDevice().getAddress()) > 0) {
						result = 1;
					} else if (o1.getBluetoothDevice().getAddress()
							.equals(o2.getBluetoothDevice().getAddress())){
						result = 0;
					} else {
						result = -1;
					}
					return result;
				}
			});
		}
		return deviceList;
	}
	/**
	 * 搜尋設備
	 * @return 是否搜尋成功
	 */
	public boolean discoveryDevices() {
		if(mBluetoothAdapter != null) {
			return mBluetoothAdapter.startDiscovery();
		} else {
			return false;
		}
	}
	
	/**
	 * 確認是否搜尋中
	 * @return true：搜尋中 false：未搜尋
	 */
	public boolean isDiscovering() {
		if(mBluetoothAdapter != null) {
			return mBluetoothAdapter.isDiscovering();
		} else {
			return false;
		}
	}
	
	/**
	 * 取消搜尋設備
	 */
	public void cancelDiscovery() {
		if(mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	/**
	 * 設定藍牙訊號模式
	 */
	public boolean setBluetoothScanMode(int scanMode) {
		if(mBluetoothAdapter != null) {
			try {
				// setScanMode is looked up by reflection. A missing method or a failed invocation
				// is caught below, and the method then returns false.
				Method method = mBluetoothAdapter.getClass().getMethod("setScanMode", int.class);
				Object result = method.invoke(mBluetoothAdapter, scanMode);
				// A boolean before API 33; from API 33 a status code, 0 for success.
				return Boolean.TRUE.equals(result) || Integer.valueOf(0).equals(result);
			} catch (Exception e) {
				if(debug) {
					Log.e(TAG, "BluetoothAgent-setBluetoothScanMode", e);
				}
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 配對設備
	 */
	public void pairDevice(BluetoothDevice device) {
		// createBond runs on a new thread, so this method returns right away. Whether pairing
		// succeeds is never reported back, and an error is only logged.
		final BluetoothDevice mBluetoothDevice = device;
		Thread th = new Thread(new Runnable(){
			public void run(){
				try {
					Method m = mBluetoothDevice.getClass().getMethod("createBond",(Class[]) null);
					m.invoke(mBluetoothDevice, (Object[]) null);
					
				} catch (Exception e) {
					if(debug) {
						Log.e(TAG, "BluetoothAgent-pairDevice", e);
					}
				}
			}
		});
		th.start();
	}
	
	/**
	 * 取消配對設備
	 */
	public void unpairDevice(BluetoothDevice device) {
		try {
		  // Unlike pairing, removeBond runs on the caller's thread.
		  Method m = device.getClass().getMethod("removeBond", (Class[]) null);
		  m.invoke(device, (Object[]) null);
		  
		 } catch (Exception e) {
			 if(debug) {
				 Log.e(TAG, "BluetoothAgent-unpairDevice", e);
			 }
		 }
	}
	
	/**
	 * 取消所有配對設備
	 */
	public void unpairAllDevice() {
		Set<BluetoothDevice> deviceSet = getBondedDevices();
		if(deviceSet != null && deviceSet.size() > 0) {
			for(BluetoothDevice device : deviceSet) {
				// unpairDevice catches its own exceptions, so a failure on one device does not
				// stop the loop from unpairing the rest.
				unpairDevice(device);
			}
		}
	}
	
	public String getLocalDeviceName() {
		if(mBluetoothAdapter != null) {
			return mBluetoothAdapter.getName();
		}
		// A placeholder name, used only when there is no adapter.
		return "-----";
	}
	
	public static boolean isBusy() {
		return isBusy;
	}
	
	public static void setBusy(boolean isPairing) {
		isBusy = isPairing;
	}
	
	private Set<BluetoothDevice> getBondedDevices() {
		if(mBluetoothAdapter != null) {
			return mBluetoothAdapter.getBondedDevices();
		} 
		// Returns an empty set instead of null, so callers can iterate the result without checking
		// for null.
		return new HashSet<BluetoothDevice>();
	}
	
	public void diconnectClient(int nClientId) {
		// Only this method checks for a missing client control. The methods below need
		// getClientControl() to be non-null.
		if(dcCenter.getClientControl() != null) {
			dcCenter.getClientControl().getmBT().disconnectClient(nClientId);
		}
	}
	
	public ArrayList<ClientInfo> getClientInfo() {
		return dcCenter.getClientControl().getClientInfo();
	}
	
	public void setBTListener(BTListener listener) {
		dcCenter.getClientControl().getmBT().setBTListener(listener);
	}
	
	public void removeBTListener() {
		// Passing null detaches the listener that was set before.
		dcCenter.getClientControl().getmBT().setBTListener(null);
	}
}
