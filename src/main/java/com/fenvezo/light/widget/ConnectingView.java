/*
 * ImageView that shows a bulb connection state. setConnecting swaps in the connecting image and
 * spins the view, while setConnected and setDisConnect end any spin and show their own image. The
 * connected flag is set before the animator is ended, and it decides which image the end listener
 * shows once the spin finishes or is ended early.
 */
package com.fenvezo.light.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fenvezo.light.R;

/**
 * 灯泡指示动画
 */
public class ConnectingView extends ImageView {
    /** 连接动画 */
    ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);

    boolean connected = false;

    public ConnectingView(Context context) {
        this(context, null);
    }

    public ConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mObjectAnimator.setDuration(1500);
        // Six repeats give seven 1500 ms turns, about 10.5 s, after which the disconnect image
        // appears if no connection was reported.
        mObjectAnimator.setRepeatCount(6);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (connected) {
                    setBackgroundResource(R.mipmap.ic_light_connected);
                } else {
                    setBackgroundResource(R.mipmap.ic_light_disconnect);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public void setConnected() {
        this.connected = true;
        if (mObjectAnimator.isRunning()) {
            mObjectAnimator.end();
        }
        setBackgroundResource(R.mipmap.ic_light_connected);
    }

    public void setDisConnect() {
        connected = false;
        if (mObjectAnimator.isRunning()) {
            mObjectAnimator.end();
        }
        setBackgroundResource(R.mipmap.ic_light_disconnect);
    }

    public void setConnecting() {
        connected = false;
        // Ending a running spin fires the end listener, which sets the disconnect image; the
        // connecting image then replaces it, and start() begins again from 0°.
        if (mObjectAnimator.isRunning()) {
            mObjectAnimator.end();
        }
        setBackgroundResource(R.mipmap.ic_light_connecting);
        mObjectAnimator.start();
    }
}
