/*
 * Connects a classic Bluetooth device over an RFCOMM serial socket and then asks the audio profile
 * to connect the same device. connect requests bonding, and two seconds later a ConnectThread
 * opens the socket. On success it requests the A2DP link and hands the socket to a
 * ConnectedThread, which wraps the output stream in an EasyDevice, reports it and keeps reading
 * input until a read fails. Failure paths report a disconnect by MAC to the listener that the
 * threads and the A2DP callback read from the shared field.
 */
package com.fenvezo.light.service.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.fenvezo.light.service.device.EasyDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class EasyDeviceManager implements DeviceManager {
	public static final String tag = "EasyDeviceManager";
	/**
	 * The Serial Port Profile service UUID; both the secure and the insecure RFCOMM socket are
	 * opened against it.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Only the latest connection's reader is kept; close() shuts its streams and forgets it.
	 */
	private ConnectedThread connectedThread;
	private Context mContext;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapterForAudio;
	/**
	 * Flipped on each connect call; a failed socket connect schedules a retry only while it is
	 * true.
	 */
	private boolean reconnect;
	public EasyDeviceManager(Context context)
	{
		this.mContext=context;
		// Bound to the Looper of the constructing thread, so the manager must be created on a
		// thread that has one; the delayed connect and retry runnables execute there.
		mHandler=new Handler();
        mBluetoothAdapterForAudio=BluetoothAdapter.getDefaultAdapter();
	}
	@Override
	public void close() {
		if (connectedThread != null) {
			connectedThread.close();
			connectedThread = null;
		}
	}

	/**
	 * Set by every connect call and read at report time by both threads and the A2DP callback, so
	 * a later connect also redirects reports from earlier attempts.
	 */
	private DeviceConnectChange mDeviceConnectChangeListener;
	
	public void connect(BluetoothDevice device,
			DeviceConnectChange deviceConnectChangeListener) {
		this.mDeviceConnectChangeListener = deviceConnectChangeListener;
		
		// Example: a first call turns false into true, so a failed socket connect schedules
		// another connect, which turns it back to false; if that attempt fails too, no further
		// retry is made.
		reconnect=!reconnect;
		
		pairDevice(device);
		// The socket attempt starts two seconds after bonding is requested, with the ConnectThread
		// launched from the handler's thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new ConnectThread(device).start();
			}
		},2*1000);
		
		
	}

	/**
	 * 配对
	 */
	private void pairDevice(BluetoothDevice device) {
		try {
			// createBond is looked up and called by reflection; any failure, including a missing
			// method, is only logged and the connect still goes ahead.
			Method m = device.getClass()
				    .getMethod("createBond", (Class[]) null);  
			m.invoke(device, (Object[]) null); 
		} catch (Exception e) {
			 Log.e(tag, e.getMessage());
		}
	}

	/**
	 * 解除配对
	 */
	private void unpairDevice(BluetoothDevice device) {
		  try {
			  // Called after a failed socket connect; removeBond is reached by reflection and
			  // failures are only logged.
			  Method m = device.getClass()
				        .getMethod("removeBond", (Class[]) null);  
				    m.invoke(device, (Object[]) null);  
		  } catch (Exception e) {
			    Log.e(tag, "取消配对异常"+e.getMessage());
		  }
	}
	 
	/**
	 * 连接到设备后的处理
	 * @param mmDevice
	 * @param mmSocket
	 */
	private void connected(BluetoothDevice mmDevice, BluetoothSocket mmSocket) {
		// Replaces the field without closing an earlier reader.
		connectedThread = new ConnectedThread(mmDevice, mmSocket);
		connectedThread.start();
	}

	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final BluetoothDevice mmDevice;

		/**
		 * The device is built and onConnect is called inside this constructor, so the listener
		 * hears of it on the ConnectThread before the reader starts.
		 */
		public ConnectedThread(BluetoothDevice mmDevice, BluetoothSocket socket) {
			this.mmDevice = mmDevice;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// Get the input and output streams, using temp objects
			// because member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				// If the streams cannot be obtained, a disconnect is reported and both stream
				// fields stay null.
				disConnect(this.mmDevice);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			
			EasyDevice mSppDevice=new EasyDevice(mmDevice, mmDevice.getAddress(), mmDevice.getName());
			mSppDevice.setOutputStream(mmOutStream);
			
			if (mDeviceConnectChangeListener != null) {
				mDeviceConnectChangeListener.onConnect(mSppDevice);
			}
				
		}

		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for the stream
			int bytes; // bytes returned from read()
			// Keep listening to the InputStream until an exception occurs
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					// Each chunk read is turned into lowercase hex, two digits per byte; a read of
					// zero bytes appends nothing.
					StringBuffer sb = new StringBuffer("");
					for (int i = 0; i < bytes; i++) {
						String tmp = "";
						// Signed bytes are shifted into 0..255 first: -1 becomes 255, giving ff.
						if (buffer[i] < 0) {
							tmp += Integer.toHexString(buffer[i] + 256);
						} else {
							tmp += Integer.toHexString(buffer[i]);
						}
						// Single digits are padded: 10 gives a, then 0a.
						if (tmp.length() <= 1)
							tmp = "0" + tmp;
						sb.append(tmp);
					}
				} catch (IOException e) {
					// Any read failure reports the disconnect and ends the loop, which ends the
					// thread.
					disConnect(mmDevice);
					break;
				}
			}
		}

		/* Shut down the connection */
		public void close() {
			// The two streams are closed in separate try blocks so a failure on the input still
			// lets the output be closed.
			try {
				mmInStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mmOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	private void disConnect(BluetoothDevice device) {
		// Only the MAC is reported; nothing is closed here.
		if (mDeviceConnectChangeListener != null)
			mDeviceConnectChangeListener.onDisConnect(device.getAddress());
	}
	
	
	
	/**
	 * 开启连接设备线程
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket mmSocket;
		
		private BluetoothDevice mmDevice;


		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			this.mmDevice = device;
			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// API 10 and later open an insecure RFCOMM socket, which does not require an
				// authenticated link; older versions use the secure call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					tmp = device
							.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				} else {
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
				}
			} catch (IOException e) {
				// On failure mmSocket stays null and run() returns at once.
				disConnect(device);
			}
			mmSocket = tmp;
		}

		public void run() {
			// The disconnect was reported when the socket could not be created.
			if (mmSocket == null) {
				return;
			}
			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
				
				//连接a2dp
				connectA2DP(mmDevice);
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				disConnect(mmDevice);
				// The bond is removed after a failed connect, so a retried connect starts by
				// requesting a new bond.
				unpairDevice(mmDevice);
				if(reconnect)
				{
					// The retry goes through connect again with the same listener after two
					// seconds, flipping reconnect once more.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							connect(mmDevice,mDeviceConnectChangeListener);
						}
					},2*1000);

				}

				Log.e(tag, "ConnectThread mmSocket connect failed "+ connectException.toString());
				try {
					// The socket is closed only on the failure path; on success it is handed to
					// connected().
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e(tag, "unable to close()  socket during connection failure ",
							closeException);
				}
				return;
			}
			// Do work to manage the connection (in a separate thread)
			Log.e(tag, "connect device success");
			// Reached only after the socket connected and the A2DP request was made.
			connected(mmDevice, mmSocket);
		}

	}
	
	
	/**
	 * A2DP 
	 */
	private void connectA2DP(BluetoothDevice mBluetoothDevice) {
		// The state is for the adapter's profile as a whole, so if any device already has A2DP
		// connected, no proxy is requested for this one.
		if (mBluetoothAdapterForAudio.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
	        // The proxy arrives asynchronously in connServListener.onServiceConnected.
	        mBluetoothAdapterForAudio.getProfileProxy(mContext, new connServListener(mBluetoothDevice),  
	                BluetoothProfile.A2DP);  
	    }  
		
	}
	
	/**
	 * 连接到a2dp 结果 回调
	 *
	 */
	public class connServListener implements BluetoothProfile.ServiceListener{  
        /**
         * The device whose audio link is requested once the proxy is ready.
         */
        BluetoothDevice mBluetoothDevice;
        
        public connServListener(BluetoothDevice bluetoothDevice) {
			mBluetoothDevice=bluetoothDevice;
		}
        
        @Override  
        public void onServiceDisconnected(int profile) {  
        	Log.e(tag, "断开了a2dp"+profile);
        	// Loss of the profile service is reported as a disconnect of this device.
        	disConnect(mBluetoothDevice);
        }  
  
        @Override  
        public void onServiceConnected(int profile, BluetoothProfile proxy) {  
        	// Callbacks for other profiles are ignored.
        	if (profile == BluetoothProfile.A2DP) { 
        		Log.e(tag, "收到回调");
                BluetoothA2dp a2dp = (BluetoothA2dp)proxy;
                Class<? extends BluetoothA2dp> clazz = a2dp.getClass();  
                try {  
                    // connect(BluetoothDevice) on the A2DP proxy is reached by reflection; any
                    // failure reports a disconnect of the device.
                    Method method_Connect = clazz.getMethod("connect", BluetoothDevice.class);  
                    method_Connect.invoke(a2dp, mBluetoothDevice);  
                } catch (Exception e1) {  
                	disConnect(mBluetoothDevice);
                    e1.printStackTrace();  
                }  
            }  
        }  
        
    }  
	
	

}
