/*
 * ImageView, kept square, that spins at a constant rate with no end while playing; one rotation
 * animator drives start, pause, resume and stop. From API 19, pausing freezes the animator in
 * place and starting again resumes it. Below that level pause and resume are unavailable, so
 * pausing cancels and a later start or resume restarts the turn.
 */
package com.fenvezo.light.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LightDiskView extends ImageView{
	private float mRotationAngle;//旋转角度

	private ObjectAnimator mRotateAnim;
	
	public LightDiskView(Context context) {
		super(context);
		initAnimation();
	}
	
	private void initAnimation(){
		mRotateAnim = ObjectAnimator.ofFloat(this,
                "rotation", 0, 360);
		mRotateAnim.setRepeatMode(ValueAnimator.RESTART);//重复模式
		mRotateAnim.setRepeatCount(ValueAnimator.INFINITE);//重复次,INFINITE表示重复自无限
		mRotateAnim.setInterpolator(new LinearInterpolator());
	}

	public LightDiskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightDiskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimation();
    }
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The smaller measured side is used for both dimensions, so the disk stays square.
		int newWH = Math.min(getMeasuredWidth(),getMeasuredHeight());
		setMeasuredDimension(newWH,newWH);
	}

	public void startRotate(long duration){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			if (mRotateAnim != null && mRotateAnim.isRunning()){
		           mRotateAnim.cancel();
			}
			mRotateAnim.setDuration(duration);
			mRotateAnim.start();
		}else if (mRotateAnim != null && mRotateAnim.isStarted()){
    		mRotateAnim.resume();//继续播放动画
    	}else{
    		mRotateAnim.setDuration(duration);
    		mRotateAnim.start();
    	}
		
	}
	
	public void resumeRotate(){
		// From API 19 a paused animator still reports running, so it is resumed where it stopped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mRotateAnim != null && mRotateAnim.isPaused()) {
			mRotateAnim.resume();
		} else if(mRotateAnim != null  && !mRotateAnim.isRunning()){
			// Reached after a cancel below API 19; the last animated angle is applied to the view
			// before start().
			float rotatedValue = (float) mRotateAnim.getAnimatedValue();
			setRotation(rotatedValue);
			mRotateAnim.start();
		}
	}
	
	public void pauseRotate(){
		if(mRotateAnim != null && mRotateAnim.isRunning()){
			mRotationAngle = (float) mRotateAnim.getAnimatedValue();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				// Below API 19 pause() is unavailable, so the turn is cancelled and resumeRotate
				// later takes its restart branch.
				mRotateAnim.cancel();
			}else{
				mRotateAnim.pause();
			}
		}
	}
    
    public void stopRotate(){
    	if (mRotateAnim != null && mRotateAnim.isRunning()){
	           mRotateAnim.cancel();
    	}
    }
}
