/*
 * Turns microphone loudness into light colours and a pulsing circle animation. initData starts a
 * MediaRecorder that writes to /dev/null, so it is only sampled and never saved.
 * startListenMicrophone runs a thread that every 100 ms reads the peak amplitude, scales it by
 * sensitivity, clamps it and sends the colour from Tools.calculateColor through LightTool; loud
 * enough samples also post message 1 to the handler, which animates the two circles. mbeStopListen
 * and mListenThread end the thread when the page is hidden or destroyed, and showing it again
 * starts a new one. The seek bar sets the sensitivity.
 */
package com.fenvezo.light.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;

public class SpeechRhythmFragment extends BottomFragment {
    private ImageView mIvSpeechCircle1, mIvSpeechCircle2;
    private SeekBar seekbar;

    private MediaRecorder mMediaRecorder;
    /**
     * Written on the UI thread and read by the sampling thread, hence volatile.
     */
    private volatile boolean mbeStopListen = false;
    /**
     * The sampling thread now running; an older one that has not yet seen the stop flag ends at
     * its next loop check.
     */
    private volatile Thread mListenThread;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Each flag blocks a new animation of its circle until the running one ends and restores
        // scale and alpha.
        private boolean firstAnimate = true, secondAnimate = true;

        public void handleMessage(Message msg) {
            // The first circle pulses on any message, using the default duration; the second,
            // larger and slower, runs only for message 1.
            if (firstAnimate) {
                firstAnimate = false;
                mIvSpeechCircle1.animate().scaleX(2.0f).scaleY(2.0f).alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                mIvSpeechCircle1.setScaleX(1.0f);
                                mIvSpeechCircle1.setScaleY(1.0f);
                                mIvSpeechCircle1.setAlpha(1f);
                                firstAnimate = true;
                                super.onAnimationEnd(animation);
                            }
                        });
            }
            switch (msg.what) {
                case 1:
                    if (secondAnimate) {
                        secondAnimate = false;
                        mIvSpeechCircle2.animate().scaleX(3f).scaleY(3f).setDuration(1200)
                                .alpha(0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {
                                        mIvSpeechCircle2.setScaleX(1.0f);
                                        mIvSpeechCircle2.setScaleY(1.0f);
                                        mIvSpeechCircle2.setAlpha(1f);
                                        secondAnimate = true;
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected int setContentView() {
        return R.layout.fragment_speech_rhyrhm;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mIvSpeechCircle1 = (ImageView) view.findViewById(R.id.iv_circle1);
        mIvSpeechCircle2 = (ImageView) view.findViewById(R.id.iv_circle2);
        seekbar = (SeekBar) view.findViewById(R.id.seek_bar);
    }

    @Override
    protected void initData() {
        try {
            // 创建 MediaRecorder对象
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile("/dev/null");// 不需要保存录音文件
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that did not start is released, so the sampling thread stops at its
            // null check.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    protected void initEvent() {
        // Cleared before the thread starts, or the loop would exit at once.
        mbeStopListen = false;
        startListenMicrophone();
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer division: progress 50 gives 2, and anything below 20 gives 0, which
                // keeps value at 0.
                sensitivity = seekBar.getProgress() / 20;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }

    @Override
    public String setPageTitle() {
        return SpeechRhythmFragment.class.getSimpleName();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Only the sampling loop stops; the recorder keeps running while hidden.
            mbeStopListen = true;
        } else {
            mbeStopListen = false;
            // The new thread replaces mListenThread, so an older thread exits at its next check.
            startListenMicrophone();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the loop before the recorder is released; stop() is wrapped because
        // MediaRecorder.stop throws when nothing was recorded.
        mbeStopListen = true;
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // Turns the lights off when the page goes.
        LightTool.getInstance().startMode(LightTool.ALL_STOP);
    }

    private void sendColor(int color) {
        LightTool.getInstance().sendColor(color);
    }

    /**
     * value is the latest level, perValue the level at the last jump, and min and max the clamp
     * range; all are written by the sampling thread.
     */
    int value = 0, perValue = 0, sensitivity = 2, color = 0, min = 3, max = 60;

    public void startListenMicrophone() {
        mListenThread = new Thread() {
            int space = 33767;

            public void run() {
                // Exits when stopped or when this thread is no longer the current one.
                while (!mbeStopListen && mListenThread == this) {
                    if (mMediaRecorder == null) {
                        return;
                    }
                    try {
                        // 根据当前振幅和灵敏度换算出音量值
                        value = (mMediaRecorder.getMaxAmplitude() * 100 / space) * sensitivity / 8;

                        // A jump of more than 10 moves perValue and sets the colour to red; color
                        // is assigned only here and in its declaration.
                        if (Math.abs(perValue - value) > 10) {
                            perValue = value;
                            color = Color.RED;
                        }

                        // With sensitivity 2 the pulse starts above 4, so the sample of 11 above
                        // triggers it.
                        if (value > sensitivity * 2) {
                            handler.sendEmptyMessage(1);
                        }

                        // Clamped only after the pulse test, which sees the unclamped level.
                        if (value < min) {
                            value = min;
                        } else if (value > max) {
                            value = max;
                        }

                        sendColor(Tools.calculateColor(value, color));

                        // An interrupt here is caught below and the loop simply continues.
                        sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mListenThread.start();
    }
}
