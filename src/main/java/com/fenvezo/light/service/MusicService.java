/*
 * Plays a list of Music entries through one MediaPlayer inside a bound service and reports
 * playback to registered listeners. A caller binds, takes the instance from LocalBinder, hands
 * over a list with setMusicList and starts a track with play(position). play resets the player and
 * prepares it asynchronously. onPrepared then starts playback, tells listeners, and begins a
 * handler loop that reports the position every second. On completion, next() picks the following
 * index by mode and skips entries with an empty path. A phone-state receiver pauses during calls
 * and resumes afterwards, but only when it was the one that paused.
 */
package com.fenvezo.light.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenvezo.light.model.bean.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音乐服务类 用于音乐准备、播放、切换等操作
 */

public class MusicService extends Service {

    /**
     * Screen values are only stored and returned by setMusicList and getCurrentScreen; nothing in
     * this service branches on them.
     */
    public static final int LOCAL_SCREEN = 0;
    public static final int ON_LINE_SCREEN = 1;
    /**
     * Playback modes read by generateNextPosition and generatePrePosition; MODE_CYCLE matches no
     * case there, so the index stays put and the same entry replays.
     */
    public static final int MODE_RANDOM = 0;
    public static final int MODE_CYCLE = 1;
    public static final int MODE_ORDER = 2;
    private List<Music> musicList;
    private List<MusicServiceListener> listenerList;
    private Music currentMusic;
    /**
     * Index into musicList of the entry being played; -1 until a track is picked, and the progress
     * loop runs only while it lies inside the list.
     */
    private int currentPos;
    private MediaPlayer player;
    private Binder mBinder = new LocalBinder();
    private Handler handler;
    private int mode;
    private int currentScreen;
    private PhoneStatReceiver mPhoneStatReceiver;
    /**
     * Set when the phone receiver pauses playback, so that only a pause caused by a call is undone
     * once the line goes idle.
     */
    private boolean startReady=false;

    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isMusicListEmpty() {
        return musicList.isEmpty();
    }



    /**
     * Listeners are kept in the order they were added, and the same one added twice gets each call
     * twice.
     */
    public void setListener(MusicServiceListener listener) {
        listenerList.add(listener);
    }

