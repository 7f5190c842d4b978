/*
 * Implements Checkable by adding state_checked to the view's drawable state. State-list drawables
 * and tints on the image can then react to the checked flag.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that maintains a checked state.
 */
public class ImageViewCheckable extends AppCompatImageView implements Checkable {
    private static final int[] checkedStateSet = {
            android.R.attr.state_checked
    };
    private boolean checked;

    public ImageViewCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the state_checked entry that mergeDrawableStates may
        // append.
        int[] ds = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(ds, checkedStateSet);
        return ds;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state is rebuilt only when the value actually changes, so setting the same
        // value again does no work.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
