/*
 * Works entirely in onCreate and finishes at once without setting a layout: it sends LightTool's
 * ALL_STOP mode first, then sendColor(0, 0).
 */
package com.fenvezo.light.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenvezo.light.util.LightTool;

/**
 * Opened by AlarmClockReceiver when the sleep alarm fires: stops the running light mode and turns
 * the lights off, as the panel's off button does.
 */
public class SleepTurnOffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LightTool.getInstance().startMode(LightTool.ALL_STOP);
        LightTool.getInstance().sendColor(0, 0);
        finish();
    }
}
