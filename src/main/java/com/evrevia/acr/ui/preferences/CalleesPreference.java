/*
 * Dialog preference that reads two string attributes, a label key and a value key, from its XML
 * and exposes them through getters. Nothing else is stored or shown here.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class CalleesPreference extends DialogPreference {
    private String valueKey;
    private String labelKey;

    public CalleesPreference(Context context) {
        // Built from code with no attributes, so both keys stay null.
        super(context, null);
        readAttributes(null);
    }

    public CalleesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public CalleesPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        readAttributes(attrs);
    }

    public CalleesPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // The keys are null if the attributes are left out of the XML.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.CalleesPreference);
        try {
            labelKey = ta.getString(StyleableIds.CalleesPreference_labelKey);
            valueKey = ta.getString(StyleableIds.CalleesPreference_valueKey);
        }
        finally {
            // The TypedArray is recycled in finally, so it goes back to the pool even if a lookup
            // throws.
            ta.recycle();
        }
    }

    public String getValueKey() {
        return valueKey;
    }

    public String getLabelKey() {
        return labelKey;
    }
}
