/*
 * Lets SwipeActionAdapter index its background layouts by ordinal and pick which edge a swiped row
 * slides out to.
 */
package com.evrevia.acr.ui.components.swipeactionadapter;

/**
 * Direction of a swipe on a list row: left means the row moves towards the left edge.
 */
public enum SwipeItemState {
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NORMAL_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_NORMAL_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_NORMAL_RIGHT;
    }
}
