/*
 * Ordered list of menu items; getMenuItems hands the live list to the package, so MenuRow lays out
 * buttons in adding order.
 */
package com.fenvezo.light.widget.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind one row, in the order they were added.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
