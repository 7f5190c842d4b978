/*
 * Dialog preference that holds a float between min and max, with a step, all read from XML.
 * setValue is the single write path: it stores the value, persists it and rebuilds the summary
 * from the format string. A default from XML is clamped into range, but a restored persisted value
 * is taken as stored. The getters expose the range, step and format to other code.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class FloatPickerPreference extends DialogPreference {
    private float  min    = 0.0f;
    private float  max    = 5.0f;
    private float  step   = 0.5f;
    private float  value  = 0.0f;
    /**
     * The format gets the value as a String from Float.toString, so it must use %s; for example,
     * "%s x" with 1.5 gives "1.5 x".
     */
    private String format = "%s";

    public FloatPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public String getFormat() {
        return format;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.FloatPickerPreference);
        max    = ta.getFloat(StyleableIds.FloatPickerPreference_max, max);
        min    = ta.getFloat(StyleableIds.FloatPickerPreference_min,  min);
        step   = ta.getFloat(StyleableIds.FloatPickerPreference_step, step);
        // The format is replaced only when the XML sets it, so a missing attribute keeps "%s"
        // rather than becoming null.
        if (ta.hasValue(StyleableIds.FloatPickerPreference_format))
            format = ta.getString(StyleableIds.FloatPickerPreference_format);
        ta.recycle();
    }

    private void updateSummary(float value) {
        setSummary(String.format(getFormat(), Float.toString(value)));
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getStep() {
        return step;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An android:defaultValue left out of the XML falls back to min.
        return a.getFloat(index, min);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;

        persistFloat(value);
        updateSummary(getValue());
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Persisted values are not clamped; if min or max changed since the value was saved,
            // it may lie outside the range.
            setValue(getPersistedFloat(min));
        }
        else {
            // Example: with min 0 and max 5, a default of 7 becomes 5 and a default of -1 becomes
            // 0.
            float newValue = (Float) defaultValue;
            if (newValue > max) {
                newValue = max;
            }
            else if (newValue < min) {
                newValue = min;
            }

            setValue(newValue);
        }
    }

    public FloatPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }
}
