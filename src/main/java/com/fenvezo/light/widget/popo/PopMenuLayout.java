/*
 * Lays out and animates a menu: a tip view centred near the top, a close bar across the bottom,
 * and one to nine items in centred rows of up to three above the bar. onFinishInflate assigns
 * roles by child position and wires press feedback and clicks. onMeasure sets the tip offset.
 * onLayout places the items and records each one's top-left in mPoints, which enterAnimation and
 * outAnimation use as the slide distance. The exit rotation of the close button notifies the
 * close-animation listener when it ends.
 */
package com.fenvezo.light.widget.popo;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

public class PopMenuLayout extends ViewGroup{
    public static final int COLUMN = 3;

    private final float INTERPOLATOR_WEIGHT = 1.2f;
    private final String TAG = "PopMenuLayout";

    private int bottomMargin = 100;
    /**
     * Replaced in onMeasure by a tenth of the measured height, so it is not converted from dp.
     */
    private int topMargin = 100;
    private int verticalGap = 20;
    private int bigGap = 60;
    private int smallGap = 30;

    private AccelerateInterpolator anticipation;
    private OvershootInterpolator overshoot;

    public PopMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the gaps and the bottom margin from dp to pixels once; at density 3 a 60 dp
        // bigGap becomes 180 px.
        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, getResources().getDisplayMetrics());
        bigGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bigGap, getResources().getDisplayMetrics());
        smallGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallGap, getResources().getDisplayMetrics());
        verticalGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalGap, getResources().getDisplayMetrics());
        anticipation = new AccelerateInterpolator(2);
        overshoot = new OvershootInterpolator(INTERPOLATOR_WEIGHT);

        mPoints = new ArrayList<>();
    }

    private ViewGroup mCloseView;
    private View mCloseButton;
    private List<View> mChildren;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Roles come from child order: index 0 is the tip, index 1 is the close bar whose first
        // child is the close button, and index 2 onward are the menu items. At least two children
        // are needed, or the negative capacity below throws.
        mCloseView = (ViewGroup) getChildAt(1);
        int count = getChildCount();
        mChildren = new ArrayList<>(getChildCount() - 2);
        for (int i = 2; i < count; i++) {
            View child = getChildAt(i);
            final int index = i;
            mChildren.add(child);
            child.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Enlarges and dims the pressed item and restores it on release; returning
                        // false lets the click listener still fire.
                        case MotionEvent.ACTION_DOWN:
                            child.setScaleX(1.1f);
                            child.setScaleY(1.1f);
                            child.setAlpha(0.8f);
                            break;
                        case MotionEvent.ACTION_UP:
                            child.setAlpha(1f);
                            child.setScaleX(1f);
                            child.setScaleY(1f);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            child.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnMenuClickListener != null) {
                        // Reports a zero-based position among the menu items, so the child at
                        // index 2 is position 0.
                        mOnMenuClickListener.onMenuClick(index - 2, v);
                    }
                }
            });
        }

        mCloseButton = mCloseView.getChildAt(0);
        mCloseView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                outAnimation();
            }
        });
        // Starts tilted so that enterAnimation can rotate it upright and outAnimation can tilt it
        // back.
        mCloseButton.setRotation(-45f);
        mCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                outAnimation();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The tip's top offset is a tenth of the measured height, e.g. 192 px on a layout 1920 px
        // tall.
        topMargin = (int) (getMeasuredHeight() * 0.1f);
    }

    /**
     * Top-left corner of each laid-out item, in item order. Both animations index it by item, so a
     * layout pass with 1 to 9 items must come first or get(i) throws.
     */
    private List<Point> mPoints;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mPoints.clear();
        int menuSize = getChildCount() - 2;
        int nl = 0;
        int nt = 0;
        View tipView = getChildAt(0);
        nl = (getMeasuredWidth() - tipView.getMeasuredWidth()) / 2;
        nt = topMargin;
        tipView.layout(nl, nt, nl + tipView.getMeasuredWidth(), nt + tipView.getMeasuredHeight());

        /** close button along the bottom **/
        nl = 0;
        // The close bar spans the full width at the very bottom; every item row is measured upward
        // from its top.
        nt = getMeasuredHeight() - mCloseView.getMeasuredHeight();
        mCloseView.layout(nl, nt, getMeasuredWidth(), getMeasuredHeight());

        int menuIndex = 2;
        // A local copy, so that each layout pass starts from the same margin.
        int bottomMargin = this.bottomMargin;
        View childView = null;
        // Only counts 1 to 9 are positioned. Other counts leave the items unplaced and mPoints
        // empty.
        switch (menuSize) {

            case 1:
                // A single item is centred horizontally and sits bottomMargin plus verticalGap
                // above the close bar.
                bottomMargin += verticalGap;
                childView = getChildAt(menuIndex);
                nl = (getMeasuredWidth() - childView.getMeasuredWidth()) / 2;
                nt = getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - childView.getMeasuredHeight();
                childView.layout(nl, nt, nl + childView.getMeasuredWidth(), nt + childView.getMeasuredHeight());
                mPoints.add(new Point(nl, nt));
                break;
            case 2:
                bottomMargin += verticalGap;
                childView = getChildAt(menuIndex);
                // Two items are centred with bigGap between them; at width 1080, bigGap 180 and
                // items 200 wide, their lefts are 250 and 630.
                int leftMargin = (getMeasuredWidth() - bigGap - childView.getMeasuredWidth() * 2) / 2;
                for (int i = 0; i < menuSize; i++) {
                    childView = getChildAt(2 + i);
                    nl = leftMargin + i * (bigGap + childView.getMeasuredWidth());
                    nt = getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - childView.getMeasuredHeight();
                    childView.layout(nl, nt, nl + childView.getMeasuredWidth(), nt + childView.getMeasuredHeight());
                    mPoints.add(new Point(nl, nt));
                }
                break;
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                // Counts 3 and 6 to 9 fill a three-column grid from the bottom row up, so seven
                // items leave the last one alone at the left of the top row. Three items get extra
                // bottom space; nine shrink it to 90% to make room for the third row.
                if (menuSize == 3) {
                    bottomMargin += verticalGap;
                }

                if (menuSize == 9) {
                    bottomMargin = (int) (bottomMargin * 0.9f);
                }

                childView = getChildAt(menuIndex);
                // Computed from the first item's width and applied to every item.
                leftMargin = (getMeasuredWidth() - 2 * smallGap - childView.getMeasuredWidth() * COLUMN) / 2;
                for (int i = 0; i < menuSize; i++) {
                    childView = getChildAt(2 + i);
                    int row = i / 3;
                    int col = i % 3;
                    nl = leftMargin + col * (smallGap + childView.getMeasuredWidth());
                    // Row r sits r vertical gaps and r+1 item heights above the bottom margin, so
                    // row 0 is nearest the close bar.
                    nt = (getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - verticalGap * row
                            - (row + 1)
                            * childView.getMeasuredHeight());
                    childView.layout(nl, nt, nl + childView.getMeasuredWidth(), nt + childView.getMeasuredHeight());
                    mPoints.add(new Point(nl, nt));
                }
                break;

            case 4:

                for (int i = 0; i < menuSize; i++) {
                    childView = getChildAt(2 + i);
                    int row = i / 3;
                    int col = i % 3;
                    // Row is flipped: items 0 to 2 go to the upper row and item 3 to the lower
                    // row.
                    row = (row == 0 ? 1 : 0);
                    if (i == 3) {
                        // col is 0 for the fourth item, so nl becomes this centred left and the
                        // item sits centred under the row of three.
                        leftMargin = (getMeasuredWidth() - childView.getMeasuredWidth()) / 2;
                        nt = (getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - verticalGap * row
                                - (row + 1)
                                * childView.getMeasuredHeight());
                    }
                    else {
                        leftMargin = (getMeasuredWidth() - 2 * smallGap - childView.getMeasuredWidth() * COLUMN) / 2;
                        nt = (getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - verticalGap * row
                                - (row + 1)
                                * childView.getMeasuredHeight());
                    }

                    nl = leftMargin + col * (smallGap + childView.getMeasuredWidth());
                    childView.layout(nl, nt, nl + childView.getMeasuredWidth(), nt + childView.getMeasuredHeight());
                    mPoints.add(new Point(nl, nt));
                }
                break;
            case 5:
                for (int i = 0; i < menuSize; i++) {
                    childView = getChildAt(2 + i);
                    int row = i / 3;
                    int col = i % 3;
                    // Five items: three on the upper row and the last two on the lower row, lined
                    // up under the first and third columns.
                    row = (row == 0 ? 1 : 0);
                    nt = (getMeasuredHeight() - mCloseView.getMeasuredHeight() - bottomMargin - verticalGap * row
                            - (row + 1)
                            * childView.getMeasuredHeight());

                    if (i == 3) {
                        // Copies the left of the first item, placed earlier in this loop;
                        // getChildAt(4) below is the third item, also already placed.
                        nl = getChildAt(menuIndex).getLeft();
                    }
                    else if (i == 4) {
                        nl = getChildAt(4).getLeft();
                    }
                    else {
                        leftMargin = (getMeasuredWidth() - 2 * smallGap - childView.getMeasuredWidth() * COLUMN) / 2;
                        nl = leftMargin + col * (smallGap + childView.getMeasuredWidth());
                    }
                    childView.layout(nl, nt, nl + childView.getMeasuredWidth(), nt + childView.getMeasuredHeight());
                    mPoints.add(new Point(nl, nt));
                }
                break;
            default:
                break;
        }

    }

    public void enterAnimation() {
        // Clearing the listener keeps the end of this rotation from triggering the close callback.
        mCloseButton.animate().rotation(0).setDuration(400).setListener(null).start();
        int size = mChildren.size();
        for (int i = 0; i < size; i++) {
            View child = mChildren.get(i);
            // Each item starts pushed down by its own top offset and faded out, then springs up to
            // its laid-out place; delays of (size - i) * 10 ms make later items start first, e.g.
            // 30, 20 and 10 ms for three items.
            child.setTranslationY(mPoints.get(i).y);
            child.setAlpha(0f);
            child.animate().alpha(1f).translationY(0).setInterpolator(overshoot)
                    .setDuration(400).setStartDelay((size - i) * 10)
                    .start();
        }
    }

    public void outAnimation() {
        // The close listener rides on the 400 ms rotation; items finish sooner (300 ms plus i * 10
        // ms, at most 380 ms for nine), so they have faded out when it fires.
        mCloseButton.animate().rotation(-45).setDuration(400).setListener(mAnimatorListenerAdapter).start();
        int size = mChildren.size();
        for (int i = 0; i < size; i++) {
            View child = mChildren.get(i);
            child.setAlpha(1f);
            // Items leave first to last, sliding down by the same offset they entered from while
            // fading out.
            child.animate().alpha(0f).translationY(mPoints.get(i).y).setInterpolator(anticipation)
                    .setDuration(300).setStartDelay(i * 10).start();
        }
    }

    private AnimatorListenerAdapter mAnimatorListenerAdapter;
    private OnMenuClickListener mOnMenuClickListener;

    /**
     * Receives the end of the exit rotation; BounceMenuPop passes one that dismisses its dialog.
     */
    public void setOnCloseAnimationListener(AnimatorListenerAdapter animatorListenerAdapter) {
        this.mAnimatorListenerAdapter = animatorListenerAdapter;
    }

    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.mOnMenuClickListener = onMenuClickListener;
    }

    /**
     * The position counts from 0 among the menu items and excludes the tip and the close bar.
     */
    public interface OnMenuClickListener {
        public void onMenuClick(int position, View view);
    }

}
