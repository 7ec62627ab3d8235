/*
 * Sets a Bluetooth LE light by writing four bytes to the GATT characteristic, either a mode number
 * or a colour, as the comment on sendColor lays out.
 */
package com.fenvezo.light.service.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Build;

public class YuHao extends AbsBleDevice {


    public YuHao(BluetoothDevice device, String deviceMac, String deviceName) {
        super(device, deviceMac, deviceName);
    }

    /**
     * 如果percent!=0表示是模式
     *[0]=percent,0,0,0
     * 如果percent==0是颜色模式
     * 0,红、绿、蓝三色的亮度
     * @param color
     * @param percent : 模式
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void sendColor(int color, int percent) {
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);
        byte[] tmpColor = new byte[4];
        // The cast keeps only the low eight bits, so a percent of 300 is sent as 44.
        if (percent != 0) {
            tmpColor[0] = (byte) percent;
            tmpColor[1] = 0;
            tmpColor[2] = 0;
            tmpColor[3] = 0;
        } else {
            tmpColor[0] = 0;
            tmpColor[1] = (byte) r;
            tmpColor[2] = (byte) g;
            tmpColor[3] = (byte) b;
        }
        // Nothing is sent unless both the characteristic and GATT are set.
        if (mBluetoothGattCharacteristic != null && mGatt != null) {
            mBluetoothGattCharacteristic.setValue(tmpColor);
            mGatt.writeCharacteristic(mBluetoothGattCharacteristic);
        }

    }



    @Override
    public void turnOff() {
        // Black in colour mode sends 0, 0, 0, 0.
        sendColor(0, 0);
    }

    @Override
    public void turnOn() {
        // White sends 0, then 255 for each channel.
        sendColor(Color.WHITE, 0);

    }
}
