/*
 * Stand-in for the Actions Bluetooth SDK (not served): logs each custom command with the key and
 * both values it would send to the device.
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.factory.IBluzDevice;

public class BluzManager implements IGlobalManager {
    public static final String TAG = "BluzManager";

    private BluzManagerData.OnCustomCommandListener mCustomCommandListener;

    public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /**
     * The command type in the high byte, the command in the low byte.
     */
    public static int buildKey(int type, int command) {
        return (type << 8) | (command & 0xFF);
    }

    @Override
    public void setForeground(boolean foreground) {
        Log.d(TAG, "setForeground " + foreground);
    }

    @Override
    public void sendCustomCommand(int key, int arg1, int arg2, byte[] data) {
        Log.i(TAG, String.format("sendCustomCommand key=0x%04x arg1=0x%08x arg2=0x%08x", key, arg1, arg2));
    }

    @Override
    public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
        mCustomCommandListener = listener;
    }

    @Override
    public void release() {
        mCustomCommandListener = null;
    }
}
