/*
 * Draws a square light-control dial and turns touches on it into color and brightness changes.
 * onSizeChanged scales every size from the width, and onDraw paints the layers from the gradient
 * ring inward. onTouchEvent routes each gesture by where it starts: the bottom button toggles the
 * off state when a close listener is set, the ring rotates the gradient under the fixed top
 * marker, and the central disc turns a knob that sets brightness from 0 to 100. After drags and
 * mode changes, sendToListener samples the palette at the marker and reports brightness and color.
 * The mode picks the palette and whether a repeating animator spins the ring by itself;
 * deta_degree and deta_slide_degree are the angles that drawing, reporting and saved state all
 * read.
 */
package com.fenvezo.light.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fenvezo.light.R;

public class LightPanelView extends View {

    private OnCloseClickListener onCloseClickListener;

    /**
     * Each of these ratios is a fraction of the view's width, and onSizeChanged multiplies it by
     * that width. STROKE_WIDTH and RADIUS_WIDTH are equal and both are halved there, so the ring
     * band is exactly as thick as the radius inside it.
     */
    private static float STROKE_WIDTH = 0.47826087f; //  Shader的宽度
    private static float RADIUS_WIDTH = 0.47826087f;//Shader的半径
    private static float OUT_WIDTH = 0.04347826f; //内外两圈圆的宽度

    /**
     * colors always holds the palette with its first color appended again by setColors. values is
     * passed to SweepGradient as the stop positions; when it is null, the gradient spaces the
     * colors evenly.
     */
    private int[] colors;
    private float[] values;
    private SweepGradient mShader;

    private Paint panelPaint;
    private Paint otherPaint;

    private float strokeWidth;
    private float radius;
    private float outWidth;

    private float viewWidth;

