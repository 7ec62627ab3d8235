/*
 * Circular ImageView that shows a connection state taken from the ConnectState enum.
 * setConnectState maps each state to an image resource from XML attributes. When CONNECTING or
 * NOT_SUPPORT has no image (-1), onDraw instead draws a radar with a rotating sweep gradient or a
 * red cross over a tinted circle. The sweep is an ObjectAnimator on the "angle" property, whose
 * setter redraws the view. An OnSearchListener hears startSearch when a sweep is requested and
 * searchEnd only when a sweep completes without being cancelled.
 */
package com.fenvezo.light.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fenvezo.light.R;
import com.fenvezo.light.util.UIUtil;

public class LightStateButton extends ImageView {
	private int searchImageSrc;
	private int connectingImageSrc;
	private int connectedImageSrc;
	private int failedImageSrc;
	private int notSupportSrc;

	/** 外圈颜色 */
	private int outerCircleColor = Color.WHITE;
	/** 背景圆颜色 */
	private int backgroundCircleColor = Color.argb(80, 243, 57, 92);
	/** 默认的查找次数 */
	private int defaultSearchTimes = 1;

	public enum ConnectState {
		SEARCH(0), CONNECTING(1), CONNECTED(2), FAILED(3), NOT_SUPPORT(4);

		private int state;

		public int getState() {
			return state;
		}

		ConnectState(int state) {
			this.state = state;
		}
	}

	public interface OnSearchListener {
		void searchEnd();
		void startSearch();
	}

	/**
	 * Indexed by the defaultState attribute, so that value must be 0–4; the order matches each
	 * state's number.
	 */
	private ConnectState[] mStates = { ConnectState.SEARCH,
			ConnectState.CONNECTING, ConnectState.CONNECTED,
			ConnectState.FAILED, ConnectState.NOT_SUPPORT };
	private int mCenter;
	private int mRadius;
	private int mWidth;
	private Shader mShader;
	private ObjectAnimator mSwipeAnimation;
	private Paint mCirclePaint;
	private Paint otherPaint;
	private Paint mPaint;
	private Paint swipePaint;
	private Matrix mMatrix;
	private Paint notSupportPaint;
	private int angle;
	/**
	 * Starts null, so the first setConnectState, from parseAttribute, always passes its change
	 * check, even for SEARCH.
	 */
	private ConnectState defaultState;

	/**
	 * 搜索完成的监听回调
	 */
	public OnSearchListener mOnSearchListener;

	public LightStateButton(Context context) {
		this(context, null);
	}

	public LightStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttribute(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setColor(outerCircleColor);
		mCirclePaint.setStrokeWidth(1f);

		swipePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		swipePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mMatrix = new Matrix();

		// Created after parseAttribute so the repeat count uses the attribute value.
		// setConnectState during parsing finds no animator, so a CONNECTING default starts the
		// sweep here.
		setupSwipeAnimation();
		if (defaultState == ConnectState.CONNECTING) {
			startSearching();
		}

		otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		otherPaint.setColor(Color.argb(0xde, 0xff, 0xff, 0xff));
		otherPaint.setStrokeWidth(1f);
		otherPaint.setStyle(Paint.Style.STROKE);

		notSupportPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		notSupportPaint.setColor(Color.RED);
		notSupportPaint.setStrokeWidth(5);
		notSupportPaint.setStyle(Paint.Style.FILL);
		notSupportPaint.setStrokeCap(Paint.Cap.ROUND);
		notSupportPaint.setStrokeJoin(Paint.Join.ROUND); 
	}

	/**
	 * 设置默认搜索的次数
	 * 
	 * @param defaultSearchTimes
	 */
	public void setDefaultSearchTimes(int defaultSearchTimes) {
		this.defaultSearchTimes = defaultSearchTimes;
		if (mSwipeAnimation != null) {
			mSwipeAnimation.setRepeatCount(defaultSearchTimes);
		}
	}

