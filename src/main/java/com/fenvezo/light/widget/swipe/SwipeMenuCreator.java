/*
 * Called once for each newly built row view, to add that row's buttons to an empty menu.
 */
package com.fenvezo.light.widget.swipe;

/**
 * Adds the buttons of one row's menu.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
