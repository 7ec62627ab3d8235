/*
 * Controls a light through an IGlobalManager, packing either a colour or a percent value into two
 * ints that are sent as a custom command. Until a manager is set, every send does nothing.
 */
package com.fenvezo.light.service.device;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IGlobalManager;

public class PoThailand extends AbsDevice {
    private IGlobalManager mBluzManager;

    public PoThailand(BluetoothDevice device, String deviceMac, String deviceName) {
        super(device, deviceMac, deviceName);

    }

    /**
     * Marks the given manager as foreground before storing it.
     */
    public void setmBluzManager(IGlobalManager mBluzManager) {
        mBluzManager.setForeground(true);
        this.mBluzManager = mBluzManager;
    }

    @Override
    public void sendColor(int color, int percent) {
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);
        int result1;
        int result2;
        if (percent == 0) {
            // Colour mode packs red, blue and green into one int, in that order: pure red gives
            // 0xFF0000, with 0x50 as the second value.
            result1 = (r << 16) + (b << 8) + g;
            result2 = 0x00000050;
        } else {
            result1 = 0x00000000;
            // Percent mode sends zero colour and puts percent in the byte above 0x50: a percent of
            // 10 gives 0x0A50.
            result2 = (percent << 8) | 0x00000050;

        }
        testCustomCommand(result1, result2);
    }

    public void getUnicode(BluzManagerData.OnCustomCommandListener listener) {
        if (mBluzManager != null) {
            // The listener is set before sending so that it is in place for the reply.
            int key_send = BluzManager.buildKey(3, 129);
            mBluzManager.setOnCustomCommandListener(listener);
            mBluzManager.sendCustomCommand(key_send, 0, 0, null);
        }
    }

    public void testCustomCommand(int result1, int result2) {
        if (mBluzManager != null) {
            int key_send = BluzManager.buildKey(4, 131);
            mBluzManager.sendCustomCommand(key_send, result1, result2, null);
        }
    }

    @Override
    public void turnOff() {
        // Zero colour with percent 0 sends 0 and 0x50.
        sendColor(0, 0);
    }

    @Override
    public void turnOn() {
        // Same form as percent 255 in sendColor: (255 << 8) | 0x50 is 0xFF50.
        testCustomCommand(0, 0x0000FF50);
    }
}
