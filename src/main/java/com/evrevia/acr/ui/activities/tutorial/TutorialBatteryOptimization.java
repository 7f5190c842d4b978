/*
 * Tutorial step that asks the user to exempt the app from battery optimization, and moves on
 * through TutorialNavigator once there is nothing left to ask. needsBatteryOptimizationTutorial is
 * the shared check. The main button requests the exemption, and the skip button stores a flag that
 * turns the check off. onResume re-runs the check each time the screen comes back, so an exemption
 * granted elsewhere also advances the tutorial.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.MipmapIds;

import navigation.TutorialNavigator;

import base.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.helpers.PermissionUtils;

import com.evrevia.acr.database.PrefStore;

public class TutorialBatteryOptimization extends BaseActivity {

    /**
     * Returns true only when the user has not skipped, the device can request the exemption, and
     * the app is not already exempt. If any one of these fails, there is nothing to show.
     */
    public static boolean needsBatteryOptimizationTutorial(Context context, PrefStore settings) {
        if (settings.getBoolean("ignoreBatteryOptimization", false))
            return false;
        if (!PermissionUtils.canRequestIgnoreBatteryOptimizations(context)
                || PermissionUtils.isIgnoringBatteryOptimizations(context)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MipmapIds.tutorialBatteryOptimization);

        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = TutorialBatteryOptimization.this;
                if (!PermissionUtils.canRequestIgnoreBatteryOptimizations(activity)) {
                    TutorialNavigator.navigateNext(activity);
                    return;
                }

                // When this returns true the screen stays open; onResume runs again on return and
                // advances only once the exemption is in place.
                if (PermissionUtils.requestIgnoreBatteryOptimizations(activity)) {
                    return;
                }

                // Reached when the request returned false. The flag is stored so the check reports
                // false from now on and the user is not held on this step.
                PrefStore settings = new PrefStore(activity);
                settings.putBoolean("ignoreBatteryOptimization", true);
                TutorialNavigator.navigateNext(activity);
            }
        });

        findViewById(IdIds.skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = TutorialBatteryOptimization.this;
                PrefStore settings = new PrefStore(activity);
                settings.putBoolean("ignoreBatteryOptimization", true);
                TutorialNavigator.navigateNext(activity);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrefStore settings = new PrefStore(this);
        // Runs on first display as well as on return from the system dialog, so a device that
        // needs nothing skips the screen straight away.
        if (!needsBatteryOptimizationTutorial(this, settings)) {
            TutorialNavigator.navigateNext(this);
        }
    }
}
