/*
 * Drives the sleep, drive-mosquito and night-light screens under Robolectric and checks the colour
 * each one sends to a connected light. Each test first connects a simulated light with the base
 * class helpers, builds the screen and clicks its controls. It then compares what written returns
 * for that link with a four-value array. The sleep test also follows the countdown through the
 * alarm it schedules and into the screen that turns the light off.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvezo.light.activity.DriveMosquitoModeActivity;
import com.fenvezo.light.activity.NightLightModeActivity;
import com.fenvezo.light.activity.SleepModeActivity;
import com.fenvezo.light.activity.SleepTurnOffActivity;
import com.fenvezo.light.util.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The sleep, drive-mosquito and night-light screens.
 */
public class ModesTest extends LightTestBase {
    static final String MAC = "33:22:33:44:55:01";

    /**
     * Builds the expected four-value write for a colour string: a leading 0, then the red, green
     * and blue components. For example, "#FF0000" gives {0, 255, 0, 0}.
     */
    private static int[] rgb(String color) {
        int c = Color.parseColor(color);
        return new int[]{0, Color.red(c), Color.green(c), Color.blue(c)};
    }

    /**
     * Keeps the label text before the first space and splits it on colons into minutes and
     * seconds, so "59:58 ..." gives 59 * 60 + 58 = 3598. A label without a colon makes time[1]
     * throw.
     */
    private static int secondsLeft(TextView remains) {
        String[] time = remains.getText().toString().split(" ")[0].split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    @Test
    public void sleepAlarmRestartsTheCountdownAndTurnsTheLightsOff() throws Exception {
        BluetoothGatt gatt = connectYH(MAC);
        bluetooth().sendColor(Color.RED);
        SleepModeActivity activity = Robolectric.buildActivity(SleepModeActivity.class).setup().get();
        TextView remains = activity.findViewById(R.id.tv_progress);
        // The countdown starts at one hour. The delta of 2 allows for the seconds that pass before
        // the label is read.
        assertEquals(3600, secondsLeft(remains), 2);

        activity.findViewById(R.id.iv_clock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar);
        TextView minutes = dialog.findViewById(R.id.tv_time);
        // The dialog opens at 5 minutes. Progress 50 shows 30 minutes and progress 0 shows 1, so
        // the bar never offers a zero-minute countdown.
        assertEquals(activity.getString(R.string.count_down, 5), minutes.getText().toString());
        seekBar.setProgress(50);
        assertEquals(activity.getString(R.string.count_down, 30), minutes.getText().toString());
        seekBar.setProgress(0);
        assertEquals(activity.getString(R.string.count_down, 1), minutes.getText().toString());
        // The time is taken before the confirm click so the alarm, expected one minute later, can
        // be checked within a 2 s window.
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.btn_p).performClick();
        idle();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 2000);
        assertEquals(60, secondsLeft(remains), 2);

        // Sending the alarm's pending intent runs what the system would run when it fires, and
        // that must start SleepTurnOffActivity.
        alarm.operation.send();
        idle();
        Intent turnOff = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SleepTurnOffActivity.class.getName(), turnOff.getComponent().getClassName());
        // Building the activity from the started intent runs it, and it must write all zeros to
        // the light.
        Robolectric.buildActivity(SleepTurnOffActivity.class, turnOff).setup();
        assertArrayEquals(new int[]{0, 0, 0, 0}, written(gatt));
    }

    @Test
    public void driveMosquitoTogglesTheSleepVariant() {
        BluetoothGatt gatt = connectYH(MAC);
        DriveMosquitoModeActivity activity = Robolectric.buildActivity(DriveMosquitoModeActivity.class).setup().get();
        // Opening the screen writes the drive-mosquito colour at once. Each click on btn_wenzi
        // then swaps between that colour and the sleep variant and relabels the button.
        assertArrayEquals(rgb(Tools.COLOR_DRIVE_MOSQUITO), written(gatt));
        Button button = activity.findViewById(R.id.btn_wenzi);

        button.performClick();
        assertArrayEquals(rgb(Tools.COLOR_SLEEP_DRIVE_MOSQUITO), written(gatt));
        assertEquals(activity.getString(R.string.sleep_drive_mosquito), button.getText().toString());
        button.performClick();
        assertArrayEquals(rgb(Tools.COLOR_DRIVE_MOSQUITO), written(gatt));
    }

    @Test
    public void nightLightSendsADimWhite() {
        // The light is connected with 3, and the expected write starts with that same 3 followed
        // by an equal dim white of 20 per channel.
        BluetoothGatt gatt = connectRF(MAC, 3);
        NightLightModeActivity activity = Robolectric.buildActivity(NightLightModeActivity.class).setup().get();
        assertEquals(activity.getString(R.string.nightlight_mode),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertArrayEquals(new int[]{3, 20, 20, 20}, written(gatt));
    }
}
