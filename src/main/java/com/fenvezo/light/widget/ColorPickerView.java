/*
 * Draws a hue wheel that fades to white at its centre, with a centre dot in the current colour.
 * onSizeChanged builds the wheel shader for the laid-out size, onDraw paints the wheel and the
 * dot, and onTouchEvent turns a touch into an HSV colour, repaints the dot and tells the listener.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle gives the hue, the distance from the centre the saturation. A touch
 * picks the colour under the finger, which the centre dot then shows.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    private OnColorChangedListener mListener;

    public ColorPickerView(Context context, int initialColor) {
        super(context);
        // 200 dp in pixels, 400 px at density 2; onMeasure uses it for both sides whatever the
        // parent asks.
        mSize = (int) (200 * context.getResources().getDisplayMetrics().density);
        mCenterPaint.setColor(initialColor);
    }

    public void setListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float c = w / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Stops at 0, 60, ..., 300 and 360 % 360 = 0 degrees, so the sweep ends on red again
            // and the wheel has no seam.
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(c, c, hues, null);
        // Drawn over the sweep, white fading out towards the rim makes saturation rise from 0 at
        // the centre to 1 at radius c, as distance / c does in onTouchEvent.
        Shader radial = new RadialGradient(c, c, c, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mWheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = getWidth() / 2f;
        canvas.drawCircle(c, c, c, mWheelPaint);
        canvas.drawCircle(c, c, c / 6, mCenterPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float c = getWidth() / 2f;
        float x = event.getX() - c;
        float y = event.getY() - c;
        float distance = (float) Math.hypot(x, y);
        if (distance <= c) {
            // With y growing downwards, atan2 turns clockwise like the sweep; for c = 100 a touch
            // at (190, 100) gives hue 0 and saturation 0.9, and one at (10, 100) gives hue 180.
            float hue = (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
            int color = Color.HSVToColor(new float[]{hue, distance / c, 1f});
            mCenterPaint.setColor(color);
            invalidate();
            if (mListener != null) {
                mListener.colorChanged(color);
            }
        }
        // Returns true even for touches outside the wheel, so the whole gesture stays with this
        // view.
        return true;
    }
}
