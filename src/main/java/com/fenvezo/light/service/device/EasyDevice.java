/*
 * Drives a light over an OutputStream set from outside, sending each colour as one five-byte
 * frame.
 */
package com.fenvezo.light.service.device;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

public class EasyDevice extends AbsDevice {
    /**
     * Stays null until setOutputStream is called, and until then write sends nothing.
     */
    private OutputStream mOutputStream;

    public void setOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    public EasyDevice(BluetoothDevice device, String deviceMac, String deviceName) {
        super(device, deviceMac, deviceName);
    }

    @Override
    public void sendColor(int color, int percent) {
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);
        if (r != -100 && g != -100 && b != -100) {
            // The frame is 0x37, red, green, blue, then 0, and percent is not used. Channels above
            // 127 wrap to negative bytes but keep their bits.
            byte[] mdate = {0x37, (byte) r, (byte) g, (byte) b, 0};
            write(mdate, 0, mdate.length);
        }

    }

    public void write(byte[] buffer, int offset, int count) {

        if (mOutputStream != null) {
            try {

                mOutputStream.write(buffer, offset, count);
                // Flush pushes the frame out at once instead of leaving it in a buffer.
                mOutputStream.flush();

            } catch (IOException e) {


            }
        }

    }

    @Override
    public void turnOff() {

    }

    @Override
    public void turnOn() {

    }
}
