/*
 * Player screen tied to the shared MusicService from App. On open it copies the current track's
 * duration, position, title, play state and mode into the seek bar, console and disk, and
 * registers itself as the service listener. With no service it shows a toast and finishes. Console
 * and seek bar events go to the service, service callbacks update the views, and the listener is
 * removed in onDestroy.
 */
package com.fenvezo.light.activity;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.widget.LightDiskView;
import com.fenvezo.light.widget.MusicConsoleLayout;
import com.fenvezo.light.widget.MusicSeekBar;

public class MusicPlayerActivity extends BaseActivity implements MusicConsoleLayout.OnMusicConsoleListener, MusicSeekBar.OnMusicSeekBarListener, MusicService.MusicServiceListener {

    LightDiskView mDiskView;
    MusicSeekBar mSeekBar;
    MusicConsoleLayout mConsoleLayout;
    private MusicService mService;
    /**
     * Cleared while the user drags the seek bar, so progress callbacks do not move the thumb under
     * the finger.
     */
    private boolean updateSeekBar = true;
    /**
     * Whether the music played when the drag began, so that only then the end of the drag resumes
     * it.
     */
    private boolean playingBeforeSeek;
    @Override
    protected void initView() {
        mDiskView = (LightDiskView) findViewById(R.id.diskView);
        mSeekBar = (MusicSeekBar) findViewById(R.id.seekBar);
        mConsoleLayout = (MusicConsoleLayout) findViewById(R.id.consoleLayout);
        mService = App.getInstance().getMusicService();
        if (mService != null) {
            Music currentMusic = mService.getCurrentMusic();
            mService.setListener(this);
            // Without a current track the duration is left unset, but the position and mode are
            // still shown.
            if (currentMusic != null)
                mSeekBar.setDuration(currentMusic.getDuration());
            mSeekBar.setPassed(mService.getCurrentPro());
            if (currentMusic != null) {
                setToolbarTitle(currentMusic.getMusic_name());
                if (mService.isPlaying()) {
                    mConsoleLayout.setPlayState(mService.isPlaying());
                    // The disk rotates only while playing, at the same 3000 as in onPlayClick and
                    // start.
                    mDiskView.startRotate(3 * 1000);
                }
            }
            mConsoleLayout.setMode(mService.getMode());
        } else {
            showToast("音乐服务初始化失败");
            finish();
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {
        mConsoleLayout.setOnMusicConsoleListener(this);
        mSeekBar.setOnMusicSeekBarListener(this);
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_music_player;
    }

    @Override
    protected String setToolbarTitle() {
        return "音乐播放器";
    }

    @Override
    public void onModeClick(int mode) {
        mService.setMode(mode);
    }

    @Override
    public void onPreClick() {
        mService.prev();
    }

    @Override
    public void onPlayClick(boolean isPlaying) {
        // Rotation follows the service's state before the toggle, not the isPlaying argument. If
        // it was playing, the disk pauses and pauseOrPlay pauses the music; otherwise the disk
        // starts and the music resumes.
        if (mService.isPlaying()) {
            mDiskView.pauseRotate();
        } else {
            mDiskView.startRotate(3 * 1000);
        }
        mService.pauseOrPlay();
    }

    @Override
    public void onNextClick() {
        mService.next();
    }

    @Override
    public void onListClick() {
        finish();
    }

    @Override
    public void onPreSeek(long pre) {
        playingBeforeSeek = mService.isPlaying();
        // Playback is paused for the whole drag; onEndSeek resumes it only if it was playing when
        // the drag began.
        mService.pause();
        updateSeekBar = false;//此时停止更新seekbar
    }

    @Override
    public void onEndSeek(long progress) {
        // Seeks to the dropped position, then resumes the music if the drag paused it, and
        // re-enables progress updates.
        mService.seek((int) progress);
        if (playingBeforeSeek)
            mService.pauseOrPlay();
        updateSeekBar = true;
    }

    @Override
    protected void onDestroy() {
        // mService is null when the service was missing at start, so there is no listener to
        // remove.
        if (mService != null)
            mService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void progress(final int postion, final Music music) {
        // Callbacks that arrive during a drag are dropped; the next one after onEndSeek moves the
        // bar again.
        if (updateSeekBar)
            mSeekBar.setPassed(postion);
    }

    @Override
    public void start(final Music currentMusic) {
        // Runs when the service starts a track. It repeats the view setup from initView so title,
        // duration, position and disk follow the new track.
        if (currentMusic != null)
            mSeekBar.setDuration(currentMusic.getDuration());
        mSeekBar.setPassed(mService.getCurrentPos());
        if (currentMusic != null) {
            setToolbarTitle(currentMusic.getMusic_name());
            if (mService.isPlaying()) {
                mConsoleLayout.setPlayState(mService.isPlaying());
                mDiskView.startRotate(3 * 1000);
            }
        }
        mConsoleLayout.setMode(mService.getMode());
    }
}
