/*
 * Tests the MusicService held by App directly in three areas. First, how next and prev move the
 * position in order, cycle and random modes, including entries with an empty path. Second, how
 * often progress is reported. Third, how phone-state broadcasts pause and resume playback. The
 * service helper loads a fresh local list for each scenario. The prepared helper advances the main
 * looper so the player can finish preparing before isPlaying is checked.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.fenvezo.light.app.App;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.service.MusicService;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MusicService's next and prev in each mode, and phone calls: a call pauses the music and its
 * end resumes it.
 */
public class MusicServiceTest extends LightTestBase {

    /**
     * Idles first so work left from earlier steps runs before the list is replaced. Each non-empty
     * path is made playable, an empty one stays as an entry without a path, and every entry is
     * given a length of 120000 ms.
     */
    private MusicService service(String... paths) {
        idle();
        MusicService service = App.getInstance().getMusicService();
        List<Music> list = new ArrayList<>();
        for (String path : paths) {
            if (!path.isEmpty()) {
                playable(path, 120000);
            }
            list.add(new Music(path, "artist", path, true, 1, 1, 0, 50, 50, false, 120000));
        }
        service.setMusicList(list, MusicService.LOCAL_SCREEN);
        return service;
    }

    /**
     * Advances 50 ms of main-looper time, enough here for a prepared track to report playing.
     */
    private static void prepared() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void nextAndPrevFollowTheMode() {
        // The list is "/a.mp3", "", "/c.mp3". In order mode, next from 0 skips the empty entry and
        // lands on 2, next from 2 goes back to 0, and prev from 0 stays at 0.
        MusicService service = service("/a.mp3", "", "/c.mp3");
        service.setMode(MusicService.MODE_ORDER);
        service.play(0);
        service.next();
        assertEquals(2, service.getCurrentPos());
        assertEquals("/c.mp3", service.getCurrentMusic().getMusic_path());
        service.next();
        assertEquals(0, service.getCurrentPos());
        service.prev();
        assertEquals(0, service.getCurrentPos());

        // In cycle mode, a next followed by a prev returns to position 2.
        service.setMode(MusicService.MODE_CYCLE);
        service.play(2);
        service.next();
        service.prev();
        assertEquals(2, service.getCurrentPos());

        // In random mode, ten draws never land on the empty entry at position 1.
        service.setMode(MusicService.MODE_RANDOM);
        for (int i = 0; i < 10; i++) {
            service.next();
            assertTrue(Arrays.asList(0, 2).contains(service.getCurrentPos()));
        }
        prepared();
        assertTrue(service.isPlaying());

        // An entry without a path is skipped only while the position can move to one with a path.
        service = service("", "/b.mp3");
        service.setMode(MusicService.MODE_ORDER);
        service.play(1);
        // Here the only other entry is empty, yet prev from 1 still moves to 0.
        service.prev();
        assertEquals(0, service.getCurrentPos());
        service.setMode(MusicService.MODE_CYCLE);
        service.next();
        // With every entry empty, next and prev must return, which needs the skip to give up when
        // no entry has a path.
        service = service("", "");
        service.setMode(MusicService.MODE_ORDER);
        service.next();
        service.setMode(MusicService.MODE_RANDOM);
        service.prev();
    }

    @Test
    public void progressIsReportedOnceASecondAfterEachNewTrack() {
        MusicService service = service("/a.mp3", "/b.mp3");
        // Two tracks are played one after the other before the listener is set.
        service.play(0);
        prepared();
        service.play(1);
        prepared();
        final int[] reports = {0};
        service.setListener(new MusicService.MusicServiceListener() {
            @Override
            public void progress(int progress, Music music) {
                reports[0]++;
            }

            @Override
            public void start(Music music) {
            }
        });
        // 2500 ms of looper time must give exactly 2 reports. That means one timer ticking once a
        // second, not a second timer left over from the first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, reports[0]);
    }

    @Test
    public void aCallPausesTheMusicAndItsEndResumesIt() {
        // READ_PHONE_STATE is granted before any phone-state broadcast is sent.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MusicService service = service("/a.mp3");
        service.play(0);
        prepared();
        assertTrue(service.isPlaying());
        TelephonyManager telephony = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call state plus the PHONE_STATE broadcast pauses playback. Idling lets the
        // receiver run.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        App.getInstance().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
        assertFalse(service.isPlaying());

        // Returning to the idle call state resumes playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        App.getInstance().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
        assertTrue(service.isPlaying());

        // Music the user paused stays paused after an outgoing call.
        service.pause();
        // The call state is still idle from the step before, so this PHONE_STATE broadcast would
        // resume music paused by a call but must not resume music the user paused.
        App.getInstance().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        App.getInstance().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
        assertFalse(service.isPlaying());
    }
}
