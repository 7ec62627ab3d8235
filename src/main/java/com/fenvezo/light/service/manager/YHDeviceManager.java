/*
 * Connects a BLE device over GATT and reports it once a characteristic whose UUID contains 2a06 is
 * found inside a service whose UUID contains 1803. connect builds a YuHao with a fixed name; once
 * connected, service discovery runs, and each match is read, bound with the gatt to the YuHao and
 * reported through onConnect. A disconnect reports the MAC and closes the stored gatt, and a
 * failed discovery drops the link so that the same path runs.
 */
package com.fenvezo.light.service.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenvezo.light.service.device.AbsBleDevice;
import com.fenvezo.light.service.device.YuHao;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YHDeviceManager implements DeviceManager {
	private static final String tag = "YHDeviceManager";
	private Context mContext;
	/**
	 * Shared by close() and the connection callback; each closes it and sets it to null.
	 */
	private BluetoothGatt mBluetoothGatt;
	private DeviceConnectChange mDeviceConnectChangeListener;

	/**
	 * Both constants are matched as substrings of lowercase UUID strings, for example service
	 * 00001803-0000-1000-8000-00805f9b34fb with characteristic
	 * 00002a06-0000-1000-8000-00805f9b34fb.
	 */
	public static final String YUHAO_LED_RW_DATA_CHARATERISTIC_UUID="2a06"; //2a06
	public static final String YUHAO_LED_SERVICE_UUID="1803";

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public YHDeviceManager(Context context) {
		this.mContext = context;
	}
	
	public void connect(final BluetoothDevice device,DeviceConnectChange deviceConnectChangeListener)
	{
		this.mDeviceConnectChangeListener = deviceConnectChangeListener;

		// YuHao takes no device type, and the name is fixed rather than taken from the device.
		final AbsBleDevice absDevice = new YuHao(device, device.getAddress(), "Light-2");
		// Kept from the start, so that close() and a disconnect close it even when no
		// characteristic matches.
		mBluetoothGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt gatt,
					int status, int newStatus) {
				Log.d(tag,String.format("YH onConnectionStateChange(status:%d,newStatus:%d)", status, newStatus));
				String mac =gatt.getDevice().getAddress();
				
				switch (newStatus) {
				case BluetoothProfile.STATE_CONNECTED:
					// Results arrive in onServicesDiscovered.
					gatt.discoverServices();
					Log.d(tag,String.format("onConnectionStateChange= STATE_CONNECTED,mac=%s ",mac));
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.d(tag,String.format("onConnectionStateChange = STATE_DISCONNECTED,mac =%s ",mac));
					// The MAC reported is the one given when absDevice was built.
					if (mDeviceConnectChangeListener != null)
						mDeviceConnectChangeListener.onDisConnect(absDevice.getDeviceMac());
					// Closing here means a new connect call is needed for another connectGatt.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}
					break;
				default:
					break;
				}
			}

			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				switch (status) {
				case BluetoothGatt.GATT_SUCCESS:
					List<BluetoothGattService> services = gatt.getServices();
					// Every service is scanned, so a characteristic with a matching UUID in a
					// non-matching service is skipped.
					for (BluetoothGattService service : services) {
						List<BluetoothGattCharacteristic> characteristics = service
								.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : characteristics) {
							UUID uuid = characteristic.getUuid();
							// Both the service and the characteristic must match; each match is
							// reported, so two matches give two onConnect calls.
							if (service.getUuid().toString().contains(YUHAO_LED_SERVICE_UUID) && uuid.toString().contains(YUHAO_LED_RW_DATA_CHARATERISTIC_UUID)) {
								// The read is issued before the device is reported; this callback
								// has no read handler, so its result is not used here.
								gatt.readCharacteristic(characteristic);
								absDevice.setGatt(gatt);
								absDevice.setBluetoothGattCharacteristic(characteristic);
								mBluetoothGatt = gatt;
								if (mDeviceConnectChangeListener != null)
									mDeviceConnectChangeListener
											.onConnect(absDevice);
								Log.e(tag, "onServicesDiscovered,success yuhao ");
							}
						}
					}

					break;
				default:
					// A failed discovery drops the link, which reports the disconnect.
					gatt.disconnect();
					break;
				}
			}
		});
		
	}


}
