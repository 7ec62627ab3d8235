/*
 * Stand-in for the Actions Bluetooth SDK (not served): hands out a plain device connection that
 * reports connect and disconnect on the main thread and carries no radio traffic.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ignores the context and gives a new device on each call, whose connect always succeeds and
 * reports onConnected on the main thread; a real Bluetooth connection can fail.
 */
public class BluzDeviceFactory {

    public static IBluzDevice getDevice(Context context) {
        return new StandInDevice();
    }

    private static class StandInDevice implements IBluzDevice {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private OnConnectionListener mListener;
        private BluetoothDevice mConnected;

        @Override
        public void connect(final BluetoothDevice device) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = device;
                    if (mListener != null) {
                        mListener.onConnected(device);
                    }
                }
            });
        }

        @Override
        public void disconnect(BluetoothDevice device) {
            if (mConnected != null && mConnected.equals(device)) {
                mConnected = null;
                if (mListener != null) {
                    mListener.onDisconnected(device);
                }
            }
        }

        @Override
        public void retry(BluetoothDevice device) {
            connect(device);
        }

        @Override
        public void release() {
            mListener = null;
            mConnected = null;
        }

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            mListener = listener;
        }
    }
}
