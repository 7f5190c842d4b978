/*
 * Preference whose layout holds a button; clicks on that button go to a listener set from code.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.IdIds;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ButtonPreference extends Preference {
    private View.OnClickListener clickListener;

    public ButtonPreference(Context context) {
        super(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The listener is attached only in onBindViewHolder, so a view that is already bound keeps the
     * old listener until it is bound again.
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View button = holder.findViewById(IdIds.preferenceButton);
        // Layouts without the preferenceButton id are skipped and simply get no click handler.
        if (button != null) {
            button.setOnClickListener(clickListener);
        }
    }
}
