/*
 * Wraps any adapter so that each row becomes a MenuRow holding the content and its buttons, and
 * drives those rows from onTouchEvent. A horizontal drag on a row slides it by setting its offset,
 * release snaps it fully open or shut, and touching another row closes the open one. Gestures that
 * are not horizontal drags pass to ListView unchanged, so scrolling and item clicks keep working.
 */
package com.fenvezo.light.widget.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows slide left to show the buttons of a SwipeMenu. Taps and long presses that
 * are not swipes still reach the item listeners.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @return false to close the row again
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Read only when a row view is first built, so rows built before it is set keep an empty menu.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mStartOffset;
    private boolean mSwiping;
    /**
     * The row under the last ACTION_DOWN, or null when the touch missed every row; only this row
     * is dragged or snapped.
     */
    private MenuRow mTouchRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so getAdapter() no longer returns the adapter passed in.
        super.setAdapter(new MenuAdapter(adapter));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // pointToPosition gives INVALID_POSITION (-1) off the rows; getChildAt then
                // returns null for the negative index and row stays null.
                int position = pointToPosition((int) mDownX, (int) mDownY);
                View child = getChildAt(position - getFirstVisiblePosition());
                MenuRow row = child instanceof MenuRow ? (MenuRow) child : null;
                // Closes the row touched before when the new touch lands elsewhere, so an open row
                // does not stay open behind another.
                if (mTouchRow != null && mTouchRow != row) {
                    mTouchRow.setOffset(0);
                }
                mTouchRow = row;
                // Starting from the row's current offset lets an open row be dragged shut from
                // where it is.
                mStartOffset = row != null ? row.mOffset : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = mDownX - ev.getX();
                // dx is positive when the finger moves left. A swipe starts once that travel
                // passes the touch slop and exceeds the vertical travel: with slop 8 px, 10 px
                // left and 4 px down starts one, 10 left and 12 down does not.
                if (!mSwiping && mTouchRow != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // The ListView must not see the rest of this gesture as a tap or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // setOffset clamps, so dragging past the menu width or right of closed stops
                    // at the edges; returning true keeps ListView from scrolling.
                    mTouchRow.setOffset((int) (mStartOffset + dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Snaps to whichever edge is nearer: with a 200 px menu, release at 120 opens
                    // it to 200 and release at 90 closes it.
                    mTouchRow.setOffset(mTouchRow.mOffset > mTouchRow.mMenuWidth / 2 ? mTouchRow.mMenuWidth : 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps each row of the given adapter in a MenuRow.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards the wrapped adapter's change notices, so the ListView refreshes when the
            // caller notifies its own adapter.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = (MenuRow) convertView;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), mAdapter.getView(position, null, parent), menu);
            } else {
                // The wrapped adapter refills the recycled content view; the view it returns is
                // ignored, so it must update the one it is given, as CommonAdapter does through
                // ViewHolder.
                mAdapter.getView(position, row.getChildAt(0), parent);
            }
            // Set on each bind so a menu button reports the row's current position, and the
            // recycled row starts closed.
            row.mPosition = position;
            row.setOffset(0);
            return row;
        }
    }

    /**
     * A row's content with its menu buttons to its right; all slide left by mOffset px to show
     * the menu.
     */
    private class MenuRow extends ViewGroup {
        /**
         * Built once for the row view and kept across recycling, so every position that reuses
         * this view shows the same buttons.
         */
        final SwipeMenu mMenu;
        int mMenuWidth;
        int mOffset;
        int mPosition;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            addView(content);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView button = new ImageView(context);
                button.setBackground(item.background);
                button.setImageDrawable(item.icon);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            // With no listener set, the row closes too.
                            setOffset(0);
                        }
                    }
                });
                addView(button, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                mMenuWidth += item.width;
            }
        }

        void setOffset(int offset) {
            // Clamped to 0..mMenuWidth and applied to every child: with two 100 px buttons, 250
            // becomes 200 and -30 becomes 0.
            mOffset = Math.max(0, Math.min(offset, mMenuWidth));
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(-mOffset);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View content = getChildAt(0);
            LayoutParams lp = content.getLayoutParams();
            // A fixed positive height from the content's layout params is enforced; match_parent,
            // wrap_content or no params measure it unconstrained, and the buttons then take the
            // resulting height.
            int height = lp != null && lp.height > 0 ? lp.height : 0;
            content.measure(widthMeasureSpec, height > 0
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int rowHeight = content.getMeasuredHeight();
            for (int i = 1; i < getChildCount(); i++) {
                View button = getChildAt(i);
                button.measure(MeasureSpec.makeMeasureSpec(button.getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(content.getMeasuredWidth(), rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            getChildAt(0).layout(0, 0, width, b - t);
            // Buttons start at the row's right edge, outside the visible area, and come into view
            // only through the translation that setOffset applies.
            int left = width;
            for (int i = 1; i < getChildCount(); i++) {
                View button = getChildAt(i);
                button.layout(left, 0, left + button.getMeasuredWidth(), b - t);
                left += button.getMeasuredWidth();
            }
        }
    }
}
