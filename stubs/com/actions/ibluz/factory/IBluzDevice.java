/*
 * Stand-in for the Actions Bluetooth SDK (not served): the connection to a device, with only the
 * members PothaiLandDeviceManager calls.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    void retry(BluetoothDevice device);

    void release();

    void setOnConnectionListener(OnConnectionListener listener);
}
