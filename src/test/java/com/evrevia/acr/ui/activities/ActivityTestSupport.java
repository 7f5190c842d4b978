/*
 * Shared set-up for the activity tests. finishTutorial puts the app in the state of a user past
 * onboarding, so activities open without the tutorial. nextStarted reports which activity an
 * activity launched.
 */
package com.evrevia.acr.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evrevia.acr.database.PrefStore;

import org.robolectric.shadows.ShadowSettings;

import app.helpers.AppUtils;

/**
 * Shared set-up of the activity tests.
 */
public final class ActivityTestSupport {
    /**
     * Granted all at once through the shadow application, so the activities' permission checks
     * pass without any request dialog.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityTestSupport() {
    }

    /**
     * A user who went through the tutorial: permissions and drawing over apps allowed, helper and
     * battery steps skipped.
     */
    public static void finishTutorial(Application app) {
        // Grants the permissions and overlay right first, then records the tutorial as done, then
        // stores the two skip flags through PrefStore.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        AppUtils.markTutorialDone(app);
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("tutorialHelperIgnored", true);
        prefs.putBoolean("ignoreBatteryOptimization", true);
    }

    /** Class name of the next activity started from the app, or null when none was. */
    public static String nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next one. An implicit intent with no component also gives null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return (intent == null || intent.getComponent() == null) ? null : intent.getComponent().getClassName();
    }
}
