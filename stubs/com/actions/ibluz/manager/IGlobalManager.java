/*
 * Stand-in for the Actions Bluetooth SDK (not served): the manager of a connected device.
 */
package com.actions.ibluz.manager;

public interface IGlobalManager {

    void setForeground(boolean foreground);

    void sendCustomCommand(int key, int arg1, int arg2, byte[] data);

    void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener);

    void release();
}
