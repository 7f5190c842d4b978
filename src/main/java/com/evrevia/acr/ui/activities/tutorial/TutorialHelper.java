/*
 * Tutorial step that, on Android P and later, offers to install a separate helper app. Two buttons
 * open the install and instructions pages in the device language, and a skip button stores a flag.
 * needsHelperTutorial decides whether the step applies. onStart re-checks it, so once the helper
 * is installed or skipped the tutorial moves on.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.PromoConfig;

import navigation.TutorialNavigator;

import base.BaseActivity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.helpers.AppUtils;

import com.evrevia.acr.database.PrefStore;

import java.util.Locale;

public class TutorialHelper extends BaseActivity {

    private PrefStore settings;

    private void finishTutorial() {
        TutorialNavigator.navigateNext(this);
    }

    /**
     * False below P, when the helper package is already installed, or after the user has skipped;
     * true otherwise.
     */
    public static boolean needsHelperTutorial(Context context, PrefStore settings) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;

        if (AppUtils.findPackage(context, "com.evrevia.acr.helper") != null)
            return false;

        if (settings.getBoolean("tutorialHelperIgnored", false))
            return false;

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new PrefStore(this);

        setContentView(MipmapIds.tutorialHelper);

        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = Locale.getDefault().getLanguage();
                // The configured format receives the device's ISO language code, for example "en",
                // so the opened page matches the device language.
                String url = String.format(
                        PromoConfig.getHelperInstallUrlFormat(TutorialHelper.this),
                        lang);
                AppUtils.openUrl(TutorialHelper.this, url);
            }
        });

        findViewById(IdIds.instructionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = Locale.getDefault().getLanguage();
                String url = String.format(
                        PromoConfig.getHelperInstructionsUrlFormat(TutorialHelper.this),
                        lang);
                AppUtils.openUrl(TutorialHelper.this, url);
            }
        });

        findViewById(
                IdIds.skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before finishing so that needsHelperTutorial stays false on
                // later runs.
                settings.putBoolean("tutorialHelperIgnored", true);
                finishTutorial();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also runs when the user returns from the opened web page, so an installed helper
        // advances the step.
        if (!needsHelperTutorial(this, settings))
            finishTutorial();
    }
}
