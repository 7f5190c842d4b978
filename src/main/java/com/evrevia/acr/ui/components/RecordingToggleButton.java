/*
 * A compound button whose background is tinted with the recording-on or recording-off color to
 * match its checked state.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.devices.ColorIds;

public class RecordingToggleButton extends CompoundButton {
    public RecordingToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateColor();
    }

    private void updateColor() {
        int toggleResId = isChecked() ? ColorIds.recording_on :
                ColorIds.recording_off;
        int color = ContextCompat.getColor(getContext(), toggleResId);
        // SRC_IN keeps the background's shape and replaces its colors with the chosen one.
        getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    @Override
    public void setChecked(boolean checked) {
        // The tint is reapplied after every state change, including changes made through toggle.
        super.setChecked(checked);
        updateColor();
    }
}
