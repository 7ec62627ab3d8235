/*
 * Stacks a LightStateButton centred above a TextView caption, and keeps the caption in step with
 * the button's connect state by using that state's number as an index into a five-entry string
 * array. Measuring reserves width for the widest of those strings, so the view keeps its size when
 * the caption changes. Taps and long presses on the whole view are routed by the current connect
 * state to one OnStateClickListener, while the search listener goes straight to the inner button.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvezo.light.R;

public class LightStateButtonCompat extends ViewGroup implements View.OnClickListener,View.OnLongClickListener{

    private TextView mTextView;
    private LightStateButton mLitStateButton;
    /**
     * Space in pixels between the button's bottom and the caption's top; parseAttribute may
     * replace this default, and both onMeasure and onLayout add it.
     */
    private float verticalGap = 10F;
    private String[] mStateStrings;
    /**
     * Widest state string measured so far, in pixels; onMeasure only ever raises it.
     */
    private float mMaxTextWidth;
    private OnStateClickListener mOnStateClickListener;
    Paint mPaint;
    public LightStateButtonCompat(Context context) {
        this(context,null);
    }

    public LightStateButtonCompat(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Attributes are parsed before the children are built, so the gap read from XML is the one
        // copied into the caption's top margin; both children also receive the same attrs and read
        // their own attributes from them.
        parseAttribute(context,attrs);
        setUpView(context,attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
        // The paint copies the caption's text size, so it can only be created after setUpView has
        // made the TextView.
        mPaint = new Paint();
        mPaint.setTextSize(mTextView.getTextSize());
        mMaxTextWidth = 0F;
        // The order must follow the numbers returned by ConnectState.getState, because
        // setConnectState uses that number as the index.
        mStateStrings = new String[] {
                context.getString(R.string.device_search_device),
                context.getString(R.string.device_searching),
                context.getString(R.string.device_connected),
                context.getString(R.string.device_connect_fail),
                context.getString(R.string.device_not_support)};
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children are centred horizontally; the button sits at the top padding and the
        // caption starts verticalGap below it.
        int nL =(getMeasuredWidth() - mLitStateButton.getMeasuredWidth())/2;
        int nT = getPaddingTop();
        mLitStateButton.layout(nL,nT,nL+mLitStateButton.getMeasuredWidth(),nT+mLitStateButton.getMeasuredHeight());

        nL = (getMeasuredWidth() - mTextView.getMeasuredWidth())/2;
        nT = (int)(getPaddingTop() + mLitStateButton.getMeasuredHeight() + verticalGap);
        mTextView.layout(nL,nT,nL+mTextView.getMeasuredWidth(),nT+mTextView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int i = 0;
        for(;i < getChildCount();i++){
            View child = getChildAt(i);
            // Each child is measured against this view's specs, less its padding.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // Reserve enough width for the longest state text
        for (i = 0;i < mStateStrings.length;i++) {
            int textWidth = (int)mTextView.getPaint().measureText(mStateStrings[i]);
            if (textWidth > mMaxTextWidth) {
                mMaxTextWidth = textWidth;
            }
        }

        // Example: with no paddings, a widest string of 120 px, a 96 px button, a 10 px gap and a
        // 40 px caption, the wanted size is max(120, 96) = 120 wide and 40 + 96 + 10 = 146 high,
        // which resolveSize then limits by the parent's spec.
        int w = (int)(mTextView.getPaddingLeft() + mTextView.getPaddingRight()+mMaxTextWidth);
        int imageW = mLitStateButton.getMeasuredWidth();
        w = Math.max(w,imageW) + getPaddingLeft() + getPaddingRight();

        int h = mTextView.getMeasuredHeight();
        int imageH = mLitStateButton.getMeasuredHeight();
        h = (int)(h + imageH + verticalGap) + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private void setUpView(Context context,AttributeSet attrs) {
        mLitStateButton = new LightStateButton(context,attrs);
        addView(mLitStateButton);

        mTextView = new TextView(context,attrs);
        MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        mLitStateButton.setLayoutParams(lp);
        lp.topMargin = (int)verticalGap;
        mTextView.setLayoutParams(lp);
        addView(mTextView);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children declared in XML under this view get margin-aware params built from their own
        // attributes.
        return new MarginLayoutParams(getContext(),attrs);
    }

    private void parseAttribute(Context context,AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LightStateButtonCompat);
        // The default of 10 stays when the attribute is absent.
        verticalGap = a.getDimension(R.styleable.LightStateButtonCompat_verticalGap,verticalGap);
        a.recycle();
    }

    public LightStateButton.ConnectState getConnectState(){
        return mLitStateButton.getConnectedState();
    }

    /**
     * getState() must return 0 to 4, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void setConnectState(final LightStateButton.ConnectState connectState){
        mLitStateButton.setConnectState(connectState);
        mTextView.setText(mStateStrings[connectState.getState()]);
    }

    public void setSearchListener(LightStateButton.OnSearchListener listener){
        mLitStateButton.setOnSearchListener(listener);
    }

    @Override
    public void onClick(View v) {
        // Each listed state is passed on unchanged; any other state, or no listener, makes the tap
        // do nothing.
        switch (getConnectState()){
            case SEARCH:
                if(mOnStateClickListener != null)
                    mOnStateClickListener.onStateClick(LightStateButton.ConnectState.SEARCH);
                break;
            case FAILED:
                if(mOnStateClickListener != null)
                    mOnStateClickListener.onStateClick(LightStateButton.ConnectState.FAILED);
                break;
            case CONNECTED:
                if(mOnStateClickListener != null)
                    mOnStateClickListener.onStateClick(LightStateButton.ConnectState.CONNECTED);
                break;
            case NOT_SUPPORT:
                if(mOnStateClickListener != null)
                    mOnStateClickListener.onStateClick(LightStateButton.ConnectState.NOT_SUPPORT);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only FAILED and CONNECTED reach the listener, whose return value decides whether the
        // long press is consumed; in other states false is returned, so the View also performs a
        // normal click on release.
        boolean result = false;
        switch (getConnectState()){
            case FAILED:
                if(mOnStateClickListener != null)
                    result = mOnStateClickListener.onLongPressed(LightStateButton.ConnectState.FAILED);
                break;
            case CONNECTED:
                if(mOnStateClickListener != null)
                    result = mOnStateClickListener.onLongPressed(LightStateButton.ConnectState.CONNECTED);
                break;
        }
        return result;
    }

    public void setOnStateClickListener(OnStateClickListener onStateClickListener){
        mOnStateClickListener = onStateClickListener;
    }

    /**
     * Both callbacks receive the connect state at the moment of the touch; onLongPressed returns
     * whether it handled the long press.
     */
    public interface OnStateClickListener{
        void onStateClick(LightStateButton.ConnectState connectState);
        boolean onLongPressed(LightStateButton.ConnectState connectState);
    }
}