	private void setupSwipeAnimation() {
		mSwipeAnimation = ObjectAnimator.ofInt(this, "angle", 0, 360);
		mSwipeAnimation.setDuration(2000);
		// Repeats count after the first turn, so the default of 1 gives two 2000 ms turns, 4 s per
		// search.
		mSwipeAnimation.setRepeatCount(defaultSearchTimes);
		mSwipeAnimation.setRepeatMode(ValueAnimator.RESTART);
		mSwipeAnimation.setInterpolator(new LinearInterpolator());
		mSwipeAnimation.addListener(new AnimatorListenerAdapter() {
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Reset on each start, so a cancelled earlier sweep does not silence the next one.
				isCancel = false;
			}

			public void onAnimationEnd(Animator animation) {
				if (mOnSearchListener != null && !isCancel) {
					mOnSearchListener.searchEnd();
				}
			}

			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				// cancel() calls onAnimationCancel before onAnimationEnd, so this flag keeps a
				// stopped sweep from reporting searchEnd.
				isCancel = true;
			}

			boolean isCancel;
		});

	}

	private void parseAttribute(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LightStateButton);
		searchImageSrc = a.getResourceId(
				R.styleable.LightStateButton_searchImageSrc,
				R.mipmap.ic_bluetooth_state_search);
		// -1 marks no image, which makes onDraw draw the radar for CONNECTING; notSupportSrc uses
		// the same marker for the cross.
		connectingImageSrc = a.getResourceId(
				R.styleable.LightStateButton_connectingImageSrc, -1);
		connectedImageSrc = a.getResourceId(
				R.styleable.LightStateButton_connectedImageSrc,
				R.mipmap.ic_bluetooth_state_connected);
		failedImageSrc = a.getResourceId(
				R.styleable.LightStateButton_failedImageSrc,
				R.mipmap.ic_bluetooth_state_failed);
		notSupportSrc = a.getResourceId(
				R.styleable.LightStateButton_notSupportImageSrc, -1);

		outerCircleColor = a.getColor(
				R.styleable.LightStateButton_outerCircleColor, outerCircleColor);
		backgroundCircleColor = a
				.getColor(R.styleable.LightStateButton_backgroundCircleColor,
						backgroundCircleColor);

		defaultSearchTimes = a.getInt(
				R.styleable.LightStateButton_defaultSearchTimes,
				defaultSearchTimes);

		int index = a.getInt(R.styleable.LightStateButton_defaultState, 0);

		setConnectState(mStates[index]);
		a.recycle();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inDensity = UIUtil.getScreenDensity(context);
		// The search image is decoded to take its shorter side as the wrap_content size, with 52
		// dp used if it yields nothing. The bitmap is recycled once measured.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				searchImageSrc);
		mWidth = bitmap == null ? 0 : Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (mWidth == 0) {
			mWidth = UIUtil.dipToPX(context, 52);
		}

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width;
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		// AT_MOST, as under wrap_content, takes that preferred size; otherwise the given width is
		// used. The height always copies the width.
		if (modeWidth == MeasureSpec.AT_MOST) {
			width = mWidth;
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}

		setMeasuredDimension(width, width);
	}

	/**
	 * 设置当前的状态
	 * 
	 * @param state
	 */
	public void setConnectState(ConnectState state) {
		// Repeating the current state does nothing, so asking for CONNECTING again does not
		// restart a sweep. Any change first cancels the sweep, which suppresses searchEnd.
		if (defaultState != state) {
			stopSearching();
			defaultState = state;
			int src = -1;
			switch (state) {
			case SEARCH:
				src = searchImageSrc;
				break;
			case CONNECTING:
				src = connectingImageSrc;
				startSearching();
				break;
			case CONNECTED:
				src = connectedImageSrc;
				break;
			case FAILED:
				src = failedImageSrc;
				break;
			case NOT_SUPPORT:
				src = notSupportSrc;
				break;
			default:
				break;
			}

			// With no image the previous drawable stays set; invalidating lets onDraw replace it
			// with the drawn radar or cross.
			if (src == -1) {
				this.invalidate();
			} else {
				this.setImageResource(src);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(backgroundCircleColor);
		// The tinted background circle is drawn in every state, under the image or the drawn
		// graphic.
		canvas.drawCircle(mCenter + 0.5f, mCenter + 0.5f, mRadius, mPaint);
		if (defaultState == ConnectState.CONNECTING && connectingImageSrc == -1) {
			drawScanView(canvas);
		} else if(defaultState == ConnectState.NOT_SUPPORT && notSupportSrc == -1) {
			drawError(canvas);
		} else {
			super.onDraw(canvas);
		}
	}

	private void drawError(Canvas canvas) {
		// The cross arms reach the 45° points on the circle: the offset is r·cos 45° ≈ 0.707r, so
		// radius 51 gives about 36, centred at (mRadius, mRadius).
		float offsets = (float) (mRadius * Math.cos(Math.toRadians(45)));
		canvas.drawLine(mRadius - offsets, mRadius - offsets, mRadius + offsets, mRadius + offsets, notSupportPaint);
		canvas.drawLine(mRadius + offsets, mRadius - offsets, mRadius - offsets, mRadius + offsets, notSupportPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mCenter = mWidth / 2;
		// One pixel less than half, so the 1 px outer stroke stays inside; a 104 px view gives
		// centre 52 and radius 51. The sweep shader depends on the centre, so it is rebuilt here.
		mRadius = mCenter - 1;

		mShader = new SweepGradient(mCenter, mCenter, new int[] {
				backgroundCircleColor, Color.argb(122, 244, 244, 244) }, null);

	}

	private void drawScanView(Canvas canvas) {
		canvas.drawCircle(mCenter, mCenter, mRadius, mCirclePaint);
		canvas.drawCircle(mCenter, mCenter, mRadius * 0.33f, otherPaint);
		canvas.drawCircle(mCenter, mCenter, mRadius * 0.66f, otherPaint);

		canvas.drawLines(new float[] { 0, mCenter, mWidth, mCenter, mCenter,
				0, mCenter, mWidth }, otherPaint);

		// Rotating the shader's local matrix by the animated angle turns the gradient without
		// rebuilding it. The gradient fades from the background colour to translucent grey around
		// the circle.
		mMatrix.setRotate(angle, mCenter, mCenter);
		mShader.setLocalMatrix(mMatrix);
		swipePaint.setShader(mShader);

		canvas.drawCircle(mCenter, mCenter, mRadius, swipePaint);
	}

	/**
	 * 获取当前的链接状态
	 * 
	 * @return
	 */
	public ConnectState getConnectedState() {
		return defaultState;
	}

	/** 开始搜索，其实就是开启动画并通知监听 */
	private final void startSearching() {
		// The sweep starts only if idle, yet the listener hears startSearch on every call; during
		// construction the animator and the listener are both still null.
		if (mSwipeAnimation != null && !mSwipeAnimation.isRunning()) {
			mSwipeAnimation.start();
		}
		if(mOnSearchListener != null){
			mOnSearchListener.startSearch();
		}
	}

	/** 停止动画 */
	private final void stopSearching() {
		if (mSwipeAnimation != null && mSwipeAnimation.isRunning()) {
			mSwipeAnimation.cancel();
		}
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
		// The sweep animator calls this through the "angle" property on each frame; postInvalidate
		// schedules the redraw that reads the new angle.
		postInvalidate();
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		this.mOnSearchListener = onSearchListener;
	}
}
