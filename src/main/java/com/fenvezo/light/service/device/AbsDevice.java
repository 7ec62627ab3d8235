/*
 * Base for connected lights: it holds the Bluetooth device with its MAC and name, and leaves
 * sending a colour at a percent, turning off and turning on to each subclass.
 */
package com.fenvezo.light.service.device;

import android.bluetooth.BluetoothDevice;

/**
 * A connected light. Each type sends colours in its own byte format.
 */
public abstract class AbsDevice {
    protected BluetoothDevice mDevice;
    protected String mDeviceMac;
    protected String mDeviceName;

    public AbsDevice(BluetoothDevice device, String deviceMac, String deviceName) {
        mDevice = device;
        mDeviceMac = deviceMac;
        mDeviceName = deviceName;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public abstract void sendColor(int color, int percent);

    public abstract void turnOff();

    public abstract void turnOn();
}
