/*
 * Handles Bluetooth LE scanning and connection for one activity through a single shared instance.
 * init fetches the adapter and must come first, and scan results reach the listener on the UI
 * thread. connectDevice binds BLEService, which connects to the stored address once bound. On its
 * first call it also registers a receiver, whose connection, discovery and data broadcasts reach
 * the listener on a private handler thread rather than the UI thread.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

public class BLEControl 
{
	private final static String TAG="BLEControl";
	
	private static BLEControl sThis; 
	private BLEListener mListener;
	private BLEService mBluetoothLeService;
	/**
	 * Kept so onServiceConnected can connect to it once binding completes.
	 */
	private String mDeviceMac;
	private boolean mScanning;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter;
	private Activity mAct;
	private HandlerThread handlerThread;
	
	private static final long SCAN_PERIOD = 60000;
	/**
	 * Static, so the handler thread and receiver are set up once per process, not on every
	 * connectDevice call.
	 */
	private static boolean sbFirst=true;
	private static final int REQUEST_ENABLE_BT = 1;
	public static BLEControl getInstance()
	{
		if(sThis == null)
		{
			sThis = new BLEControl();
		}
		return sThis;
	}
	
	private BLEControl()
	{	
	}
	
	public void setListener( BLEListener listner )
	{
		mListener = listner;
	}
	
	public void setDebug( TextView txtDebug )
	{
		if( mBluetoothLeService != null )
		{
			mBluetoothLeService.setDebug( mAct , txtDebug);
		}
	}
	
	public BLEService getService()
	{
		return mBluetoothLeService;
	}
	
	public boolean IsSupportBLE()
	{
		if( mAct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when the device lacks the LE feature or has no adapter. mAct must be set here
	 * before any other method runs, because IsSupportBLE and the callbacks use it.
	 */
	@SuppressWarnings("deprecation")
	public boolean init( Activity act )
	{
		mAct = act;
		
		final BluetoothManager bluetoothManager =
		        (BluetoothManager) mAct.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if( IsSupportBLE() == false )
			return false;
		if (mBluetoothAdapter == null)
		{
            return false;
        }
		mScanning=false;

    	return true;
	}

	@SuppressWarnings("deprecation")
	public void scanLeDevice(final boolean enable) 
	{
	    if (enable) 
	    {
	        mScanning = true;
	        mBluetoothAdapter.startLeScan(mLeScanCallback);
	    } 
	    else 
	    {
	        mScanning = false;
	        mBluetoothAdapter.stopLeScan(mLeScanCallback);
	    }
	}
		
	// Device scan callback.
	@SuppressWarnings("deprecation")
 	private BluetoothAdapter.LeScanCallback mLeScanCallback =           
 			new BluetoothAdapter.LeScanCallback() 
	{
	    @Override
	    public void onLeScan(final BluetoothDevice device, final int rssi,
	    		final byte[] scanRecord) 
	    {
	    	// Moves the listener call onto the UI thread; mListener must be set before scanning,
	    	// as it is not checked for null here.
	    	mAct.runOnUiThread( new Runnable()
	    	{
	    	  	@Override
	    	  	public void run() 
	    	  	{
	    	  		mListener.AddDevice( device,rssi,scanRecord );
	    	  	}
	   	 	});
	  	}
	};
	
	/**
	 * Returns false only while the service is not bound.
	 */
	public boolean DisconnectDevice()
	{
		if( mBluetoothLeService == null )
			return false;
		
		mBluetoothLeService.disconnect();
		return true;
	}
	
	/**
	 * Binding may finish later. If the service is already bound, the connect happens here;
	 * otherwise onServiceConnected connects after initialize succeeds.
	 */
	public void connectDevice( String strMac)
	{
		mDeviceMac = strMac;

		Intent gattServiceIntent = new Intent( mAct , BLEService.class );
        mAct.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        if( mBluetoothLeService != null )
		{
	        final boolean result = mBluetoothLeService.connect(mDeviceMac);
	        Log.d(TAG, "Connect request result=" + result);
		}
         
         if( sbFirst == true)
         {
        	 handlerThread = new HandlerThread("ht");
        	 handlerThread.start();
        	 Looper looper = handlerThread.getLooper();
        	 Handler handler = new Handler(looper);
        	 // From Android 13 a receiver registered at run time must declare whether it is
        	 // exported. Passing the handler makes onReceive run on the private thread.
        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        	 {
        		 mAct.getApplicationContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),null, handler, Context.RECEIVER_NOT_EXPORTED);
        	 }
        	 else
        	 {
        		 mAct.getApplicationContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),null, handler);
        	 }
        	 sbFirst = false;
         }
	}
	
	/**
	 * Delivers data through the same listener callback as incoming device data, and does nothing
	 * when no listener is set.
	 */
	public void sendNotification ( byte[] byData )
	{
		if( mListener != null )
		{
			mListener.Notification(byData);
		}
	}
	
	// Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) 
        {
        	// If initialize fails, the service stays stored but no connect is made.
        	mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) 
            {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceMac);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) 
        {
        	// Cleared when the binding is lost, so DisconnectDevice and setDebug do nothing until
        	// the service is bound again.
        	mBluetoothLeService = null;
        }
    };    
    
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();
        	if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
            {
        		// Notifications are enabled before the listener hears of the connection, so
        		// mBluetoothLeService must be bound by then.
        		mBluetoothLeService.setNotification(true);
            	mListener.DeviceConnected();
            } 
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) 
            {            	
            	mListener.DeviceDisConnected();            	 
            } 
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
            {
            	mListener.ServiceDiscovered();
            } 
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
            {
            	byte[] btData = (byte[])intent.getExtras().get("com.example.bluetooth.le.EXTRA_DATA"); 
            	mListener.Notification(btData);
            }
        }
    };

    /**
     * Matches exactly the four actions that onReceive checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() 
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
