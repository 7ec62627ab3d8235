/*
 * Connects a BLE device over GATT and reports it once a characteristic whose UUID string contains
 * ffb2 is found, in any service. connect builds an RFStar with a fixed name and the given type;
 * once connected, service discovery runs, and each matching characteristic is read, bound with the
 * gatt to the RFStar and reported through onConnect. A disconnect reports the MAC and closes the
 * stored gatt, and a failed discovery drops the link so that the same path runs.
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
import com.fenvezo.light.service.device.RFStar;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RFDeviceManager implements DeviceManager {
	private static final String tag = "BleDeviceManager";
	private Context mContext;
	private DeviceConnectChange mDeviceConnectChangeListener;
	/**
	 * Shared by close() and the connection callback; each closes it and sets it to null.
	 */
	BluetoothGatt mBluetoothGatt;
	/**
	 * Matched as a substring of UUID.toString(), which is lowercase, so the value must stay
	 * lowercase; for example 0000ffb2-0000-1000-8000-00805f9b34fb matches.
	 */
	public static final String RF_STAR_LED_RW_DATA_CHARATERISTIC_UUID="ffb2";

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public RFDeviceManager(Context context) {
		this.mContext = context;
	}

	public void connect(BluetoothDevice device, int deviceType,
			DeviceConnectChange deviceConnectChangeListener) {
		this.mDeviceConnectChangeListener = deviceConnectChangeListener;

		// The name is fixed rather than taken from the device.
		final AbsBleDevice absDevice = new RFStar(device, device.getAddress(),
				"Light-2", deviceType);
		// Kept from the start, so that close() and a disconnect close it even when no
		// characteristic matches.
		mBluetoothGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt gatt,
					int status, int newStatus) {
				Log.d(tag,
						String.format(
								"RF onConnectionStateChange(status:%d,newStatus:%d)",
								status, newStatus));
				String mac =gatt.getDevice().getAddress();
				switch (newStatus) {
				case BluetoothProfile.STATE_CONNECTED:
					// Results arrive in onServicesDiscovered.
					gatt.discoverServices();
					break;
				// The MAC reported is the one given when absDevice was built.
				case BluetoothProfile.STATE_DISCONNECTED:
					if (mDeviceConnectChangeListener != null)
						mDeviceConnectChangeListener.onDisConnect(absDevice
								.getDeviceMac());

					// Closing here means a new connect call is needed for another connectGatt.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}
					Log.d(tag, String.format(
							"onConnectionStateChange = STATE_DISCONNECTED,mac =%s ",mac));
					break;
				default:
					break;
				}
			};

			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				switch (status) {
				case BluetoothGatt.GATT_SUCCESS:
					List<BluetoothGattService> services = gatt.getServices();
					// Every matching characteristic in every service is bound and reported, so two
					// matches give two onConnect calls, with the last one left on the device.
					for (BluetoothGattService service : services) {
						List<BluetoothGattCharacteristic> characteristics = service
								.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : characteristics) {
							UUID uuid = characteristic.getUuid();
							/**
							 * rf 只按特征 UUID 匹配，不关心特征属于哪个 service
							 */
							if (uuid.toString().contains(RF_STAR_LED_RW_DATA_CHARATERISTIC_UUID)) {
								// The read is issued before the device is reported; this callback
								// has no read handler, so its result is not used here.
								gatt.readCharacteristic(characteristic);
								absDevice.setGatt(gatt);
								absDevice
										.setBluetoothGattCharacteristic(characteristic);
								mBluetoothGatt = gatt;
								if (mDeviceConnectChangeListener != null)
									mDeviceConnectChangeListener
											.onConnect(absDevice);
								Log.e(tag, "onServicesDiscovered,success RF_star ");
							}
						}
					}

					break;
				// A failed discovery drops the link, which reports the disconnect.
				default:
					gatt.disconnect();
					break;
				}
			}
		});
	}
}
