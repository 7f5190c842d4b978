/*
 * Shows a panel asking for an exemption from battery optimization, scheduled through the
 * borRNextShowTime preference. The constructor seeds the first appearance two hours ahead, and the
 * hide button's click and long click push it back. shouldShow combines that time with the current
 * exemption state read through PermissionUtils.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.helpers.PermissionUtils;
import app.devices.IdIds;
import app.devices.MipmapIds;

import com.evrevia.acr.database.PrefStore;

public class BackOnRecordPrompt extends BasePanel {

    private final Activity activity;
    private final PrefStore preferences;

    public BackOnRecordPrompt(Activity ac, PanelListener listener) {
        super(listener);
        this.activity = ac;
        this.preferences = new PrefStore(ac);
        // Seeding only while the key is 0 keeps later constructions from resetting a snooze; 120
        // min × 60,000 = 7,200,000 ms.
        if (preferences.getLong("borRNextShowTime", 0) == 0) {
            //first time - set show time to two hours from now
            preferences.putLong("borRNextShowTime", System.currentTimeMillis() + 120L * 60L * 1000L);
        }
    }

    @Override
    public View createView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = new FrameLayout(activity);
        final View promoView = inflater.inflate(MipmapIds.back_on_record_panel, view);
        final View hideButton = promoView.findViewById(IdIds.hide_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap snoozes for six hours: 360 min × 60,000 = 21,600,000 ms.
                preferences.putLong("borRNextShowTime", System.currentTimeMillis() + 360L * 60L * 1000L);
                getListener().onPanelDismissed(BackOnRecordPrompt.this);
            }
        });
        hideButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press snoozes for seven days, 604,800,000 ms. Returning true consumes the
                // press, so the click handler does not also run.
                preferences.putLong("borRNextShowTime", System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L);
                getListener().onPanelDismissed(BackOnRecordPrompt.this);
                return true;
            }
        });
        Button actionButton = promoView.findViewById(IdIds.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the request and leaves the panel up; it drops out on a later
                // shouldShow once the exemption is in place.
                PermissionUtils.requestIgnoreBatteryOptimizations(activity);
            }
        });
        return view;
    }

    @Override
    public boolean shouldShow() {
        // Hidden whenever the exemption cannot be requested or is already granted, whatever the
        // stored time says.
        boolean needsExemption = PermissionUtils.canRequestIgnoreBatteryOptimizations(activity)
                && !PermissionUtils.isIgnoringBatteryOptimizations(activity);
        if (!needsExemption) {
            return false;
        }
        final long showTime = preferences.getLong("borRNextShowTime", 0);
        return System.currentTimeMillis() > showTime;
    }
}
