/*
 * Horizontal bar of five image buttons from one layout: play mode, previous, play/pause, next and
 * list. The mode and play buttons change local state before the listener is told, so callbacks
 * receive the new value; the other three only forward the tap. setMode and setPlayState let the
 * owner set that state without firing the listener.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenvezo.light.R;

public class MusicConsoleLayout extends LinearLayout implements View.OnClickListener{

    /**
     *播放模式
     * */
    private static final int Mode_Order_Play = 0;
    private static final int Mode_Single_Loop = 1;
    private static final int Mode_Sequential_Loop = 2;

    ImageButton mPlayMode;
    ImageButton mPlayPre;
    ImageButton mPlay;
    ImageButton mPlayNext;
    ImageButton mPlayList;

    /**
     * Whether the play button is in its playing state; false until set, and each play tap inverts
     * it.
     */
    private boolean play ;
    /**
     * Current play mode, 0 to 2 in normal use; each mode tap moves it one step around that cycle.
     */
    private int Mode = Mode_Order_Play;

    private OnMusicConsoleListener mOnMusicConsoleListener;

    public MusicConsoleLayout(Context context) {
        this(context,null);
    }

    public MusicConsoleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.include_music_console,this);
        setOrientation(HORIZONTAL);

        mPlayMode = (ImageButton)findViewById(R.id.play_mode);
        mPlayPre = (ImageButton)findViewById(R.id.play_pre);
        mPlay = (ImageButton)findViewById(R.id.play);
        mPlayNext = (ImageButton)findViewById(R.id.play_next);
        mPlayList = (ImageButton)findViewById(R.id.play_list);

        mPlayMode.setOnClickListener(this);
        mPlayPre.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mPlayNext.setOnClickListener(this);
        mPlayList.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The mode is advanced first, so onModeClick gets the new mode, for example 2 becomes
            // 0.
            case R.id.play_mode:
                changeModeViewState();
                if(mOnMusicConsoleListener != null)
                    mOnMusicConsoleListener.onModeClick(Mode);
                break;
            case R.id.play_pre:
                if(mOnMusicConsoleListener != null)
                    mOnMusicConsoleListener.onPreClick();
                break;
            case R.id.play:
                // Toggled before the callback, so onPlayClick receives the state now shown, true
                // meaning playing.
                setPlayState(!play);
                if(mOnMusicConsoleListener != null)
                    mOnMusicConsoleListener.onPlayClick(play);
                break;
            case R.id.play_next:
                if(mOnMusicConsoleListener != null)
                    mOnMusicConsoleListener.onNextClick();
                break;
            case R.id.play_list:
                if(mOnMusicConsoleListener != null)
                    mOnMusicConsoleListener.onListClick();
                break;
        }
    }


    /**
     * Changes the icon and the Mode field, so the next mode click advances from the mode set here.
     */
    public void setMode(int mode) {
        Mode = mode;
        // For a mode outside 0 to 2 no case matches and the resource id passed on stays 0.
        int res = 0;
        switch (mode) {
            case Mode_Order_Play:
                res = R.mipmap.shunxubofang;
              break;
            case Mode_Single_Loop:
                res = R.mipmap.danquxunhuan;
                break;
            case Mode_Sequential_Loop:
                res = R.mipmap.liebiaoxunhuan;
                break;
        }
        mPlayMode.setImageResource(res);
    }

    public void setPlayState(boolean isPlay){
        play = isPlay;
        // play is stored before the icon changes, so the next tap toggles from this value.
        int i = isPlay?R.mipmap.zanting:R.mipmap.bofang;
        mPlay.setImageResource(i);
    }

    private void changeModeViewState() {
        // Wraps after the last mode: 0 goes to 1, 1 to 2, and 2 to 3, which resets to 0; setMode
        // then stores it and updates the icon.
        Mode ++;
        if (Mode == 3) Mode = Mode_Order_Play;
        setMode(Mode);
    }

    public void setOnMusicConsoleListener(OnMusicConsoleListener onMusicConsoleListener){
        mOnMusicConsoleListener = onMusicConsoleListener;
    }


    /**
     * One callback per button; onModeClick and onPlayClick carry values already applied to the
     * view.
     */
    public interface OnMusicConsoleListener{
        void onModeClick(int mode);
        void onPreClick();
        void onPlayClick(boolean isPlay);
        void onNextClick();
        void onListClick();
    }


}