    /**
     * The null check covers calls after onDestroy, which clears listenerList.
     */
    public void removeListener(MusicServiceListener listener) {
        if (listenerList != null) {
            listenerList.remove(listener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        musicList = new ArrayList<>();
        listenerList = new ArrayList<>();
        currentMusic = null;
        currentPos = -1;
        mode=MODE_RANDOM;

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mPhoneStatReceiver = new PhoneStatReceiver();
        registerReceiver(mPhoneStatReceiver, mFilter);


        if (player == null) {
            player = new MediaPlayer();
            // A finished track advances the playlist according to the current mode.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    next();
                }
            });

            // Returning false makes MediaPlayer go on to call the completion listener after an
            // error, so an error also leads to next().
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Reached once the prepareAsync started in play(Music) has finished.
                    player.start();


                    // One progress loop at a time: a loop left from the previous track is dropped.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                    // Listeners get the entry at currentPos, not the Music passed to play, so
                    // play(Music) called directly reports whatever position was last set.
                    for (MusicServiceListener listener : listenerList) {
                        listener.start(musicList.get(currentPos));
                    }

                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });
        }
        // 每秒向监听者回报一次播放进度
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The loop stops itself once currentPos leaves the list, for instance after
                // setMusicList swaps in a shorter list; the next prepared track restarts it.
                if (player!=null&&currentPos<musicList.size()&&currentPos>-1){
                    for (MusicServiceListener listener : listenerList) {

                        listener.progress(player.getCurrentPosition(),musicList.get(currentPos));
                    }
                    handler.sendEmptyMessageDelayed(0,1000);
                }
            }
        };
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Keeps the given list reference itself and leaves currentPos unchanged, so the old index may
     * now point at a different entry.
     */
    public void setMusicList(List<Music> list, int currentScreen) {
        musicList = list;
        this.currentScreen = currentScreen;

    }

    public List<Music> getMusicList() {
        return musicList;
    }

    public Music getCurrentMusic() {
        return currentMusic;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    /**
     * Sets currentPos before playing so that onPrepared and the progress loop report this entry;
     * an index outside the list throws from get.
     */
    public void play(int position) {
        Music music = musicList.get(position);
        currentPos = position;
        play(music);
    }

    public void seek(int duration) {
        player.seekTo(duration);
    }

    public void play(Music music) {
        try {
            // Stop and reset return the player to the idle state, the only state in which
            // setDataSource may be called; an IOException from a bad path is only printed, and
            // nothing plays.
            stop();
            currentMusic = music;
            player.setDataSource(music.getMusic_path());
            // Preparation finishes off the calling thread, and playback begins in onPrepared.
            player.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only currentMusic, not currentPos or the player; a bad index is caught and printed,
     * and currentMusic stays as it was.
     */
    public void setCurrentMusic(int position) {
        if (musicList.size() != 0) {
            try {
                currentMusic = musicList.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public int getCurrentPro() {
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }


    private void generateNextPosition() {
        switch (mode) {
            case MODE_RANDOM:
                // Any index from 0 to size-1, including the current one.
                currentPos = new Random().nextInt(musicList.size()) ;
                break;
            case MODE_ORDER:
                // Wraps past the end: with three entries, index 2 becomes 3, which is past 2, so
                // it goes back to 0.
                if (++currentPos > (musicList.size() - 1)) {
                    currentPos = 0;
                }
                break;

        }
    }


    private void generatePrePosition() {
        switch (mode) {
            case MODE_RANDOM:
                currentPos = new Random().nextInt(musicList.size()) ;
                break;
            case MODE_ORDER:
                // Unlike the forward case there is no wrap: from index 0 it stays at 0.
                if (--currentPos < 0) {
                    currentPos = 0;
                }
                break;

        }
    }

    public void next() {
        if (musicList.size() != 0) {
            // lastPos lets canSkipFrom tell whether the index moved.
            int lastPos = currentPos;
            generateNextPosition();
            Music music = musicList.get(currentPos);
            // Entries with an empty path are skipped by choosing another position, while one with
            // a path exists and the position can still move.
            if (TextUtils.isEmpty(music.getMusic_path())) {
                if (canSkipFrom(lastPos))
                    next();
            } else {
                play(music);
            }
        }
    }

    public void prev() {
        if (musicList.size() != 0) {
            int lastPos = currentPos;
            generatePrePosition();
            Music music = musicList.get(currentPos);
            if (TextUtils.isEmpty(music.getMusic_path())) {
                if (canSkipFrom(lastPos))
                    prev();
            } else {
                play(music);
            }
        }
    }


    /**
     * Whether another entry can be tried after an empty path: one with a path exists, and the
     * position can still move from lastPos (random mode may pick any entry).
     */
    private boolean canSkipFrom(int lastPos) {
        // In cycle mode, or in order mode going back from index 0, the index did not move, so
        // recursing would pick the same empty entry again and again.
        if (mode != MODE_RANDOM && currentPos == lastPos) {
            return false;
        }
        // At least one entry with a path must exist; otherwise random mode would keep recursing
        // without end.
        for (Music music : musicList) {
            if (!TextUtils.isEmpty(music.getMusic_path())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles by the player's own state; the phone receiver uses it to resume and relies on
     * playback being paused at that point.
     */
    public void pauseOrPlay() {
        if (isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /**
     * Leaves the player idle, which play needs before it can set a new data source.
     */
    public void stop() {


        player.stop();
        player.reset();
    }

    @Override
    public void onDestroy() {
        Log.e("TAG", "onDestroy: musicService ondestory" );
        stop();

        // Release frees the native player, which cannot be reused, so the reference is cleared
        // along with both lists.
        player.release();
        player = null;
        musicList = null;
        listenerList = null;

        unregisterReceiver(mPhoneStatReceiver);

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Returned from onBind so that clients in the same process get this service object and call it
     * directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getMusicService() {
            return MusicService.this;
        }
    }

    /**
     * progress is called every second with the position in milliseconds; start is called once per
     * prepared track.
     */
    public interface MusicServiceListener {
        void progress(int progress,Music music);

        void start(Music music);
    }

    private class PhoneStatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An outgoing call pauses at once; any other broadcast is a phone-state change, read
            // from the current call state.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
               if (isPlaying()) {
                   pause();
                   startReady=true;
               }
            } else {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Service.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    // Returning to idle resumes only if a call paused playback, then clears the
                    // flag so a later idle does not start music the user paused.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (startReady){
                            pauseOrPlay();
                            startReady=false;
                        }
                        break;
                    // Ringing and an active call both pause playback and mark the pause as caused
                    // by a call.
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (isPlaying()){
                            pause();
                            startReady=true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
