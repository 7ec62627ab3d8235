/*
 * Exercises MainActivity with a YH light connected through LightTestBase. It covers the connect
 * button's Bluetooth and search flow, the colour panel's touches and the four bytes they write to
 * the light, the close button, the menu and scene dialogs, and a Bluetooth-off broadcast. The
 * panel throttles its sends to one per 100 ms, so later() waits out the throttle before the next
 * gesture. Each write holds a white byte first, then red, green and blue, with the colour channels
 * scaled by the panel's brightness percent.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenvezo.light.activity.DriveMosquitoModeActivity;
import com.fenvezo.light.activity.InterestModeActivity;
import com.fenvezo.light.activity.KaraokeModeActivity;
import com.fenvezo.light.activity.MainActivity;
import com.fenvezo.light.activity.NightLightModeActivity;
import com.fenvezo.light.activity.SearchActivity;
import com.fenvezo.light.activity.SleepModeActivity;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.LightPanelView;
import com.fenvezo.light.widget.LightStateButton;
import com.fenvezo.light.widget.LightStateButtonCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main screen: the connect button, the colour panel and its off button, the menus and
 * scenes, and Bluetooth turned off.
 */
public class MainScreenTest extends LightTestBase {
    static final String MAC = "22:22:33:44:55:01";

    private MainActivity open() {
        // The activity is built and the looper idled, so its posted setup work has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lets the panel's 100 ms throttle pass. */
    private static void later() throws InterruptedException {
        // Sleeps in real time past the throttle and also advances the looper, so the wait covers
        // the throttle on either clock.
        Thread.sleep(120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void touch(LightPanelView panel, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void connectButtonEnablesBluetoothThenOpensTheSearch() {
        MainActivity activity = open();
        LightStateButtonCompat button = activity.findViewById(R.id.lightStateButtonCompat);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // With the adapter off, the first click only turns Bluetooth on; the second click, with it
        // on, sets CONNECTING and starts the search screen.
        shadowOf(adapter).setEnabled(false);
        button.performClick();
        assertTrue(adapter.isEnabled());

        button.performClick();
        assertEquals(LightStateButton.ConnectState.CONNECTING, button.getConnectState());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

        // An adapter-off broadcast returns the button to SEARCH.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(LightStateButton.ConnectState.SEARCH, button.getConnectState());

        // Given an exact size, the button keeps it.
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(400, button.getMeasuredWidth());
        assertEquals(300, button.getMeasuredHeight());

        // A button that starts as connecting sweeps, and its search ends.
        LightStateButton connecting = new LightStateButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.defaultState, "connecting").build());
        // Held in an array so the anonymous listener can set it.
        final boolean[] ended = {false};
        connecting.setOnSearchListener(new LightStateButton.OnSearchListener() {
            @Override
            public void startSearch() {
            }

            @Override
            public void searchEnd() {
                ended[0] = true;
            }
        });
        // Five seconds of looper time let the sweep run out and call searchEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ended[0]);
    }

    @Test
    public void panelColoursReachTheConnectedLight() throws Exception {
        MainActivity activity = open();
        BluetoothGatt gatt = connectYH(MAC);
        LightPanelView panel = activity.findViewById(R.id.lightPanelView);
        // Half the width is used as the centre for both x and y.
        float c = panel.getWidth() / 2f;

        later();
        // A press three quarters of the radius right of the centre, then a move to the same
        // distance below it, turns the wheel by a quarter.
        touch(panel, MotionEvent.ACTION_DOWN, c + c * 0.75f, c);
        touch(panel, MotionEvent.ACTION_MOVE, c, c + c * 0.75f);
        int brightness = panel.getDefaultBrihtness();
        int color = panel.getPanelColor();
        // A colour write has white 0, then each channel times the brightness percent; for example,
        // 200 at 50 percent writes 100.
        assertArrayEquals(new int[]{0, Color.red(color) * brightness / 100, Color.green(color) * brightness / 100,
                Color.blue(color) * brightness / 100}, written(gatt));

        // Waits out the throttle before the next send.
        later();
        activity.findViewById(R.id.tv_light).performClick();
        assertEquals(LightPanelView.Mode.MODE_WHITE, panel.getMode());
        // White mode writes only the first byte; at brightness 50 that is 50 * 255 / 100 = 127.
        assertArrayEquals(new int[]{brightness * 255 / 100, 0, 0, 0}, written(gatt));

        // Recreated, the panel keeps its wheel's angle and its mode with the mode's palette.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                panel.getWidth(), panel.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        panel.draw(canvas);
        // The drag must have turned the wheel by more than 45 degrees.
        assertTrue(Math.abs(panel.getColorDegress()) > 45);
        android.util.SparseArray<android.os.Parcelable> state = new android.util.SparseArray<>();
        // State is saved by view id, then restored into the panel of a newly built activity.
        panel.saveHierarchyState(state);
        LightPanelView restored = open().findViewById(R.id.lightPanelView);
        restored.restoreHierarchyState(state);
        restored.draw(canvas);
        assertEquals(panel.getColorDegress(), restored.getColorDegress(), 0.01f);
        later();
        touch(restored, MotionEvent.ACTION_DOWN, c + c * 0.75f, c);
        touch(restored, MotionEvent.ACTION_MOVE, c, c + c * 0.75f);
        // The same drag on the restored panel gives a 240 grey, so the panel came back in white
        // mode with its palette.
        assertEquals(Color.rgb(240, 240, 240), restored.getPanelColor());
    }

    @Test
    public void closeButtonTurnsTheLightOffAndOn() throws Exception {
        MainActivity activity = open();
        BluetoothGatt gatt = connectYH(MAC);
        LightPanelView panel = activity.findViewById(R.id.lightPanelView);
        float w = panel.getWidth();
        // The close button's y, measured up from the bottom edge w: half of 0.04347826 w plus a
        // quarter of 0.47826087 w. At w = 460 that is 460 - 10 - 55 = 395.
        float closeY = w - w * 0.04347826f / 2 - w * 0.47826087f / 4;

        // Each press toggles the light: off writes four zeros, and on writes white at the default
        // brightness.
        touch(panel, MotionEvent.ACTION_DOWN, w / 2, closeY);
        assertTrue(panel.isTurnOff());
        assertArrayEquals(new int[]{0, 0, 0, 0}, written(gatt));
        touch(panel, MotionEvent.ACTION_DOWN, w / 2, closeY);
        assertFalse(panel.isTurnOff());
        assertArrayEquals(new int[]{panel.getDefaultBrihtness() * 255 / 100, 0, 0, 0}, written(gatt));
    }

    @Test
    public void menuOpensModesAndScenesSendTheirColours() {
        MainActivity activity = open();
        BluetoothGatt gatt = connectYH(MAC);

        int[] modes = {R.id.btn_mode_sleep, R.id.btn_mode_mosquito, R.id.btn_mode_interest,
                R.id.btn_mode_karaoke, R.id.btn_mode_nightlight};
        Class<?>[] screens = {SleepModeActivity.class, DriveMosquitoModeActivity.class, InterestModeActivity.class,
                KaraokeModeActivity.class, NightLightModeActivity.class};
        // The two arrays pair by index, so each menu button must start the screen at the same
        // position.
        for (int i = 0; i < modes.length; i++) {
            // The menu is opened anew for each entry and read as the latest dialog.
            activity.findViewById(R.id.ib_right).performClick();
            idle();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            menu.findViewById(modes[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.ib_right).performClick();
        idle();
        // More opens a second dialog with the scenes, which then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mode_more).performClick();
        idle();
        Dialog scenes = ShadowDialog.getLatestDialog();
        assertTrue(scenes.isShowing());
        // Another layout pass leaves the nine scenes where they are.
        View moonButton = scenes.findViewById(R.id.btn_mode_moon);
        // Measuring and laying out the scene menu again at its current size must not move the
        // button.
        View sceneMenu = (View) moonButton.getParent();
        int top = moonButton.getTop();
        sceneMenu.measure(View.MeasureSpec.makeMeasureSpec(sceneMenu.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sceneMenu.getHeight(), View.MeasureSpec.EXACTLY));
        sceneMenu.layout(sceneMenu.getLeft(), sceneMenu.getTop(), sceneMenu.getRight(), sceneMenu.getBottom());
        assertEquals(top, moonButton.getTop());
        scenes.findViewById(R.id.btn_mode_moon).performClick();
        int moon = Color.parseColor(Tools.COLOR_MOON);
        // Moon writes its colour with a white byte of 0, and read writes full white, 255, with no
        // colour.
        assertArrayEquals(new int[]{0, Color.red(moon), Color.green(moon), Color.blue(moon)}, written(gatt));
        scenes.findViewById(R.id.btn_mode_read).performClick();
        assertArrayEquals(new int[]{255, 0, 0, 0}, written(gatt));
    }

    @Test
    public void bluetoothOffClosesEveryConnection() {
        MainActivity activity = open();
        BluetoothGatt gatt = connectYH(MAC);
        assertTrue(bluetooth().isConnected());

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // The service reports no connection, and the light's GATT has been closed.
        assertFalse(bluetooth().isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
