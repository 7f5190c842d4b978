/*
 * Shows a panel scheduled by the api30CantFindRecordsNextShowTime preference. The preference stays
 * 0, and the panel hidden, until markRecordsShown stores the current time. After that shouldShow
 * returns true, and the hide and action buttons each push the time forward by a different amount
 * before dismissing through the listener.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.devices.IdIds;
import app.devices.MipmapIds;

import com.evrevia.acr.database.PrefStore;

public class RecordsNotFoundPrompt extends BasePanel {
    private final Activity activity;
    private final PrefStore preferences;

    public RecordsNotFoundPrompt(Activity ac, PanelListener listener) {
        super(listener);
        this.activity = ac;
        this.preferences = new PrefStore(ac);
    }

    /**
     * Stores the current time, so the panel shows on any check made after this moment.
     */
    public static void markRecordsShown(PrefStore preferences) {
        preferences.putLong("api30CantFindRecordsNextShowTime", System.currentTimeMillis());
    }

    @Override
    public View createView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = new FrameLayout(activity);
        final View promoView = inflater.inflate(MipmapIds.records_not_found_panel, view);
        promoView.findViewById(IdIds.hide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide snoozes for three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms.
                preferences.putLong("api30CantFindRecordsNextShowTime", System.currentTimeMillis() + 3L * 60L * 60L * 1000L);
                getListener().onPanelDismissed(RecordsNotFoundPrompt.this);
            }
        });
        Button dismissButton = promoView.findViewById(IdIds.action_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button schedules far beyond the three-hour hide, so in practice the
                // panel stays away after it.
                preferences.putLong("api30CantFindRecordsNextShowTime", System.currentTimeMillis() + 240L * 60L * 60L * 1000L * 1000L);
                getListener().onPanelDismissed(RecordsNotFoundPrompt.this);
            }
        });
        return view;
    }

    @Override
    public boolean shouldShow() {
        long showTime = preferences.getLong("api30CantFindRecordsNextShowTime", 0);
        // A stored 0 means the panel was never marked, so it stays hidden rather than showing at
        // once.
        return showTime != 0 && System.currentTimeMillis() > showTime;
    }
}
