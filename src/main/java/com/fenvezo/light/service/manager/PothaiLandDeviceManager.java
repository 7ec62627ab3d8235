/*
 * Connects a device through the ibluz library's IBluzDevice and, once the library reports the
 * link, wraps it in a PoThailand bound to a new BluzManager and reports it to the listener.
 * connect first looks the device up among the adapter's bonded devices: a bonded match is unbonded
 * and connected two seconds later, otherwise the connect is made at once and an exception
 * schedules a retry after two seconds. Results come back through mOnConnectionListener, and
 * close() cancels pending delayed work and releases the IBluzDevice.
 */
package com.fenvezo.light.service.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IGlobalManager;
import com.fenvezo.light.service.device.PoThailand;

import java.lang.reflect.Method;
import java.util.Set;

public class PothaiLandDeviceManager implements DeviceManager {

	private static final String tag = "PothaiLandDeviceManager";
	private Context mContext;
	private IBluzDevice mIBluzDevice;
	private IGlobalManager mBluzManager;
	private BluetoothDevice mBluetoothDevice;
	private DeviceConnectChange mDeviceConnectChangeListener;
	private Handler mHandler;

	public PothaiLandDeviceManager(Context context) {
		this.mContext = context;
		// One IBluzDevice per manager, created here and released by close().
		this.mIBluzDevice = BluzDeviceFactory.getDevice(mContext);
		// Delayed connects and retries run on the Looper of the constructing thread.
		mHandler=new Handler();
	}

	@Override
	public void close() {
		// A connect still waiting for its delay is dropped with the device.
		mHandler.removeCallbacksAndMessages(null);
		// Disconnects the device passed to the last connect call.
		mIBluzDevice.disconnect(mBluetoothDevice);
		mIBluzDevice.release();

		// After this, connect would dereference the null device, so a closed manager is not
		// reused.
		mIBluzDevice = null;
		mBluetoothDevice = null;
	}

	public void connect(final BluetoothDevice device,
			DeviceConnectChange deviceConnectChangeListener) {
		this.mDeviceConnectChangeListener = deviceConnectChangeListener;
		this.mBluetoothDevice = device;

		// Set before connecting so that this attempt's result reaches mOnConnectionListener.
		mIBluzDevice.setOnConnectionListener(mOnConnectionListener);

		boolean connectDirect=true;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices(); 
		// Matching is by MAC address; an empty bonded set leaves connectDirect true.
		if (pairedDevices.size() > 0) {  
            for(BluetoothDevice bluetoothDevice : pairedDevices){  
                if(device.getAddress().equals(bluetoothDevice.getAddress())){  
                	
                	Log.e(tag, "先取消配对，再连接pothailand");
                    //取消配对  
                	unpairDevice(device);
                	connectDirect=false;
                	// The connect runs two seconds after removeBond is requested; close() cancels
                	// it if it has not run yet.
                	mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							 mIBluzDevice.connect(device);
						}
					}, 2000);
                	break;  
                }  
            }  
        }
		if(connectDirect)
		{
			try {
				Log.e(tag, "直接连接pothailand");
				// An exception here schedules retry on the same device two seconds later.
				mIBluzDevice.connect(device);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mIBluzDevice.retry(device);
					}
				},2000);
			}
			
		}
		
	}

	private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {
		@Override
		public void onConnected(BluetoothDevice device) {
			// A new BluzManager is created for each connection and released on disconnect; its
			// ready callback does nothing.
			mBluzManager = new BluzManager(mContext, mIBluzDevice,
					new BluzManagerData.OnManagerReadyListener() {
						@Override
						public void onReady() {
						}
					});

			PoThailand po = new PoThailand(device, device.getAddress(),
					device.getName());
			po.setmBluzManager(mBluzManager);
			// getUnicode is requested with an empty listener, so its reply is ignored.
			po.getUnicode(new BluzManagerData.OnCustomCommandListener() {
				@Override
				public void onReady(int main, int sub, int len, byte[] val) {
				}
			});
			if (mDeviceConnectChangeListener != null)
				mDeviceConnectChangeListener.onConnect(po);
		}

		@Override
		public void onDisconnected(BluetoothDevice device) {
			// Expects onConnected to have created the manager; it is released before the listener
			// hears of the disconnect.
			mBluzManager.release();
			mBluzManager = null;
			if (mDeviceConnectChangeListener != null)
				mDeviceConnectChangeListener.onDisConnect(device.getAddress());
		}
	};

	/**
	 * 解除配对
	 */
	private void unpairDevice(BluetoothDevice device) {
		  try {
			  // removeBond is reached by reflection; failures are only logged.
			  Method m = device.getClass()
				        .getMethod("removeBond", (Class[]) null);  
				    m.invoke(device, (Object[]) null);  
		  } catch (Exception e) {
			    Log.e(tag, "取消配对异常"+e.getMessage());
		  }
	}
	

}
