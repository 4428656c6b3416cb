/*
 * Sets up RFCOMM links between devices that share one service UUID. A server thread accepts
 * incoming sockets and a client thread opens outgoing ones. Each connected socket gets a
 * SocketCommunicationThread, stored in a static map keyed by the remote address. That thread
 * passes each chunk of received bytes to the listener, and on outgoing links it also resends this
 * device's name every five seconds. The adapter, map, listener, lock and server thread are static
 * and shared by all instances. Every teardown path removes the map entry before it notifies
 * disconnection, so each connection's disconnect notice is sent once.
 */
package com.elsalia.ncspdc.agent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public class BluetoothConnectAgent {
//TODO 棄用
	private final String SERVICE_NAME = "com.elsalia.ncspdc";
    /**
     * The server socket and the client sockets both use this value. Peers only find each other
     * when they build the same UUID.
     */
    private UUID uuid;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Maps a remote MAC address to the thread serving it. A new put for the same address replaces
	 * the older entry without cancelling it.
	 */
	private static ConcurrentHashMap<String, SocketCommunicationThread> communicationThreadMap;
	/**
	 * Static, so setConnectListener on any instance replaces the listener for all of them.
	 */
	private static ConnectionStatusListener connectionStatusListener;
	/**
	 * Guards the lazy creation of the map and of the server thread.
	 */
	private static Lock lock;
	private static AcceptConnectionThread acceptConnectionThread;
	private final String TAG = "BluetoothConnectAgent";
	private boolean debug = true;
	
	/**
	 * The callbacks are invoked from background threads, not from the thread that registered the
	 * listener.
	 */
	public interface ConnectionStatusListener {
		public void connectedNotice(String deviceAddress);
		public void disconnectedNotice(String deviceAddress);
		public void connectionStatusMessage(String message);
	}
	
	public BluetoothConnectAgent() {
		if(mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter != null) {
				if(!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
			}
		}
		if(lock == null) {
			lock = new ReentrantLock();
		}
		try {
			lock.lock();
			if(communicationThreadMap == null) {
				communicationThreadMap = new ConcurrentHashMap<String, SocketCommunicationThread>();
			}
		} finally {
			lock.unlock();
		}
		uuid = new UUID(0x75BCD15, 0x75BCD15);
	}
	
	public void startListenConnectionRequest() {
		if(mBluetoothAdapter != null) {
			try {
				lock.lock();
				// At most one server thread exists at a time. stopListenConnectionRequest clears
				// the field, and a later call can then start a new one.
				if(acceptConnectionThread == null) {
					acceptConnectionThread = new AcceptConnectionThread();
					acceptConnectionThread.start();
				}
			} finally {
				lock.unlock();
			}
		}
	}
	
	public void stopListenConnectionRequest() {
		if(acceptConnectionThread != null) {
			// cancel disconnects every mapped device and closes the server socket, so the blocked
			// accept() throws and the run loop ends.
			acceptConnectionThread.cancel();
			acceptConnectionThread = null;
		}
	}
	
	public void connectToDevice(BluetoothDevice device) {
		if(debug) {
			Log.i(TAG, "connect to device : " + device.getAddress() + ", " + device.getName());
		}
		// connect() blocks, so the connection is made on its own thread, and the result arrives
		// only through the listener.
		ConnectDeviceThread connectDeviceThread = new ConnectDeviceThread(device);
		connectDeviceThread.start();
	}
	
	public void disconnectToDevice(String deviceAddress) {
		// The entry is removed before cancel, so the communication thread's own cleanup finds no
		// matching entry and does not send a second disconnect notice.
		SocketCommunicationThread socketCommunicationThread = communicationThreadMap.remove(deviceAddress);
		if(socketCommunicationThread != null) {
			socketCommunicationThread.cancel();
			if(connectionStatusListener != null) {
				connectionStatusListener.disconnectedNotice(deviceAddress);
			}
		}
	}
	
	public boolean isConnected(String deviceAddress) {
		// True from the map put until any removal, whether the link is still working or not.
		return communicationThreadMap.containsKey(deviceAddress);
	}
	
	public void setConnectListener(ConnectionStatusListener connectListener) {
		connectionStatusListener = connectListener;
	}
	
	private class AcceptConnectionThread extends Thread {
	    private final BluetoothServerSocket localServerSocket;
	 
	    public AcceptConnectionThread() {
	        BluetoothServerSocket tmp = null;
	        try {
	        	tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, uuid);
	        } catch (Exception e) { 
	        	if(debug) {
	        		Log.e(TAG, "BluetoothConnectAgent-AcceptConnectionThread", e);
	        	}
	        }
	        // If creating the server socket failed, this field is null and the error is only
	        // logged.
	        localServerSocket = tmp;
	    }
	 
	    public void run() {
	        try {
	            // The only way out of this loop is an exception, such as the one accept() throws
	            // once cancel closes the server socket.
	            while (true) {
	            	if(debug) {
	            		Log.i(TAG, "AcceptConnectionThread - waiting for connection");
	            	}
	                BluetoothSocket remoteSocket = localServerSocket.accept();
	                if(debug) {
                		Log.i(TAG, "AcceptConnectionThread - accept connection");
                	}
	                if(connectionStatusListener != null) {
	        			// The listener hears about the connection before the thread is registered,
	        			// so isConnected can still return false during this callback.
	        			connectionStatusListener.connectedNotice(remoteSocket.getRemoteDevice().getAddress());
	        		}
	                SocketCommunicationThread communicationTestThread = new SocketCommunicationThread(remoteSocket);
	                communicationTestThread.start();
	                communicationThreadMap.put(remoteSocket.getRemoteDevice().getAddress(), communicationTestThread);
	            }
            } catch (Exception e) {
            	if(debug) {
            		Log.e(TAG, "BluetoothConnectAgentAcceptConnectionThread.run", e);
            	}
        	}
	    }
	 
	    /** Will cancel the listening socket, and cause the thread to finish */
	    public void cancel() {
	    	try {
	    		// The ConcurrentHashMap key set can be iterated while disconnectToDevice removes
	    		// entries, so removing during the loop does not throw
	    		// ConcurrentModificationException.
	    		for(String key : communicationThreadMap.keySet()) {
	    			disconnectToDevice(key);
	    		}
	        	localServerSocket.close();
	        } catch (Exception e) { 
	        	if(debug) {
	        		Log.e(TAG, "BluetoothConnectAgent-AcceptConnectionThread.cancel", e);
	        	}
	        }
	    }
	}
	
	private class ConnectDeviceThread extends Thread {
	    private final BluetoothSocket socket;
	 
	    public ConnectDeviceThread(BluetoothDevice device) {
	        // Use a temporary object that is later assigned to socket,
	        // because socket is final
	        BluetoothSocket tmp = null;
	        try {
	            // Get a BluetoothSocket to connect with the given BluetoothDevice
	            tmp = device.createRfcommSocketToServiceRecord(uuid);
	        } catch (Exception e) { 
	        	if(debug) {
	        		Log.e(TAG, "BluetoothConnectAgent-ConnectDeviceThread", e);
	        	}
	        }
	        socket = tmp;
	    }
	 
	    public void run() {
	        // Cancel discovery before connecting
	    	if(mBluetoothAdapter != null) {
	    		mBluetoothAdapter.cancelDiscovery();
	    	}

	        try {
	            // Connect the device through the socket. This will block
	            // until it succeeds or throws an exception
	            socket.connect();
	            if(connectionStatusListener != null) {
	    			connectionStatusListener.connectedNotice(socket.getRemoteDevice().getAddress());
	    		}
	            // Do work to manage the connection (in a separate thread)
	            SocketCommunicationThread socketCommunicationThread = new SocketCommunicationThread(socket);
	            // The payload is this device's Build.DEVICE string, encoded with the platform
	            // default charset. write() starts its own loop that resends the payload every five
	            // seconds.
	            String testMessaege = Build.DEVICE;
	            socketCommunicationThread.write(testMessaege.getBytes());
	            // Registered before the reading thread starts, but after the write loop has
	            // already begun sending.
	            communicationThreadMap.put(socket.getRemoteDevice().getAddress(), socketCommunicationThread);
	            socketCommunicationThread.start();
	        } catch (IOException connectException) {
	        	// Only an IOException sends the "Connection failed" message. Any other exception
	        	// goes to the handler below, which cleans up without telling the listener.
	        	if(connectionStatusListener != null) {
	    			connectionStatusListener.connectionStatusMessage("Connection failed");
	    		}
	            // Unable to connect; close the socket and get out
	            try {
	            	if(debug) {
	            		Log.e(TAG, "BluetoothConnectAgent-ConnectDeviceThread.run", connectException);
	            	}
	            	// Removes and cancels any thread already mapped to this address, and notifies
	            	// disconnection if there was one.
	            	disconnectToDevice(socket.getRemoteDevice().getAddress());
	                socket.close();
	            } catch (Exception closeException) { }
	            return;
	        } catch (Exception e) {
	            try {
	            	if(debug) {
	            		Log.e(TAG, "BluetoothConnectAgent-ConnectDeviceThread.run", e);
	            	}
	            	disconnectToDevice(socket.getRemoteDevice().getAddress());
	                socket.close();
	            } catch (Exception closeException) { }
	            return;
	        }
	    }
	}
	
	private class SocketCommunicationThread extends Thread {
	    private final BluetoothSocket socket;
	    private final InputStream mmInStream;
	    private final OutputStream mmOutStream;
	    /**
	     * Shared by the read loop, the write loop and cancel. Either loop stops after its current
	     * blocking call once the flag is false.
	     */
	    private volatile boolean runningTask;
	 
	    public SocketCommunicationThread(BluetoothSocket socket) {
	        this.socket = socket;
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;
	 
	        // Get the input and output streams, using temp objects
	        // because member streams are final
	        try {
	            tmpIn = this.socket.getInputStream();
	            tmpOut = this.socket.getOutputStream();
	        } catch (IOException e) {
	        	if(debug) {
	        		Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread", e);
	        	}
	        }
	 
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
	        runningTask = true;
	    }
	 
	    public void run() {
	        // Each read() returns at most 1024 bytes and each read becomes one message, so a
	        // longer message from the peer can arrive split across several callbacks.
	        byte[] buffer = new byte[1024];  // buffer store for the stream
	        int bytes; // bytes returned from read()
	        String msg;
	        runningTask = true;
	        // Keep listening to the InputStream until an exception occurs
	        try {
	            while (runningTask) {
	                // Read from the InputStream
	                bytes = mmInStream.read(buffer);
	                // At end of stream read() returns -1, and copyOf then throws, which leaves the
	                // loop through the catch and into the cleanup below.
	                msg = new String(Arrays.copyOf(buffer, bytes));
	                if (connectionStatusListener != null) {
	    				connectionStatusListener.connectionStatusMessage(msg);
	    			}
	            }
	        } catch (Exception e) {
	        	Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread.run", e);
	        } finally {
		        try {
		            // Close the streams and the socket
		            if (mmInStream != null) {
		            	mmInStream.close();
		            }
		            if (mmOutStream != null) {
		            	mmOutStream.close();
		            }
		            String deviceAddress = null;
		            if(socket != null) {
		            	deviceAddress = socket.getRemoteDevice().getAddress();
		            	socket.close();
		            }
	                // The two-argument remove succeeds only while the map still points at this
	                // thread. That way a newer connection for the same address stays mapped, and
	                // the notice is sent only when this thread is still the mapped one.
	                if(deviceAddress != null && communicationThreadMap.remove(deviceAddress, SocketCommunicationThread.this)
	                		&& connectionStatusListener != null) {
	    				connectionStatusListener.disconnectedNotice(deviceAddress);
	    			}
		        } catch (Exception e) {
		        	if(debug) {
		        		Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread.run", e);
		        	}
		        }
	        }
        }
	    
	    public void write(final byte[] bytes) {
	    	new Thread(new Runnable() {
			    public void run() {
			    	// This sets the flag again, so a cancel that ran before this thread started
			    	// does not stop it.
			    	runningTask = true;
	        // Keep writing to the OutputStream every 5 seconds until an exception occurs
			    	try {
			    		while (runningTask) {
			                mmOutStream.write(bytes);
		            		Thread.sleep(5000);
			            }
			        } catch (Exception e) {
			        	if(debug) {
			        		Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread.write", e);
			        	}
			        } finally {
				        // This cleanup closes the same socket and streams as the read loop, so a
				        // failed write also ends reading, and the reverse also holds.
				        try {
				            // Close the streams and the socket
				            if (mmInStream != null) {
				            	mmInStream.close();
				            }
				            if (mmOutStream != null) {
				            	mmOutStream.close();
				            }
				            String deviceAddress = null;
				            if(socket != null) {
				            	deviceAddress = socket.getRemoteDevice().getAddress();
				            	socket.close();
				            }
			                if(deviceAddress != null && communicationThreadMap.remove(deviceAddress, SocketCommunicationThread.this)
			                		&& connectionStatusListener != null) {
			    				connectionStatusListener.disconnectedNotice(deviceAddress);
			    			}
				        } catch (Exception e) {
				        	if(debug) {
				        		Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread.write", e);
				        	}
				        }
			        }
			    }
	    	}).start();
		}
	 
	    /* Stops the read and write loops */
	    public void cancel() {
	        // Clears the flag and closes the socket, so a blocked read() wakes up.
	        runningTask = false;
	        try {
	            // Another thread's cleanup removes the map entry and sends the disconnect notice.
	            // This method only stops the loops.
	            socket.close();
	        } catch (IOException e) {
	        	if(debug) {
	        		Log.e(TAG, "BluetoothConnectAgent-SocketCommunicationThread.cancel", e);
	        	}
	        }
	    }
	}
}
