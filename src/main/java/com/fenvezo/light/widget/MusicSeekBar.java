/*
 * Draws a music progress bar: elapsed time text at the left, total time at the right, a rounded
 * track between them, a filled part up to the elapsed fraction and a round thumb at its end. Times
 * are held in milliseconds and shown as mm:ss. Measuring fixes the text size, baseline, track
 * thickness and gap that drawing relies on, and drawing stores the track bounds that touch
 * handling uses to turn a finger position into elapsed time. Drags move the thumb on screen; the
 * listener hears only the start and end of a seek.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvezo.light.R;

public class MusicSeekBar extends View{

    private int textColor;
    private float textSize;
    private float thumbRadius;
    private int seekBarNormalColor;
    private int seekBarPassedColor;
    private int thumbNormalColor;
    private int thumbPressedColor;
    private int duration;
    private int passed;

    private TextPaint mTextPaint;

    private float textWidth;
    private float textHeight;
    private Paint mPaint;
    private RectF mRect;
    private float progressHeight;

    private String passedText = "00:00";
    private String totalText = "00:00";

    /**
     * Space between each time text and the track; replaced in onMeasure unless the gap attribute
     * set it.
     */
    private float gap = 10;
    private boolean gapFromAttribute;
    private float baseLine;

    private int thumbColor ;

    /**
     * Track ends and length in pixels, written by onDraw and read by onTouchEvent, so touches use
     * the bounds of the last draw.
     */
    private float mSeekbarLeft;
    private float mSeekbarRight;
    private float mLength;

    private OnMusicSeekBarListener mOnMusicSeekBarListener;


    public MusicSeekBar(Context context) {
        this(context,null);
    }

    public MusicSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MusicSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        parseAttribute(context,attrs);

        init(context);

    }



    private void init(Context context) {

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Resources res = getResources();

        mTextPaint.density = res.getDisplayMetrics().density;
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(textSize);

        mPaint = new Paint( Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mRect = new RectF();

        thumbColor = thumbNormalColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        textHeight = fontMetrics.bottom - fontMetrics.top;
        // The width comes from the elapsed text only and is reused when placing the total text on
        // the right.
        textWidth = mTextPaint.measureText(passedText);

        baseLine = textHeight - Math.abs(fontMetrics.descent) +getPaddingTop();

        // Height is the larger of text height and thumb diameter plus padding, and the track is a
        // fifth of that larger value; e.g. 20 px text and a 12 px radius give 24 px plus padding,
        // a 4.8 px track and a gap of 12 + 8 = 20.
        int height = (int)Math.max(this.textHeight,thumbRadius*2)+getPaddingTop()+getPaddingBottom();
        progressHeight = Math.max(this.textHeight,thumbRadius*2)*0.2f;
        setMeasuredDimension(width,height);

        // A gap read from attributes is kept; otherwise it follows the thumb.
        if (!gapFromAttribute)
            gap = thumbRadius + 8 ;

    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.MusicSeekBar);
        final int indexCount = a.getIndexCount();
        // Only attributes present in XML are visited, so absent ones keep their field defaults;
        // duration and passed also refresh their texts here.
        for (int i = 0;i < indexCount;i ++) {
            final int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.MusicSeekBar_android_textColor:
                    textColor = a.getColor(attr,textColor);
                    break;
                case R.styleable.MusicSeekBar_android_textSize:
                    textSize = a.getDimension(attr,textSize);
                    break;
                case R.styleable.MusicSeekBar_thumbNormalColor:
                    thumbNormalColor = a.getColor(attr,thumbNormalColor);
                    break;
                case R.styleable.MusicSeekBar_thumbPressedColor:
                    thumbPressedColor = a.getColor(attr,thumbPressedColor);
                    break;
                case R.styleable.MusicSeekBar_thumbRadius:
                    thumbRadius = a.getDimension(attr,this.thumbRadius);
                    break;
                case R.styleable.MusicSeekBar_seekBarNormalColor:
                    seekBarNormalColor = a.getColor(attr,seekBarNormalColor);
                    break;
                case R.styleable.MusicSeekBar_seekBarPassedColor:
                    seekBarPassedColor = a.getColor(attr,this.seekBarPassedColor);
                    break;
                case R.styleable.MusicSeekBar_duration:
                    duration = a.getInt(attr,duration);
                    totalText = getTextByDuration(duration);
                    break;
                case R.styleable.MusicSeekBar_passed:
                    passed = a.getInt(attr,passed);
                    passedText = getTextByDuration(passed);
                    break;
                case R.styleable.MusicSeekBar_gap:
                    gap = a.getDimension(attr,gap);
                    gapFromAttribute = true;
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {


        canvas.drawText(passedText,0,baseLine,mTextPaint);

        // The track runs from after the left text and gap to before the right text and gap.
        mSeekbarLeft = getPaddingLeft() + textWidth + gap;
        float top = (getMeasuredHeight() - progressHeight) / 2 + getPaddingTop();
        mSeekbarRight = getMeasuredWidth() - getPaddingRight() - textWidth - gap;
        float bottom = top + progressHeight;
        mPaint.setColor(seekBarNormalColor);
        mRect.set( mSeekbarLeft, top, mSeekbarRight, bottom);
        canvas.drawRoundRect(mRect,progressHeight/2,progressHeight/2,mPaint);


        mLength = mRect.right - mRect.left;
        // mLength * passed is a float, so the division keeps fractions: a 400 px track with passed
        // 30000 and duration 120000 puts the fill end 100 px from the left.
        float x = mSeekbarLeft+mLength*passed/duration*1.0f;
        mRect.set( mSeekbarLeft, top, x, bottom);
        mPaint.setColor(seekBarPassedColor);
        canvas.drawRoundRect(mRect,progressHeight/2,progressHeight/2,mPaint);

        mPaint.setColor(thumbColor);
        // The thumb is centred vertically on the track at the end of the filled part.
        canvas.drawCircle(mRect.right,(mRect.bottom - mRect.top)/2+top,thumbRadius,mPaint);


        canvas.drawText(totalText,getMeasuredWidth()-getPaddingRight()-textWidth,baseLine,mTextPaint);

    }

    public synchronized void setPassed(int passed){
        this.passed = passed;
        this.passedText = getTextByDuration(passed);
        invalidate();
    }
    public synchronized int getPassed(){
        return passed;
    }

    public synchronized void setDuration(int duration){
        this.duration = duration;
        this.totalText = getTextByDuration(duration);
        invalidate();
    }
    public synchronized int getDuration(){
        return duration;
    }

    // Formats milliseconds as mm:ss
    private static String getTextByDuration(int duration){
        String format = "%02d:%02d";
        int minute = 0;
        // Example: 125000 ms is 125 s, which becomes 2 minutes and 5 seconds and is shown as
        // 02:05; under 60 s the minute stays 0.
        int second = duration / 1000;
        if(second >= 60){
            minute = second / 60;
            second = second % 60;
        }
        return String.format(format,minute,second);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = true;
        float x = event.getX();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN has no break, so it falls into the ACTION_MOVE code and a tap also
                // moves the thumb to the touched point.
                if(mOnMusicSeekBarListener != null)
                    mOnMusicSeekBarListener.onPreSeek(passed);

            case MotionEvent.ACTION_MOVE:
                // Points outside the track move nothing, but the event is still consumed because
                // result stays true.
                if(x < mSeekbarLeft || x > mSeekbarRight ){
                    break;
                }
                thumbColor = thumbPressedColor;
                float length = x - mSeekbarLeft;
                // Inverse of the draw mapping: 100 px into a 400 px track with duration 120000
                // gives passed 30000.
                passed = (int)(duration*length/mLength);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the thumb colour is restored and the final position is
                // reported.
                thumbColor = thumbNormalColor;
                invalidate();
                if(mOnMusicSeekBarListener != null)
                    mOnMusicSeekBarListener.onEndSeek(passed);
                break;
            default:
                // Other actions go to the default View handling.
                result = super.onTouchEvent(event);
                break;
        }

        return result ;
    }

    public void setOnMusicSeekBarListener(OnMusicSeekBarListener onMusicSeekBarListener){
        mOnMusicSeekBarListener = onMusicSeekBarListener;
    }

    public interface OnMusicSeekBarListener{
        /**
         * Positions are in milliseconds, the unit of passed and duration.
         */
        void onPreSeek(long position);
        void onEndSeek(long position);
    }


}
