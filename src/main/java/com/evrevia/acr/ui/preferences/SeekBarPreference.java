/*
 * Preference that shows an integer setting as a seek bar with labels at each end. The bar runs
 * from 0 to max minus min, and min is added back when the value is read. For example, with min 10
 * and max 30 the bar's max is 20, a stored 25 shows as progress 15, and progress 15 is saved as
 * 25. The value is written only when a drag ends, and the bar is synced from storage on each bind
 * and after the initial value is set. Stored values can be int or long, and both read and write
 * fall back to the long form on ClassCastException.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StyleableIds;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SeekBarPreference extends Preference {
    private SeekBar seekBar;
    private String  minLabel;
    private String  maxLabel;

    /**
     * These bounds apply only when there are no XML attributes at all; an attribute left out of
     * the XML falls back to its matching bound one by one.
     */
    private static final int absoluteMin     = 0;
    private static final int absoluteMax     = 100;
    private static final int absoluteDefault = 50;

    private int   min;
    private int   max;
    private int   defaultValue;

    public SeekBarPreference(Context context) {
        super(context);
        readAttributes(null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(21)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Every constructor path sets this layout, which onBindViewHolder relies on to find the
        // seek bar and label ids.
        setLayoutResource(LayoutIds.seekBarPreference);  /* Fixed layout */

        if (attrs == null) {
            min          = absoluteMin;
            max          = absoluteMax;
            defaultValue = absoluteDefault;
        }
        else {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.SeekBarPreference);

            try {
                int lo = ta.getInt(StyleableIds.SeekBarPreference_min, absoluteMin);
                int hi = ta.getInt(StyleableIds.SeekBarPreference_max, absoluteMax);
                int defVal = ta.getInt(StyleableIds.SeekBarPreference_android_defaultValue, absoluteDefault);

                // Reversed bounds are swapped, and the default is clamped into them; for example,
                // min 80, max 20 and default 90 give min 20, max 80 and default 80.
                min          = Math.min(hi, lo);
                max          = Math.max(hi, lo);
                defaultValue = Math.max(min, Math.min(max, defVal));

                // A label missing from the XML stays null, and so does every label when there are
                // no attributes, which leaves the label views blank.
                minLabel   = ta.getString(StyleableIds.SeekBarPreference_minLabel);
                maxLabel   = ta.getString(StyleableIds.SeekBarPreference_maxLabel);
            }
            finally {
                ta.recycle();
            }
        }
    }

    private void syncSeekBar() {
        // Before the first bind there is no bar, so this does nothing; the bind calls it again
        // later.
        if (seekBar != null) {
            int    target;

            try {
                target = getPersistedInt(defaultValue);
            }
            catch (ClassCastException ex) {
                // The value was stored as a long; the cast drops any bits above the int range.
                target = (int) getPersistedLong(defaultValue);
            }

            seekBar.setMax(max - min);
            // The stored value is not clamped; values outside min to max are left for the SeekBar
            // to handle.
            seekBar.setProgress(target - min);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        seekBar = (SeekBar) holder.findViewById(IdIds.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is counted from 0, so min is added back to get the stored value.
                int newValue = seekBar.getProgress() + min;
                int currentValue;

                try {
                    persistInt(newValue);
                    currentValue = newValue;
                }
                catch (ClassCastException ex) {
                    // Mirrors the read fallback in syncSeekBar, so the value is written as a long
                    // where it was already stored as one.
                    persistLong(newValue);
                    currentValue = newValue;
                }

                // The listener is told after the value is saved, and its return value is ignored,
                // so it can't veto the change.
                callChangeListener(currentValue);
            }
        });

        ((TextView) holder.findViewById(IdIds.seekBarMinLabel)).setText(minLabel);
        ((TextView) holder.findViewById(IdIds.seekBarMaxLabel)).setText(maxLabel);
        syncSeekBar();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        syncSeekBar();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        syncSeekBar();
    }
}
