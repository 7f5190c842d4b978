/*
 * Shows a panel scheduled by the api30AfterMigrationNextShowTime preference. The preference stays
 * 0, and the panel hidden, until markMigrationShown stores the current time. After that shouldShow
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

public class MigrationPrompt extends BasePanel {
    private final Activity activity;
    private final PrefStore preferences;

    public MigrationPrompt(Activity context, PanelListener listener) {
        super(listener);
        this.activity = context;
        this.preferences = new PrefStore(context);
    }

    /**
     * Stores the current time, so shouldShow turns true once the clock moves past it.
     */
    public static void markMigrationShown(PrefStore preferences) {
        preferences.putLong("api30AfterMigrationNextShowTime", System.currentTimeMillis());
    }

    @Override
    public View createView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = new FrameLayout(activity);
        final View promoView = inflater.inflate(MipmapIds.migration_panel, view);
        promoView.findViewById(IdIds.hide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide snoozes for one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                preferences.putLong("api30AfterMigrationNextShowTime", System.currentTimeMillis() + 24L * 60L * 60L * 1000L);
                getListener().onPanelDismissed(MigrationPrompt.this);
            }
        });
        Button dismissButton = promoView.findViewById(IdIds.action_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button schedules far beyond the one-day hide, so in practice the
                // panel stays away after it.
                preferences.putLong("api30AfterMigrationNextShowTime", System.currentTimeMillis() + 240L * 60L * 60L * 1000L * 1000L);
                getListener().onPanelDismissed(MigrationPrompt.this);
            }
        });
        return view;
    }

    @Override
    public boolean shouldShow() {
        long showTime = preferences.getLong("api30AfterMigrationNextShowTime", 0);
        // A stored 0 means the panel was never marked, so it stays hidden rather than showing at
        // once.
        return showTime != 0 && System.currentTimeMillis() > showTime;
    }
}
