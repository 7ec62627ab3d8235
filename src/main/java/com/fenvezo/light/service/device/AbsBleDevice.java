/*
 * Adds a GATT connection and one characteristic to the base device, for lights driven over
 * Bluetooth LE. Both are set from outside through the setters, and the subclasses here write
 * colour bytes to the characteristic only once both are non-null.
 */
package com.fenvezo.light.service.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class AbsBleDevice extends AbsDevice {
    protected BluetoothGatt mGatt;
    protected  BluetoothGattCharacteristic mBluetoothGattCharacteristic;

    public AbsBleDevice(BluetoothDevice device, String deviceMac, String deviceName) {
        super(device, deviceMac, deviceName);
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return mBluetoothGattCharacteristic;
    }

    public void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }
}
