/*
 * Drives the karaoke screen's cloud web page, its local song list and the music player on
 * Robolectric, and checks what each reaches in the app's MusicService. myMusic fills the media
 * store with two songs, opens the my-music tab and waits for both rows, and the list and player
 * tests start from there. After each tap on the list or a player button, a short run of the main
 * looper lets posted work land before the service's state is read.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvezo.light.activity.KaraokeModeActivity;
import com.fenvezo.light.activity.MusicPlayerActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.widget.MusicSeekBar;
import com.fenvezo.light.widget.ProgressWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * The cloud page, my music and the player.
 */
public class KaraokeTest extends LightTestBase {

    /**
     * Advances the main looper 50 ms, so that delayed work posted by a tap, such as starting a
     * song or moving to the next one, has run before the service is checked.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void cloudPageLoadsInEnglish() {
        // Settles work already posted on the main looper before the activity is built.
        idle();
        KaraokeModeActivity activity = Robolectric.buildActivity(KaraokeModeActivity.class).setup().get();
        ProgressWebView web = activity.findViewById(R.id.webview);
        // The last URL the web view loaded carries the language folder, which is en under the
        // default qualifiers.
        assertEquals("http://vendor.example/musicModule/en/zhuye_android.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "zh")
    public void cloudPageLoadsInChineseInChina() {
        // Under the zh qualifier, the folder in the loaded URL becomes ch.
        idle();
        KaraokeModeActivity activity = Robolectric.buildActivity(KaraokeModeActivity.class).setup().get();
        ProgressWebView web = activity.findViewById(R.id.webview);
        assertEquals("http://vendor.example/musicModule/ch/zhuye_android.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Puts two songs in the media store, opens the activity, switches to the my-music tab and then
     * polls until the adapter holds both rows. A single idle may not be enough for the rows to
     * appear, so waitFor keeps idling and sleeping until they do. The durations of 180000 and
     * 120000 ms give the player test a known length.
     */
    private static KaraokeModeActivity myMusic() throws Exception {
        mediaStore(new Object[]{"One.mp3", "A", "/sdcard/one.mp3", 180000}, new Object[]{"Two.mp3", "B", "/sdcard/two.mp3", 120000});
        idle();
        KaraokeModeActivity activity = Robolectric.buildActivity(KaraokeModeActivity.class).setup().get();
        activity.findViewById(R.id.tv_my_music).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 2);
        return activity;
    }

    @Test
    public void myMusicListsLocalSongsAndATapPlaysAndOpensThePlayer() throws Exception {
        KaraokeModeActivity activity = myMusic();
        ListView list = activity.findViewById(R.id.listview);
        // Rows exist as children only after laidOut lays the list out, and the names come out in
        // the order the media store gave them.
        assertEquals(Arrays.asList("One.mp3", "Two.mp3"), texts(laidOut(list), R.id.tv_name));

        // Clicks the second row (position 1), so the service must hold /sdcard/two.mp3 afterwards.
        list.performItemClick(list.getChildAt(1), 1, 0);
        later();
        // Reads the service the app itself holds, not one built by the test.
        MusicService music = App.getInstance().getMusicService();
        assertTrue(music.isPlaying());
        assertEquals("/sdcard/two.mp3", music.getCurrentMusic().getMusic_path());
        // The tap also starts MusicPlayerActivity, and the next started intent names it.
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerShowsTheSongAndControlsTheService() throws Exception {
        KaraokeModeActivity karaoke = myMusic();
        ((ListView) karaoke.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // After a tap on the first row, One.mp3 plays, so the freshly built player shows its title
        // and the 180000 ms duration set in myMusic.
        later();
        MusicService music = App.getInstance().getMusicService();
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        assertEquals("One.mp3", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        MusicSeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(180000, seekBar.getDuration());

        // The play button toggles: the first click pauses the playing song and the second resumes
        // it.
        player.findViewById(R.id.play).performClick();
        assertFalse(music.isPlaying());
        player.findViewById(R.id.play).performClick();
        assertTrue(music.isPlaying());

        // The seek bar is measured, laid out and drawn at 320 x 40 px, so that its geometry exists
        // before the touches below.
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 320, 40);
        seekBar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 40, android.graphics.Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A press at x 160, half of 320 px, pauses playback while the finger is down, and the
        // release seeks and resumes.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
        assertFalse(music.isPlaying());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 20, 0));
        idle();
        assertTrue(music.isPlaying());
        // The service position must match the bar's passed time within 1000 ms. Half of 180000
        // would be 90000 ms, but only the wide range 30000 to 150000 is asserted rather than an
        // exact value.
        assertEquals(seekBar.getPassed(), music.getCurrentPro(), 1000);
        assertTrue(seekBar.getPassed() > 30000 && seekBar.getPassed() < 150000);
        // A drag on paused music leaves it paused.
        player.findViewById(R.id.play).performClick();
        // x 80 is a quarter of the width; since the music was paused just before, this drag must
        // not restart playback.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 20, 0));
        assertFalse(music.isPlaying());
        // Resumes playback before the mode and skip checks.
        player.findViewById(R.id.play).performClick();

        // The mode button advances from the service's mode, order (2), to random, then cycle.
        player.findViewById(R.id.play_mode).performClick();
        assertEquals(MusicService.MODE_RANDOM, music.getMode());
        player.findViewById(R.id.play_mode).performClick();
        assertEquals(MusicService.MODE_CYCLE, music.getMode());
        // In cycle mode, next stays on the current song, so the path is still /sdcard/one.mp3.
        player.findViewById(R.id.play_next).performClick();
        later();
        assertEquals("/sdcard/one.mp3", music.getCurrentMusic().getMusic_path());
        // Back in order mode, next moves to Two.mp3 and previous returns to One.mp3, and the
        // player's title follows the service.
        music.setMode(MusicService.MODE_ORDER);
        player.findViewById(R.id.play_next).performClick();
        later();
        assertEquals("Two.mp3", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        player.findViewById(R.id.play_pre).performClick();
        later();
        assertEquals("/sdcard/one.mp3", music.getCurrentMusic().getMusic_path());

        // The list button finishes the player activity.
        player.findViewById(R.id.play_list).performClick();
        assertTrue(player.isFinishing());
    }
}