    /**
     * These starting values only last until onSizeChanged replaces them with width-based sizes.
     */
    private float mSecondWidth = 2;
    private float mSecondLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            getResources().getDisplayMetrics());

    private Matrix mMatrix = new Matrix();
    private static float TRIANGLE_WIDTH = 0.16666667f; //三角形的大小，与view的比例
    private float triangleWidth;

    private static float CLOSE_BUTTON_RADIUS = 0.07692308f; //关闭按钮的大小，与view的比例
    private float closeButtonRadius;
    private int closeButtonBg = Color.RED;

    private float mColorPanelDegress = 0; //默认旋转的角度
    private int mTickColor = Color.rgb(0, 255, 0);
    private int mTickColorGray = Color.rgb(46, 139, 87);
    private String tag = "LightPanelView";
    /**
     * The wheel rotation in degrees, used by drawColorPanel and sendToListener. It changes through
     * ring drags and the animator, and addColorDegree folds it back with % once it passes ±360.
     */
    float deta_degree = 0;//当前的旋转角度
    /**
     * Knob angle from 0 to 360; brightness is ceil(angle * 100 / 360), so the default of 180 gives
     * 50.
     */
    private float deta_slide_degree = 180f; //当前滑动块的旋转角度，默认滑动块默认的位置是在中间
    private int mBrightness = 50;
    private Mode mode = Mode.MODE_COLORS;
    /**
     * True only in MODE_COLORS; onTouchEvent ignores ring drags while it is false.
     */
    private boolean mCanPanelSlide = true;
    private Path mPath;
    private RectF mRect;
    private static float SECOND_WIDTH = 0.0055555557f;//秒表刻度的宽度
    private static float SECOND_LENGTH = 0.05263158f;//秒表刻度的长度
    private static float SLIDE_RADIUS = 0.17391305f;//滑动按钮的大小

    private float slideRadius;
    private float smallRadius;
    private int mSmallCircleColor = Color.RED;
    /**
     * While true, sendToListener reports nothing; only a tap on the close button flips it in
     * onTouchEvent.
     */
    private boolean turnOff = false;
    private float unit;

    public void setCloseButtonBg(int closeButtonBg) {
        this.closeButtonBg = closeButtonBg;
    }

    public boolean isTurnOff() {
        return turnOff;
    }

    public void setTurnOff(boolean turnOff) {
        this.turnOff = turnOff;
    }

    private boolean isAllTime = false;

    public Mode getMode() {
        return mode;
    }


    /**
     * The palette is only rebuilt when the mode really changes, so setting the current mode again
     * does nothing.
     */
    public void setMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            setColorArray();
        }
    }

    /**
     * Every branch replaces the palette and must then call changeShader, because the SweepGradient
     * holds its own copy of the colors.
     */
    private void setColorArray() {
        switch (mode) {
            case MODE_COLORS:
                setColors(new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN,
                        Color.YELLOW, Color.RED});
                mCanPanelSlide = true;
                if (animator != null) {
                    animator.cancel();
                }
                changeShader();
                invalidate();
                sendToListener();
                break;
            case MODE_WHITE:
                // Two identical colors make the whole ring one flat shade, so no rotation can
                // change the sampled color.
                setColors(new int[]{Color.rgb(240, 240, 240), Color.rgb(240, 240, 240)});
                mCanPanelSlide = false;
                if (animator != null) {
                    animator.cancel();
                }
                changeShader();
                invalidate();
                sendToListener();
                break;
            case MODE_FLUXAY:
                setColors(new int[]{Color.rgb(128, 0, 255), Color.rgb(0, 255, 255),
                        Color.rgb(0, 255, 64), Color.rgb(255, 128, 0)});
                mCanPanelSlide = false;
                // The animator is built on first use and restarted only if it is idle. In this
                // mode the animator's updates, not this method, call sendToListener.
                if (animator == null) {
                    setupAnimator();
                }
                if (!animator.isRunning()) {
                    animator.start();
                }
                changeShader();
                invalidate();
                break;
        }
    }


    public void setDefaultBrihtness(int brightness) {
        this.mBrightness = brightness;
    }

    /**
     * 手动设置亮度
     */
    public void setLightProgress(int progress) {
        // progress is an int, so the product is divided as integers: 33 gives 11880 / 100 = 118
        // degrees, and then ceil(118 * 100 / 360) = 33. The listener is not called here.
        deta_slide_degree = progress * 360 / 100;
        mBrightness = (int) Math.ceil(deta_slide_degree * 100 / 360);
        invalidate();
    }


    public int getDefaultBrihtness() {
        return this.mBrightness;
    }

    public void setColorDegress(float degress) {
        this.mColorPanelDegress = degress;
    }

    public float getColorDegress() {
        return mColorPanelDegress;
    }

    public int getPanelColor() {
        return mColor;
    }

    private ObjectAnimator animator;

    public LightPanelView(Context context) {
        this(context, null);
    }

    public LightPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * cal records which control the current gesture drives: CAL_COLOR for the ring, CAL_SLIDE for
     * the knob, and -1 for neither.
     */
    private int CAL_COLOR = 0;
    private int CAL_SLIDE = 1;
    private int cal = -1;
    float downX = 0;
    float downY = 0;

    /**
     * readAttrs must run before setColorArray so the palette matches the mode read from XML. A
     * listener cannot be set yet, so setColorArray reports nothing here.
     */
    public LightPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttrs(context, attrs, defStyleAttr);
        setColorArray();
        mBrightness = (int) Math.ceil(deta_slide_degree * 100 / 360);
        mPath = new Path();
        mRect = new RectF();
        initPanelPaint();
        initOtherPaint();
        // With the default angle of 0, interpCircleColor returns the palette's first entry.
        mColor = interpCircleColor(colors, mColorPanelDegress);
    }


    private void readAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LightPanelView, defStyleAttr,
                0);
        // An unknown mode value keeps the default.
        int viewMode = typedArray.getInt(R.styleable.LightPanelView_panelMode, mode.getValue());
        switch (viewMode) {
            case 1:
                mode = Mode.MODE_COLORS;
                break;
            case 2:
                mode = Mode.MODE_WHITE;
                break;
            case 3:
                mode = Mode.MODE_FLUXAY;
                break;
        }
        mTickColor = typedArray.getColor(R.styleable.LightPanelView_tickColor, mTickColor);
        mTickColorGray = typedArray.getColor(R.styleable.LightPanelView_tickColorGray,
                mTickColorGray);
        mSmallCircleColor = typedArray.getColor(R.styleable.LightPanelView_smallCircleColor,
                mSmallCircleColor);
        typedArray.recycle();
    }

    /**
     * One full turn of 0 to 360 degrees every 2000 ms, linear and endless, until setColorArray or
     * onDetachedFromWindow cancels it.
     */
    public void setupAnimator() {
        animator = ObjectAnimator
                .ofFloat(this, "mColorPanelDegress", 0.0F, 360.0F)
                .setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // All three angle fields are set together: drawColorPanel reads deta_degree, and
                // current_color_degree is the base for any drag delta.
                mColorPanelDegress = (float) animation.getAnimatedValue();
                current_color_degree = mColorPanelDegress;
                deta_degree = mColorPanelDegress;
                sendToListener();
                invalidate();
            }
        });
    }

    private void sendToListener() {
        if (mColorChangeListener != null && !turnOff) {
            // For an unrotated wheel, the top of the ring, where drawTriAngle puts the marker,
            // lies at gradient fraction 0.75. This formula gives 0.75 minus deta_degree/360 minus
            // 0.25/2π (about 0.04). Example: deta_degree 0 gives unit ≈ 0.710; in the eight-entry
            // MODE_COLORS palette that is p ≈ 4.97, nearly YELLOW after GREEN.
            float tempAngle = (float) (-0.5F * Math.PI - Math.PI / 180 * this.deta_degree) - 0.25F;
            tempAngle = (float) (tempAngle >= 2 * Math.PI ? tempAngle - 2 * Math.PI : tempAngle);
            tempAngle = (float) (tempAngle <= -2 * Math.PI ? tempAngle + 2 * Math.PI : tempAngle);
            this.unit = (float) (tempAngle / (2 * Math.PI));
            // A negative fraction is shifted up by one turn so interpCircleColor gets a value in
            // [0, 1).
            if (unit < 0.0F) {
                unit = unit + 1.0F;
            }
            this.mColor = interpCircleColor(this.colors, this.unit);
            this.mColorChangeListener.onColorChange(this.mBrightness, this.mColor, Color.red(this.mColor), Color.green(this.mColor), Color.blue(this.mColor));
        }
    }

    private void initOtherPaint() {
        this.otherPaint = new Paint();
    }

    private OnColorPanelChangeListener mColorChangeListener;
    private int mColor;

    /**
     * Throws for null or fewer than two colors. The copy is one entry longer, and its last entry
     * repeats the first so the sweep closes without a seam.
     */
    public void setColors(int[] colors) {
        if (colors == null || colors.length < 2) {
            throw new IllegalArgumentException("参数错误，必须至少设置大于2个颜色值");
        } else {
            int[] tempColors = new int[colors.length + 1];
            for (int i = 0; i < colors.length; i++) {
                tempColors[i] = colors[i];
            }

            tempColors[tempColors.length - 1] = colors[0];

            this.colors = tempColors;
        }

    }

    private void initPanelPaint() {
        this.panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.panelPaint.setStyle(Paint.Style.STROKE);
        this.panelPaint.setStrokeJoin(Paint.Join.ROUND);
        this.panelPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 这里就按1:1 来显示了
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored and the view is always as tall as it is wide; every drawing
        // and hit test depends on this square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, width);
    }


    @Override
    protected void onDetachedFromWindow() {
        // The flowing-light animator repeats without end, so it stops with the view.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        // Example: w = 460 gives strokeWidth 110, radius 110, outWidth 10, triangleWidth about
        // 76.7, closeButtonRadius about 35.4 and slideRadius 80.
        strokeWidth = w * STROKE_WIDTH / 2;
        radius = w * RADIUS_WIDTH / 2;
        outWidth = w * OUT_WIDTH / 2;
        triangleWidth = w * TRIANGLE_WIDTH;
        closeButtonRadius = w * CLOSE_BUTTON_RADIUS;
        mSecondWidth = w * SECOND_WIDTH;
        mSecondLength = w * SECOND_LENGTH;
        slideRadius = w * SLIDE_RADIUS;
        setPaintConfig();
    }

    private void setPaintConfig() {
        panelPaint.setStrokeWidth(strokeWidth);
        changeShader();
        otherPaint.setStrokeWidth(outWidth);
    }

    /**
     * The gradient is centered on viewWidth / 2, so this must run again after a size change as
     * well as after a palette change.
     */
    private void changeShader() {
        if (mShader != null) {
            mShader = null;
        }
        //颜色顺序，渐变，起始到结束 红、洋红、蓝、青、绿、黄、红
        mShader = new SweepGradient(viewWidth / 2, viewWidth / 2, colors, values);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Later layers paint over earlier ones, so this order sets what stays visible.
        this.drawColorPanel(canvas);//绘制渐变色环
        this.drawOutCircle(canvas);//绘制外部白色的圆
        this.drawInnerCircle(canvas);//绘制内部圆
        this.drawTriAngle(canvas);//绘制滑块上面的小三角
        this.drawCloseButton(canvas);//绘制关闭开关
        this.drawSlideButton(canvas);//绘制中央开关

    }

    /**
     * Everything is drawn in a frame centered on the view and turned so that angle 0 points up.
     * Tick colors and the knob position both follow deta_slide_degree.
     */
    private void drawSlideButton(Canvas canvas) {
        canvas.save();
        canvas.translate(viewWidth / 2, viewWidth / 2);
        canvas.rotate(-90); //将起始位置置于正上方
        this.otherPaint.reset();
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(mTickColor);
        this.otherPaint.setStrokeWidth(mSecondWidth);

        // Steps of 3.6 degrees starting at 1 give about 100 ticks. Each tick is green up to the
        // knob angle and gray after it.
        for (float i = 1; i <= 360; i += (360f / 100f)) {
            if (i <= deta_slide_degree) {
                otherPaint.setColor(mTickColor);
            } else {
                otherPaint.setColor(mTickColorGray);
            }

            // Each tick runs inward from radius - 15 to radius - mSecondLength; at w = 460 that is
            // from 95 to about 85.8, just outside the knob disc of radius 80.
            float startX = (float) (((radius - 15)) * Math.cos(Math.toRadians(i)));
            float startY = (float) (((radius - 15)) * Math.sin(Math.toRadians(i)));
            float endX = (float) (((radius - mSecondLength)) * Math.cos(Math.toRadians(i)));
            float endY = (float) (((radius - mSecondLength)) * Math.sin(Math.toRadians(i)));
            canvas.drawLine(startX, startY, endX, endY, otherPaint);
        }
        this.otherPaint.reset();
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setStrokeCap(Paint.Cap.ROUND);
        this.otherPaint.setStyle(Paint.Style.STROKE);
        this.otherPaint.setStrokeWidth(1.0F);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(0xFFEEEEEE);
        canvas.drawCircle(0, 0, slideRadius + 0.5f, otherPaint);

        otherPaint.setStyle(Paint.Style.FILL);
        otherPaint.setColor(Color.rgb(245, 245, 220));
        canvas.drawCircle(0, 0, slideRadius, otherPaint);
        this.otherPaint.reset();
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setStrokeCap(Paint.Cap.ROUND);
        this.otherPaint.setStyle(Paint.Style.STROKE);
        this.otherPaint.setStrokeWidth(6.0F);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(Color.rgb(169, 169, 169));
        // At w = 460 these give a dot radius of 4.4, a bar length of 33 and an inset of 11. The
        // bar then spans 27.2 to 60.2 from the center, and the dot sits at 64.6.
        this.smallRadius = 2 * radius / 50;
        float smallLength = 3 * radius / 10;
        float swipe = 2 * radius / 20;
        canvas.drawLine((float) ((slideRadius - 2 * smallRadius - swipe - smallLength) * Math.cos(Math.toRadians(deta_slide_degree))), (float) ((slideRadius - 2 * smallRadius - swipe - smallLength) * Math.sin(Math.toRadians(deta_slide_degree))), (float) ((slideRadius - swipe - 2 * smallRadius) * Math.cos(Math.toRadians(deta_slide_degree))), (float) ((slideRadius - swipe - 2 * smallRadius) * Math.sin(Math.toRadians(deta_slide_degree))), this.otherPaint);
        this.otherPaint.setStrokeWidth(1.0F);
        this.otherPaint.setStyle(Paint.Style.FILL);
        this.otherPaint.setColor(this.mSmallCircleColor);
        canvas.drawCircle((float) ((slideRadius - swipe - smallRadius) * Math.cos(Math.toRadians(deta_slide_degree))), (float) ((slideRadius - swipe - smallRadius) * Math.sin(Math.toRadians(deta_slide_degree))), this.smallRadius, this.otherPaint);
        canvas.restore();
    }

    /**
     * Paints the close button at the bottom, then a translucent wedge and a filled center disc of
     * radius `radius`, which the knob later covers.
     */
    private void drawCloseButton(Canvas canvas) {

        this.otherPaint.reset();
        this.otherPaint.setStyle(Paint.Style.FILL);
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(this.closeButtonBg);// 设置开/关颜色
        // The center y lies halfway between the ring's outer edge and the bottom of the view: at w
        // = 460 that is 350 + (460 - 350) / 2 = 405. isInCloseButton must use the same point.
        canvas.drawCircle(this.viewWidth / 2, this.viewWidth / 2 + this.radius + this.outWidth + (this.viewWidth - (
                this.viewWidth / 2 + this.radius + this.outWidth)) / 2, this.closeButtonRadius, this.otherPaint);
        //绘制关闭灯光的竖线

        canvas.save();
        canvas.translate(this.viewWidth / 2, this.viewWidth / 2 + this.radius + this.outWidth + (this.viewWidth - (
                this.viewWidth / 2 + this.radius + this.outWidth)) / 2);
        otherPaint.setStyle(Paint.Style.FILL);
        otherPaint.setColor(Color.WHITE);
        otherPaint.setStrokeWidth(1);
        canvas.drawLine(0, 0, 0, -(2 * closeButtonRadius) / 3, otherPaint);
        canvas.restore();
        canvas.save();
        otherPaint.setStyle(Paint.Style.STROKE);
        otherPaint.setStrokeWidth(2);
        canvas.translate(this.viewWidth / 2, this.viewWidth / 2 + this.radius + this.outWidth + (this.viewWidth - (this.viewWidth / 2 + this.radius + this.outWidth)) / 2);

        // After turning the canvas by -60 degrees, the 300-degree arc leaves its gap around the
        // top, where the vertical line is drawn.
        canvas.rotate(-60);
        mRect.set(-(2 * closeButtonRadius) / 3, -(2 * closeButtonRadius) / 3, (2 * closeButtonRadius) / 3, (2 * closeButtonRadius) / 3);
        canvas.drawArc(mRect, 0, 300, false, otherPaint);
        canvas.restore();
        mRect.setEmpty();


        // Arc angles run clockwise from three o'clock, so 50 to 130 degrees is a wedge centered on
        // the bottom, drawn over the close button.
        this.otherPaint.setStyle(Paint.Style.FILL);
        this.otherPaint.setColor(0x7FFFFFFF);
        this.mRect.set(0.0F, 0.0F, this.viewWidth,
                this.viewWidth);
        canvas.drawArc(this.mRect, 50.0F, 80.0F, true,
                this.otherPaint);
        otherPaint.setColor(Color.rgb(255, 222, 173));
        canvas.drawCircle(this.viewWidth / 2, this.viewWidth / 2, radius, otherPaint);

    }

    private void drawTriAngle(Canvas canvas) {
        this.initTriAnglePaint();
        canvas.save();
        // The base sits on the ring's inner edge at the top, and the tip points outward. This is
        // the point sendToListener samples.
        canvas.translate(this.viewWidth / 2, this.strokeWidth + this.outWidth);
        this.mPath.reset();
        this.mPath.moveTo(-this.triangleWidth / 2, 0.0F);
        this.mPath.lineTo(this.triangleWidth / 2, 0.0F);
        this.mPath.lineTo(0.0F, -this.triangleWidth / 2);
        this.mPath.close();
        canvas.drawPath(this.mPath, this.otherPaint);
        canvas.restore();
    }

    private void initTriAnglePaint() {
        this.otherPaint.reset();
        this.otherPaint.setStyle(Paint.Style.FILL);
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(Color.WHITE);
    }

    private void drawInnerCircle(Canvas canvas) {
        this.initInnerCirclePaint();
        canvas.drawCircle(this.viewWidth / 2, this.viewWidth / 2, this.radius + this.outWidth / 2, this.otherPaint);
    }

    private void initInnerCirclePaint() {
        this.otherPaint.reset();
        this.otherPaint.setStyle(Paint.Style.STROKE);
        this.otherPaint.setStrokeWidth(this.outWidth);
        this.otherPaint.setStrokeCap(Paint.Cap.ROUND);
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(Color.WHITE);

    }

    private void drawOutCircle(Canvas canvas) {
        this.initOutCirclePaint();
        // The radius plus half the stroke puts this band just outside the ring, ending at the edge
        // of the view.
        canvas.drawCircle(this.viewWidth / 2, this.viewWidth / 2, this.radius + this.strokeWidth + this.outWidth / 2, this.otherPaint);

    }

    private void drawColorPanel(Canvas canvas) {
        // Keeps mColorPanelDegress, which getColorDegress reports and onSaveInstanceState stores,
        // equal to the rotation being drawn.
        mColorPanelDegress = this.deta_degree;
        this.mMatrix.setRotate(this.mColorPanelDegress, this.viewWidth / 2, this.viewWidth / 2);
        this.mShader.setLocalMatrix(this.mMatrix);
        this.panelPaint.setShader(this.mShader);
        canvas.drawCircle(this.viewWidth / 2, this.viewWidth / 2, this.radius + this.strokeWidth / 2, this.panelPaint);
    }

    private void initOutCirclePaint() {
        this.otherPaint.reset();
        this.otherPaint.setStyle(Paint.Style.STROKE);
        this.otherPaint.setStrokeWidth(this.outWidth);
        this.otherPaint.setStrokeCap(Paint.Cap.ROUND);
        this.otherPaint.setAntiAlias(true);
        this.otherPaint.setDither(true);
        this.otherPaint.setColor(0x66FFFFFF);

    }

    /**
     * A point counts as on the ring only if it is more than 10 dp past the inner radius and less
     * than radius + strokeWidth from the center. Squared distances avoid a square root.
     */
    private boolean isInColorPanel(float x, float y) {

        double distance = 0;
        distance += Math.pow(Math.abs(x - viewWidth / 2), 2);
        distance += Math.pow(Math.abs(y - viewWidth / 2), 2);

        // 在Panel的范围
        return distance < Math.pow((radius + strokeWidth), 2) && distance > Math.pow((radius + dip2px(getContext(),
                10)), 2);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2 is 20.5,
     * which becomes 20.
     */
    public int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private boolean isInCloseButton(float x, float y) {
        float sX = viewWidth / 2;
        // The same centre as the one drawn in onDraw.
        float sY = (viewWidth + viewWidth / 2 + radius + outWidth) / 2;

        double distance = Math.sqrt(Math.pow(Math.abs(x - sX), 2) +
                Math.pow(Math.abs(y - sY), 2));
        return distance < (closeButtonRadius);
    }

    /**
     * Only points strictly inside the knob disc of radius slideRadius start a brightness drag.
     */
    private boolean isInSlidePanel(float x, float y) {
        double distance = Math.sqrt(Math.pow(Math.abs(x - viewWidth / 2), 2) +
                Math.pow(Math.abs(y - viewWidth / 2), 2));
        return distance < slideRadius && y > outWidth + strokeWidth / 2;
    }

    /**
     * 颜色调节盘滑动改变的值
     *
     * @param added 要添加的值
     */
    private void addColorDegree(float added) {
        // Java's % keeps the sign, so 365 becomes 5 and -370 becomes -10. Exactly ±360 is left as
        // it is.
        deta_degree += added;
        if (deta_degree > 360 || deta_degree < -360) {
            deta_degree %= 360;
        }
    }

    /**
     * Past ±360 the angle snaps to 360; onTouchEvent then clamps it to the range 0 to 360.
     */
    private void addSlideDegree(float added) {
        deta_slide_degree += added;
        if (deta_slide_degree > 360 || deta_slide_degree < -360) {
            deta_slide_degree = 360f;
        }
    }


    /**
     * Returns the angle of target around src in degrees, clockwise from three o'clock because
     * screen y grows downward. Example: a point straight below gives 90. The result is in [0,
     * 360), except that a point straight above gives -90.
     */
    float getDegree(float src_x, float src_y, float target_x, float target_y) {
        double degrees = 0.0d;
        float x = target_x - src_x;
        float y = target_y - src_y;
        // 进行角度计算
        if (x != 0) {
            float tempDegree = Math.abs(y / x);
            if (x > 0) {
                if (y >= 0) {
                    degrees = Math.atan(tempDegree);
                } else {
                    degrees = 2 * Math.PI - Math.atan(tempDegree);
                }
            } else {
                if (y >= 0) {
                    degrees = Math.PI - Math.atan(tempDegree);
                } else {
                    degrees = Math.PI + Math.atan(tempDegree);
                }
            }
        } else {
            if (y > 0) {
                degrees = Math.PI / 2;
            } else {
                degrees = -Math.PI / 2;
            }
        }
        return (float) (180 * degrees / Math.PI);
    }


    /**
     * 根据当前的位置判定颜色的回调值
     */
    private int interpCircleColor(int[] colors, float unit) {
        // Fractions at or outside 0 and 1 return the end colors; any other value blends the two
        // neighbouring entries channel by channel.
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // Example: with 8 colors and unit 0.71, p = 4.97, so this blends entries 4 and 5 with
        // weight 0.97 on entry 5.
        float p = unit * (colors.length - 1);
        int i1 = (int) p;
        p -= i1;

        // now p is just the fractional part [0...1) and i1 is the index
        int c0 = colors[i1];
        int c1 = colors[i1 + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }


    /**
     * Rounds the step toward d: s = 0, d = 255, p = 0.5 gives 0 + round(127.5) = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    private float mDownX;
    private float mDownY;
    private float mMoveX;
    private float mMoveY;

    /**
     * current_color_degree and current_slide_degree hold the last touch angle, so each move adds
     * only the change since the previous step.
     */
    private float current_color_degree;

    private float current_slide_degree;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so this view receives every event of a gesture that began on it.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                mDownX = event.getX();
                mDownY = event.getY();
                // The toggle only happens when a close listener is set; otherwise the tap falls
                // through to the ring and knob tests.
                if (isInCloseButton(mDownX, mDownY) && onCloseClickListener != null) {
                    turnOff = !turnOff;
                    onCloseClickListener.onClose(turnOff, mBrightness, mColor);
                    if (turnOff) {
                        closeButtonBg = Color.rgb(169, 169, 169);
                    } else {
                        closeButtonBg = Color.RED;
                    }

                    invalidate();
                    break;
                }

                calcularLocation(event);

                break;
            case MotionEvent.ACTION_MOVE:

                // A move counts only once it is more than 10 px from the last accepted point in
                // either axis; that point then becomes the new base.
                if (Math.abs(mDownX - event.getX()) > 10 || Math.abs(mDownY - event.getY()) > 10) {
                    mDownX = mMoveX = event.getX();
                    mDownY = mMoveY = event.getY();

                    float move_degree;
                    float dete = 0;
                    if (cal == CAL_COLOR && mCanPanelSlide) {
                        move_degree = getDegree(viewWidth / 2, viewWidth / 2, mMoveX, mMoveY);
                        // A delta beyond ±270 means the touch crossed the 0/360 seam. Example:
                        // going from 350 to 5 gives -345, which becomes +15.
                        dete = move_degree - current_color_degree;
                        if (dete < -270) {
                            dete = 360 + dete;
                        } else if (dete > 270) {
                            dete = dete - 360;
                        }
                        current_color_degree = move_degree;
                        addColorDegree(dete);

                    } else if (cal == CAL_SLIDE) {
                        move_degree = getDegree(viewWidth / 2, viewWidth / 2, mMoveX, mMoveY);
                        dete = move_degree - current_slide_degree;


                        if (dete < -270) {
                            dete = 360 + dete;
                        } else if (dete > 270) {
                            dete = dete - 360;
                        }
                        current_slide_degree = move_degree;
                        addSlideDegree(dete);
                        // Clamping stops the knob at the ends instead of wrapping, so brightness
                        // stays between 0 and 100.
                        if (deta_slide_degree >= 360) {
                            deta_slide_degree = 360;
                        } else if (deta_slide_degree < 0) {
                            deta_slide_degree = 0;
                        }
                        // ceil makes any angle above zero give at least 1, and 359 degrees already
                        // gives 100.
                        mBrightness = (int) Math.ceil((deta_slide_degree * 100 / 360));
                    }

                    // This runs for every accepted move, even when cal is -1, so the listener can
                    // receive the same values again.
                    sendToListener();

                    invalidate();

                }
                break;
            case MotionEvent.ACTION_UP:
                cal = -1;
                break;
        }
        return true;
    }

    /**
     * Ring hits are tested before knob hits. The starting angle is recorded so the first move adds
     * only its own delta.
     */
    private void calcularLocation(MotionEvent event) {

        if (isInColorPanel(event.getX(), event.getY())) {//接触颜色板的滑动值获取
            cal = CAL_COLOR;
            downX = event.getX();
            downY = event.getY();

            current_color_degree = getDegree(viewWidth / 2, viewWidth / 2, mDownX, mDownY);
        } else if (isInSlidePanel(event.getX(), event.getY())) {//中央的亮度滑动值获取
            cal = CAL_SLIDE;
            downX = event.getX();
            downY = event.getY();
            current_slide_degree = getDegree(viewWidth / 2, viewWidth / 2, mDownX, mDownY);

        } else {
            cal = -1;
        }
    }


    public void setColorChangeListener(OnColorPanelChangeListener colorChangeListener) {
        this.mColorChangeListener = colorChangeListener;
    }

    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        this.onCloseClickListener = onCloseClickListener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested under its own key so onRestoreInstanceState can hand it back
        // unchanged.
        Bundle bundle = new Bundle();
        bundle.putParcelable("INSTANCE_STATE", super.onSaveInstanceState());
        bundle.putInt("mode", mode.getValue());
        bundle.putFloat("deta_slide_degree", deta_slide_degree);
        bundle.putFloat("mColorPanelDegress", mColorPanelDegress);
        bundle.putInt("mColor", mColor);
        bundle.putInt("mBrightness", mBrightness);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Through setMode, so that the palette and the animator follow the restored mode.
            setMode(getMode(bundle.getInt("mode")));
            deta_slide_degree = bundle.getFloat("deta_slide_degree");
            mColorPanelDegress = bundle.getFloat("mColorPanelDegress");
            // onDraw takes the wheel's angle from deta_degree.
            deta_degree = mColorPanelDegress;
            mColor = bundle.getInt("mColor");
            mBrightness = bundle.getInt("mBrightness");
            super.onRestoreInstanceState(bundle.getParcelable("INSTANCE_STATE"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Maps the stored Mode values 1 to 3 back to constants and returns null for anything else.
     */
    private Mode getMode(int mode) {

        switch (mode) {
            case 1:
                return Mode.MODE_COLORS;

            case 2:
                return Mode.MODE_WHITE;

            case 3:
                return Mode.MODE_FLUXAY;

        }

        return null;
    }

    /**
     * Receives brightness from 0 to 100, the color sampled under the marker, and that color's red,
     * green and blue parts.
     */
    public interface OnColorPanelChangeListener {
        void onColorChange(int brightness, int color, int r, int g, int b);
    }

    /**
     * Receives the off state right after the tap flipped it, along with the current brightness and
     * color.
     */
    public interface OnCloseClickListener {
        void onClose(boolean turnOff, int brightness, int color);
    }

    /**
     * The numbers are what the panelMode attribute and the saved state use for each mode.
     */
    public enum Mode {
        MODE_COLORS(1),//彩色模式
        MODE_WHITE(2), //白光
        MODE_FLUXAY(3); //流光

        private int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
