/*
 * Robolectric tests of InterestModeActivity after connectPothai(MAC). Where music is needed each
 * test seeds the media store with two local songs, plays them through the song list screen, and
 * checks what the screen shows, what MusicManager stores with each song and which colours
 * sentColors() reports. Helpers move the main looper clock, drag seek bars, send a strong
 * accelerometer reading and find the colour wheel inside a dialog.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvezo.light.activity.InterestModeActivity;
import com.fenvezo.light.activity.MusicListActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.model.dao.MusicManager;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.ColorPickerView;
import com.fenvezo.light.widget.swipe.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/**
 * The interest screen's music-rhythm and speech-rhythm tabs.
 */
public class InterestModeTest extends LightTestBase {
    static final String MAC = "66:22:33:44:55:01";
    static final int ORANGE = Color.parseColor("#b66f00");

    private static void later(int ms) {
        // Moves the main looper's clock on by ms and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user taps these rows of the local songs on the list screen. */
    private static MusicService playLocalSongs(int... rows) throws Exception {
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        SwipeMenuListView songs = list.findViewById(R.id.swipeListView);
        // The list screen must have loaded both local songs before a row can be tapped.
        waitFor(() -> songs.getCount() == 2);
        for (int row : rows) {
            // Taps by position alone; the view argument is null.
            songs.performItemClick(null, row, 0);
            later(50);
        }
        return App.getInstance().getMusicService();
    }

    private static void slide(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the callback is fired by hand, as a
        // finger lifting off would fire it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void tabsSwitchAndBackStopsMusicAndLight() throws Exception {
        mediaStore(new Object[]{"One.mp3", "A", "/sdcard/one.mp3", 180000}, new Object[]{"Two.mp3", "B", "/sdcard/two.mp3", 180000});
        idle();
        connectPothai(MAC);
        InterestModeActivity activity = Robolectric.buildActivity(InterestModeActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        // The music tab is the one selected when the screen opens.
        assertEquals(activity.getString(R.string.music_rhythm), title.getText().toString());
        assertTrue(activity.findViewById(R.id.tv_music).isSelected());
        activity.findViewById(R.id.tv_speech).performClick();
        idle();
        assertEquals(activity.getString(R.string.speech_rhythm), title.getText().toString());
        assertTrue(activity.findViewById(R.id.seek_bar).isShown());
        activity.findViewById(R.id.tv_music).performClick();
        idle();

        MusicService music = playLocalSongs(0);
        assertTrue(music.isPlaying());
        activity.findViewById(R.id.btn_back).performClick();
        // Back stops the song at once, before the activity finishes.
        assertFalse(music.isPlaying());
        assertTrue(activity.isFinishing());
        // After a short wait the log is cleared, and 600 ms more with no colours shows the light
        // effect stopped along with the screen.
        Thread.sleep(100);
        ShadowLog.clear();
        Thread.sleep(600);
        assertTrue(sentColors().isEmpty());
    }

    @Test
    public void musicRhythmPlaysAndSavesTheLightEffectWithTheSong() throws Exception {
        mediaStore(new Object[]{"One.mp3", "A", "/sdcard/one.mp3", 180000}, new Object[]{"Two.mp3", "B", "/sdcard/two.mp3", 180000});
        idle();
        connectPothai(MAC);
        ActivityController<InterestModeActivity> controller = Robolectric.buildActivity(InterestModeActivity.class).setup();
        InterestModeActivity activity = controller.get();
        // With nothing playing, the play button opens the song list instead.
        activity.findViewById(R.id.iv_pause_play).performClick();
        assertEquals(MusicListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MusicService music = playLocalSongs(0);
        // Pause and resume make the screen show the playing song: title One from One.mp3, and the
        // play icon at level 1.
        controller.pause().resume();
        assertEquals("One", ((TextView) activity.findViewById(R.id.content).findViewById(R.id.tv_music)).getText().toString());
        assertEquals(1, ((ImageView) activity.findViewById(R.id.iv_pause_play)).getDrawable().getLevel());

        ShadowLog.clear();
        activity.findViewById(R.id.tv_three_breath).performClick();
        slide(activity.findViewById(R.id.seek_bar_brightness), 80);
        Music saved = MusicManager.find("/sdcard/one.mp3");
        // The chosen effect and brightness are stored on the song's record at once, found by its
        // path.
        assertEquals(2, saved.getLight_model());
        assertEquals(80, saved.getLight_brightness());
        waitFor(() -> !sentColors().isEmpty());
        assertEquals(Tools.calculateColor(5, ORANGE), (int) sentColors().get(0));

        activity.findViewById(R.id.iv_mode).performClick();
        assertEquals(MusicService.MODE_CYCLE, music.getMode());
        assertEquals(1, ((ImageView) activity.findViewById(R.id.iv_mode)).getDrawable().getLevel());

        activity.findViewById(R.id.iv_pause_play).performClick();
        // 400 ms of looper time let the pause take effect; the play icon then drops to level 0.
        later(400);
        assertFalse(music.isPlaying());
        assertEquals(0, ((ImageView) activity.findViewById(R.id.iv_pause_play)).getDrawable().getLevel());

        // Played again from a freshly loaded list, the song brings its stored effect back.
        playLocalSongs(1);
        ShadowLog.clear();
        playLocalSongs(0);
        waitFor(() -> !sentColors().isEmpty());
        assertEquals(Tools.calculateColor(5, ORANGE), (int) sentColors().get(0));

        // At brightness 20 the red and the three-colour breath still reach the lights, and each
        // sees its stop, so that the next effect does too.
        activity.findViewById(R.id.tv_red_breath).performClick();
        slide(activity.findViewById(R.id.seek_bar_brightness), 20);
        ShadowLog.clear();
        waitFor(() -> !sentColors().isEmpty());
        activity.findViewById(R.id.tv_three_breath).performClick();
        ShadowLog.clear();
        waitFor(() -> !sentColors().isEmpty());
        ShadowLog.clear();
        slide(activity.findViewById(R.id.seek_bar_brightness), 60);
        waitFor(() -> !sentColors().isEmpty());
        controller.pause();
    }

    @Test
    public void colourPickerAndShakeSkip() throws Exception {
        mediaStore(new Object[]{"One.mp3", "A", "/sdcard/one.mp3", 180000}, new Object[]{"Two.mp3", "B", "/sdcard/two.mp3", 180000});
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered before the screen opens, so shake detection has a sensor
        // to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        idle();
        connectPothai(MAC);
        ActivityController<InterestModeActivity> controller = Robolectric.buildActivity(InterestModeActivity.class).setup();
        InterestModeActivity activity = controller.get();
        MusicService music = playLocalSongs(0);
        controller.pause().resume();

        activity.findViewById(R.id.tv_single).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView picker = findPicker((ViewGroup) dialog.getWindow().getDecorView());
        // Wheel centre; a touch at (c + 0.9c, c) lies on the right at hue 0 and saturation 0.9,
        // the colour built as picked below.
        float c = picker.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c + c * 0.9f, c, 0));
        ShadowLog.clear();
        // After btn_p, red is compared with a tolerance of 3, so small rounding in the stored
        // colour still passes.
        dialog.findViewById(R.id.btn_p).performClick();
        int picked = Color.HSVToColor(new float[]{0f, 0.9f, 1f});
        assertEquals(5, MusicManager.find("/sdcard/one.mp3").getLight_model());
        waitFor(() -> !sentColors().isEmpty());
        assertEquals(Tools.calculateColor(5, MusicManager.find("/sdcard/one.mp3").getLight_color()), (int) sentColors().get(0));
        assertEquals(Color.red(picked), Color.red(MusicManager.find("/sdcard/one.mp3").getLight_color()), 3);

        int saved = MusicManager.find("/sdcard/one.mp3").getLight_color();
        activity.findViewById(R.id.tv_single).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        picker = findPicker((ViewGroup) dialog.getWindow().getDecorView());
        // A touch at (c - 0.9c, c) picks hue 180; leaving with btn_n must keep the stored colour,
        // even after the brightness changes.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c - c * 0.9f, c, 0));
        dialog.findViewById(R.id.btn_n).performClick();
        slide(activity.findViewById(R.id.seek_bar_brightness), 70);
        assertEquals(saved, MusicManager.find("/sdcard/one.mp3").getLight_color());

        music.setMode(MusicService.MODE_ORDER);
        // Both the real clock and the looper clock are moved on before the shake, so the skip is
        // checked well after the song started.
        Thread.sleep(1100);
        later(1500);
        // In order mode a shake skips from the first local song to the second.
        shake(sensors);
        later(50);
        assertEquals("/sdcard/two.mp3", music.getCurrentMusic().getMusic_path());

        activity.findViewById(R.id.tv_speech).performClick();
        idle();
        Thread.sleep(1100);
        // On the speech tab a shake no longer skips: music stops and two.mp3 stays the current
        // song.
        shake(sensors);
        later(400);
        assertFalse(music.isPlaying());
        assertEquals("/sdcard/two.mp3", music.getCurrentMusic().getMusic_path());
        controller.pause().stop().destroy();
    }

    private static void shake(SensorManager sensors) {
        // 20 on the x axis and 0 elsewhere, sent to every registered listener; the same reading
        // stands for one shake wherever it is used.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{20f, 0f, 0f}).build());
    }

    private static ColorPickerView findPicker(ViewGroup group) {
        // Depth-first search that returns the first ColorPickerView found, or null when the tree
        // has none.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ColorPickerView) {
                return (ColorPickerView) group.getChildAt(i);
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                ColorPickerView found = findPicker((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void speechRhythmTurnsTheMicrophoneLevelIntoColours() throws Exception {
        idle();
        connectPothai(MAC);
        // The static ShadowMicrophone amplitude is set before the screen opens and reset to 0 at
        // the end, since it outlives this test.
        ShadowMicrophone.amplitude = 33767;
        ActivityController<InterestModeActivity> controller = Robolectric.buildActivity(InterestModeActivity.class).setup();
        InterestModeActivity activity = controller.get();
        activity.findViewById(R.id.tv_speech).performClick();
        idle();
        waitFor(() -> sentColors().contains(Tools.calculateColor(25, Color.RED)));

        slide(activity.findViewById(R.id.seek_bar), 10);
        // A short sleep before clearing the log drops colours sent before the slide, so the first
        // colour checked is at the new setting.
        Thread.sleep(150);
        ShadowLog.clear();
        waitFor(() -> !sentColors().isEmpty());
        assertEquals(Tools.calculateColor(3, Color.RED), (int) sentColors().get(0));
        controller.pause().stop().destroy();
        ShadowMicrophone.amplitude = 0;
    }
}
