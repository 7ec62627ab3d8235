/*
 * Opens the sleep turn-off screen when a broadcast carries the sleep alarm id in its integer extra
 * "id"; any other id is ignored.
 */
package com.fenvezo.light.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvezo.light.activity.SleepModeActivity;
import com.fenvezo.light.activity.SleepTurnOffActivity;

public class AlarmClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        doOperation(context, intent);
    }

    private void doOperation(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        if (id == SleepModeActivity.SLEEP_ALARM_ID) {
            // A receiver's context is not an activity, so Android requires NEW_TASK to start an
            // activity from it.
            context.startActivity(new Intent(context, SleepTurnOffActivity.class).
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    }
}
