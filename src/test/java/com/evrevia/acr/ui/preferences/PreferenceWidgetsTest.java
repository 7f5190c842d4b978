/*
 * Builds SeekBarPreference and FloatPickerPreference directly from Robolectric attribute sets and
 * checks how the slider maps its bounds onto the SeekBar and how the picker writes its summary.
 */
package com.evrevia.acr.ui.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.R;

/** Slider and float picker rows built from attributes other than the app's screens use. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sliderWithBoundsWrittenHighToLowKeepsItsDefault() {
        SeekBarPreference slider = new SeekBarPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "8").addAttribute(R.attr.max, "2")
                .addAttribute(android.R.attr.defaultValue, "5").build());
        // createInstanceForTests wraps the inflated seekBarPreference layout so onBindViewHolder
        // can find the bar by its id.
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(View.inflate(context, LayoutIds.seekBarPreference, null));
        slider.onBindViewHolder(holder);

        SeekBar bar = (SeekBar) holder.findViewById(IdIds.seekBar);
        // With min 8 and max 2 the range is taken as 2..8, so the bar runs 0..6 and the default 5
        // sits at progress 5 − 2 = 3.
        assertEquals("range 2..8", 6, bar.getMax());
        assertEquals("default 5", 3, bar.getProgress());
    }

    @Test
    public void floatPickerWithoutFormatShowsThePlainValue() {
        FloatPickerPreference picker = new FloatPickerPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.max, "3").addAttribute(R.attr.step, "0.5").build());
        // Without a format attribute, the summary is the value itself, 1.5.
        picker.setValue(1.5f);

        assertEquals("1.5", picker.getSummary().toString());
    }
}
