/*
 * Gives TintedToggleButton the excluded-contact icon and a tint picked from four colors by the
 * selected and selection flags.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import app.devices.ColorIds;
import app.devices.DrawableIds;

public class ExcludedContactToggleButton extends TintedToggleButton {
    public ExcludedContactToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDrawableId() {
        return DrawableIds.excludedContact;
    }

    @Override
    protected int getTintColor(boolean selected, boolean selection) {
        // When both flags are true the combined color is used. Otherwise selected wins over
        // selection, and when neither flag is set the default color is used.
        return (selected && selection) ?
                ColorIds.excludedSelectedSelection : (selected ?
                ColorIds.excludedSelected : (selection ?
                ColorIds.excludedSelection :
                ColorIds.excludedDefault ));
    }
}
