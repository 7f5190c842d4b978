/*
 * A CompoundButton whose background drawable and tint colour are chosen by subclasses. The tint is
 * recomputed from the checked and recording flags whenever either one changes, through setChecked
 * or setRecording.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

public abstract class TintedToggleButton extends CompoundButton {

    private boolean recording = false;

    public TintedToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * SRC_IN keeps the drawable's shape and alpha but paints it in the resolved colour.
     * getTintColor must return a colour resource id, because that id goes through
     * ContextCompat.getColor.
     */
    private void applyTint() {
        final Drawable background = getBackground();
        if (background != null) {
            final int tintColor = getTintColor(isChecked(), recording);
            background.setColorFilter(ContextCompat.getColor(getContext(), tintColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs from the constructor, so subclass overrides of getDrawableId and getTintColor execute
     * before the subclass's own fields are initialized.
     */
    protected void init() {
        setBackground(ContextCompat.getDrawable(getContext(), getDrawableId()));
        applyTint();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        applyTint();
    }

    /**
     * Leaves the checked state alone and changes only the tint.
     */
    public void setRecording(boolean record) {
        this.recording = record;
        applyTint();
    }

    protected abstract int getTintColor(boolean checked, boolean recording);

    protected abstract int getDrawableId();
}
