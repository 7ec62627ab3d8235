/*
 * Stand-in for the Actions Bluetooth SDK (not served): its listener interfaces.
 */
package com.actions.ibluz.manager;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomCommandListener {
        void onReady(int main, int sub, int len, byte[] val);
    }
}
