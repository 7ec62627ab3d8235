/*
 * Settings for one menu button; the package-private fields are read directly by SwipeMenuListView
 * when it builds a row.
 */
package com.fenvezo.light.widget.swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: background, width in px and icon.
 */
public class SwipeMenuItem {
    private final Context mContext;
    Drawable background;
    Drawable icon;
    /**
     * In pixels; it adds to the row's menu width, and 0 leaves the button with no width.
     */
    int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        this.icon = mContext.getResources().getDrawable(resId);
    }
}
