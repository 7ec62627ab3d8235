/*
 * Exercises the song list screen in two ways: the local tab is fed by a simulated media store, and
 * the online tab is served by the local vendor server. The tests tap rows to play and pause songs,
 * then check MusicService and the colours sent to a connected light. They also hide and restore
 * songs through the swipe menu and the sync button, and cover the online tab's network-error,
 * no-data and reload states. Loading and syncing finish asynchronously, so each step waits with
 * waitFor or idles the main looper before asserting.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenvezo.light.activity.MusicListActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.model.dao.MusicManager;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.LoadPageView;
import com.fenvezo.light.widget.swipe.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import vendor.VendorServer;

/**
 * The local and the online song lists.
 */
public class MusicListTest extends LightTestBase {
    static final String MAC = "55:22:33:44:55:01";

    /**
     * The list is laid out first so the row views exist. The given position is used both as the
     * child index and as the adapter position, so it only matches while the first row is visible.
     * The 50 ms of looper time lets playback work posted by the click run.
     */
    private static void tap(ListView list, int position) {
        laidOut(list).performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The song list screen with its online tab open. */
    private static ActivityController<MusicListActivity> online() {
        ActivityController<MusicListActivity> controller = Robolectric.buildActivity(MusicListActivity.class).setup();
        // Clicking tv_online switches to the online tab. Idling lets the resulting main-thread
        // work run before the caller looks up the list.
        controller.get().findViewById(R.id.tv_online).performClick();
        idle();
        return controller;
    }

    @Test
    public void localSongsAreListedPlayedHiddenAndSynced() throws Exception {
        // Of these four songs, only the one lasting 60999 ms is left out of both the list and
        // MusicManager, while songs of 180000 ms and longer are kept.
        mediaStore(new Object[]{"Song A.mp3", "Artist A", "/sdcard/a.mp3", 180000},
                new Object[]{"Short.mp3", "Artist B", "/sdcard/short.mp3", 60999},
                new Object[]{"Song C.mp3", "Artist C", "/sdcard/c.mp3", 200000},
                new Object[]{"Song D.mp3", "Artist D", "/sdcard/d.mp3", 190000});
        connectPothai(MAC);
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        SwipeMenuListView list = activity.findViewById(R.id.swipeListView);
        // The media store is read asynchronously, so the row count is awaited before the names are
        // checked.
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("Song A.mp3", "Song C.mp3", "Song D.mp3"), texts(laidOut(list), R.id.tv_name));
        assertEquals(3, MusicManager.findAll(true).size());

        MusicService music = App.getInstance().getMusicService();
        // Row 2 is Song D. Tapping it must start playback, and the second colour sent to the light
        // must equal Tools.calculateColor(10, Color.RED).
        tap(list, 2);
        assertTrue(music.isPlaying());
        assertEquals("/sdcard/d.mp3", music.getCurrentMusic().getMusic_path());
        waitFor(() -> sentColors().size() >= 2);
        assertEquals(Tools.calculateColor(10, Color.RED), (int) sentColors().get(1));

        // Hiding a song above the playing one; the list opened again still marks the playing song.
        SearchActivityTest.swipeLeft(list, 0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // Deleting row 0 hides Song A: the row count drops to 2, but MusicManager still finds the
        // song and only flags it as deleted.
        waitFor(() -> list.getCount() == 2);
        assertTrue(MusicManager.find("/sdcard/a.mp3").isDeleted());
        activity.findViewById(R.id.tv_back).performClick();
        activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        SwipeMenuListView again = activity.findViewById(R.id.swipeListView);
        waitFor(() -> again.getCount() == 2);
        // After reopening, Song D has moved up to row 1 and is still marked as the playing song.
        assertTrue(laidOut(again).getChildAt(1).findViewById(R.id.tv_status).isSelected());

        // Tapping the playing row pauses it. After a 100 ms settle, no colour may be sent during
        // the next 600 ms, so pausing also stops the colour updates.
        tap(again, 1);
        assertFalse(music.isPlaying());
        Thread.sleep(100);
        int sent = sentColors().size();
        Thread.sleep(600);
        assertEquals(sent, sentColors().size());
        // A second tap on the same row resumes the song.
        tap(again, 1);
        assertTrue(music.isPlaying());

        // The list is laid out while the sync runs, before its result is on the main thread.
        activity.findViewById(R.id.tv_sync).performClick();
        Thread.sleep(500);
        again.layout(0, 0, 320, 600);
        // The sync restores the hidden song: there are three rows again, the deleted flag is
        // cleared and Song D is back at row 2 with its mark.
        waitFor(() -> again.getCount() == 3);
        assertFalse(MusicManager.find("/sdcard/a.mp3").isDeleted());
        assertTrue(laidOut(again).getChildAt(2).findViewById(R.id.tv_status).isSelected());
        // Deleting the playing song is refused with the can_not_delete toast, and its record stays
        // undeleted.
        SearchActivityTest.swipeLeft(again, 2);
        ((ViewGroup) again.getChildAt(2)).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.can_not_delete), ShadowToast.getTextOfLatestToast());
        assertFalse(MusicManager.find("/sdcard/d.mp3").isDeleted());
    }

    @Test
    public void onlineSongsAreListedInGroupsAndPlayed() throws Exception {
        // Makes the Soft Glow file playable with a length of 201000 ms before the online tab
        // loads.
        playable("http://file.lightapp.example/music/soft-glow.mp3", 201000);
        idle();
        MusicListActivity activity = online().get();
        ListView list = activity.findViewById(R.id.listView);
        // The seven rows mix group captions and songs in server order.
        waitFor(() -> list.getCount() == 7);
        assertEquals(Arrays.asList("Prelude", "Morning Light", "Soft Glow", "Excite", "Party Lights", "Slow",
                "Night Drive"), texts(laidOut(list), R.id.tv_name));

        // A view made for row 0 is passed back in as the recycled view for row 2. The song row
        // built from it must still show tv_time.
        View caption = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, caption, list).findViewById(R.id.tv_time).getVisibility());

        // The light is connected only after the list has loaded. Tapping row 2 plays Soft Glow and
        // sends the same second colour as the local case.
        connectPothai(MAC);
        tap(list, 2);
        MusicService music = App.getInstance().getMusicService();
        assertTrue(music.isPlaying());
        assertEquals("Soft Glow", music.getCurrentMusic().getMusic_name());
        waitFor(() -> sentColors().size() >= 2);
        assertEquals(Tools.calculateColor(10, Color.RED), (int) sentColors().get(1));
        // Tapping the same row again pauses, and a third tap resumes.
        tap(list, 2);
        assertFalse(music.isPlaying());
        tap(list, 2);
        assertTrue(music.isPlaying());
    }

    @Test
    public void anOnlineListThatCannotLoadShowsTheNetworkErrorOrIsLeftAlone() throws Exception {
        idle();
        // With the server stopped, the request fails and the load page shows its network error.
        // The finally block restarts the server even if the wait fails, so the second half of the
        // test and later tests can reach it.
        server.stop(0);
        try {
            MusicListActivity activity = online().get();
            LoadPageView page = activity.findViewById(R.id.load_pageg_view);
            waitFor(() -> page.findViewById(R.id.ll_network_error).getVisibility() == View.VISIBLE);
        } finally {
            startServer();
        }
        // The screen is left before the answer comes.
        online().pause().stop().destroy();
        // The 500 ms lets the request finish after the screen is destroyed. Idling then delivers
        // its result to the destroyed screen, and this must not throw.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void anEmptyOnlineListShowsNoDataAndATapAsksAgain() throws Exception {
        // Builds a server data folder holding the stub device-names.txt and a songs.json
        // containing an empty array. The server is restarted with it on a free port (0), and
        // http.proxyPort is pointed at that port.
        File data = Files.createTempDirectory("vendor").toFile();
        Files.copy(new File("stubs/vendor/device-names.txt").toPath(), new File(data, "device-names.txt").toPath());
        File songs = new File(data, "songs.json");
        Files.write(songs.toPath(), "[]".getBytes());
        server.stop(0);
        server = VendorServer.start(0, data);
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        idle();
        MusicListActivity activity = online().get();
        LoadPageView page = activity.findViewById(R.id.load_pageg_view);
        waitFor(() -> page.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);

        // songs.json is replaced with the full stub, so tapping the no-data page asks again, loads
        // seven rows and hides the page.
        Files.copy(new File("stubs/vendor/songs.json").toPath(), songs.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        page.performClick();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 7);
        assertEquals(View.GONE, page.getVisibility());
    }
}
