/*
 * Keeps the summary in step with the selection. Every setValues, including the one made by
 * setSelectedValues, rebuilds the summary from the current entries and selected values.
 */
package com.evrevia.acr.ui.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-selection list whose summary names the selected entries, the primary value's entry first.
 */
public class SummarizedMultiSelectionListPreference extends MultiSelectListPreference {
    private String primaryValue;

    public SummarizedMultiSelectionListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the given values and names primaryValue as the one listed first in the summary.
     */
    public void setSelectedValues(Set<String> values, String primaryValue) {
        this.primaryValue = primaryValue;
        // Passes a copy, so the caller's set is not stored in the preference.
        setValues(new HashSet<>(values));
    }

    @Override
    public void setValues(Set<String> values) {
        super.setValues(values);
        updateSummary();
    }

    private void updateSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Without entries or values the summary is left unchanged.
        if (entries == null || entryValues == null)
            return;

        Set<String> selected = getValues();
        List<CharSequence> labels = new ArrayList<>();
        // Entries keep their declared order, apart from the primary one. With entries A, B, C for
        // values a, b, c, selection {b, c} and primary c, the summary is "C, B". A null primary
        // leaves the declared order.
        for (int i = 0; i < entryValues.length && i < entries.length; ++i) {
            String value = entryValues[i].toString();
            if (selected.contains(value)) {
                if (value.equals(primaryValue))
                    labels.add(0, entries[i]);
                else
                    labels.add(entries[i]);
            }
        }
        setSummary(TextUtils.join(", ", labels));
    }
}
