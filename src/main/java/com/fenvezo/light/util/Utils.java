/*
 * Bluetooth capability checks: whether LE can be used on this phone at all, and whether the
 * adapter is switched on.
 */
package com.fenvezo.light.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class Utils {

    /**
     * The phone has a Bluetooth adapter, and Android 4.3 or later to drive it in LE.
     */
    public static boolean isBLEOk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBLEEnable(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // False both when there is no adapter and when Bluetooth is off, so callers never handle a
        // null adapter.
        return adapter != null && adapter.isEnabled();
    }
}
