/*
 * Sets a Bluetooth LE light by writing four bytes to the GATT characteristic: a type code, then
 * red, green and blue. The type comes from the constructor or setType and leads every write.
 */
package com.fenvezo.light.service.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Build;

public class RFStar extends AbsBleDevice {
    private int type;

    public RFStar(BluetoothDevice device, String deviceMac, String deviceName, int type) {
        super(device, deviceMac, deviceName);

        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * percent is not used. Each channel is cast to a byte, so 255 becomes -1 with the same bits,
     * and nothing is written while the characteristic or GATT is unset.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendColor(int color, int percent) {
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);
        byte[] tmpColor = new byte[4];
        tmpColor[0] = (byte) type;
        tmpColor[1] = (byte) r;
        tmpColor[2] = (byte) g;
        tmpColor[3] = (byte) b;
        if (mBluetoothGattCharacteristic != null && mGatt != null) {
            mBluetoothGattCharacteristic.setValue(tmpColor);
            mGatt.writeCharacteristic(mBluetoothGattCharacteristic);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void turnOff() {
        // Black gives type, 0, 0, 0.
        sendColor(0, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void turnOn() {
        // White gives type, 255, 255, 255.
        sendColor(Color.WHITE, 0);
    }
}
