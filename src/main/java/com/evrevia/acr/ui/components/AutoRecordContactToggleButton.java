/*
 * Gives TintedToggleButton the auto-record contact icon and a tint picked from four colors by the
 * selected and selection flags.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import app.devices.ColorIds;
import app.devices.DrawableIds;

public class AutoRecordContactToggleButton extends TintedToggleButton {

    public AutoRecordContactToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDrawableId() {
        return DrawableIds.autoRecordContact;
    }

    @Override
    protected int getTintColor(boolean selected, boolean selection) {
        // When both flags are true the combined color is used. Otherwise selected wins over
        // selection, and when neither flag is set the default color is used.
        return (selected && selection) ?
                ColorIds.autoRecordSelectedSelection : (selected ?
                ColorIds.autoRecordSelected : (selection ?
                ColorIds.autoRecordSelection :
                ColorIds.autoRecordDefault ));
    }
}
