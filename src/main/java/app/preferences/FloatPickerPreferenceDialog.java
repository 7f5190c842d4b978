/*
 * Shows the allowed float values as labels of an integer picker, where index i stands for min +
 * i·step. The labels are built once when the view is created. On OK the chosen index is turned
 * back into a float, which the preference's change listener may still refuse.
 */
package app.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.evrevia.acr.ui.components.NumberPickerColored;
import com.evrevia.acr.ui.preferences.FloatPickerPreference;

/**
 * Picks a FloatPickerPreference value from min to max in steps, each shown through the
 * preference's format.
 */
public class FloatPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
    private NumberPickerColored picker;

    public static FloatPickerPreferenceDialog newInstance(FloatPickerPreference preference) {
        FloatPickerPreferenceDialog dialog = new FloatPickerPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, preference.getKey());
        dialog.setArguments(args);
        return dialog;
    }

    private FloatPickerPreference getPickerPreference() {
        return (FloatPickerPreference) getPreference();
    }

    @Override
    protected View onCreateDialogView(Context context) {
        FloatPickerPreference pref = getPickerPreference();
        // Counts the values on the grid, both ends included. For min 0.5, max 2.0 and step 0.5:
        // 1.5 / 0.5 = 3, plus 1, giving four entries 0.5, 1.0, 1.5 and 2.0. Rounding absorbs float
        // error such as 2.9999.
        int count = Math.round((pref.getMax() - pref.getMin()) / pref.getStep()) + 1;

        String[] labels = new String[count];
        for (int i = 0; i < count; ++i)
            labels[i] = String.format(pref.getFormat(), Float.toString(valueAt(i)));

        picker = new NumberPickerColored(context, null);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        // Keeps focus off the picker's inner text field, so values are chosen by scrolling and
        // cannot be typed.
        picker.setDescendantFocusability(NumberPickerColored.FOCUS_BLOCK_DESCENDANTS);
        int current = Math.round((pref.getValue() - pref.getMin()) / pref.getStep());
        // A stored value outside the range is clamped. For example, a value below min gives a
        // negative index and lands on 0.
        picker.setValue(Math.max(0, Math.min(count - 1, current)));
        return picker;
    }

    private float valueAt(int index) {
        FloatPickerPreference pref = getPickerPreference();
        return pref.getMin() + index * pref.getStep();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;

        float value = valueAt(picker.getValue());
        if (getPickerPreference().callChangeListener(value))
            getPickerPreference().setValue(value);
    }
}
