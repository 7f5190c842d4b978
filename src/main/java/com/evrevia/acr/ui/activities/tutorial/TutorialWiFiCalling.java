/*
 * Tutorial step that sends users to a manufacturer's call settings activity. Whether it shows is
 * decided on each start from the OS version, the device manufacturer, a config flag, whether that
 * activity exists, and a stored done flag. The done flag is set when the config turns the step off
 * or when the user taps the button, so after either the step skips itself.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.PromoConfig;
import base.BaseActivity;
import app.helpers.AppUtils;
import navigation.TutorialNavigator;
import com.evrevia.acr.database.PrefStore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class TutorialWiFiCalling extends BaseActivity {
    /**
     * Fixed package and class of the call settings activity this step launches and checks for.
     */
    private static final ComponentName callSettingsComponent = new ComponentName(
            "com.samsung.android.app.telephonyui",
            "com.samsung.android.app.telephonyui.callsettings.ui.preference.CallSettingsActivity");


    private PrefStore database;

    /**
     * Requires Android 10 or newer and a matching manufacturer; other devices return false without
     * touching the store. When the config turns the step off it also stores the done flag, so the
     * step stays skipped later even if the config changes.
     */
    public static boolean shouldShowWiFiCallingTutorial(Context context, PrefStore database) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            // step is disabled by config: remember it as done
            if (!PromoConfig.isWifiCallingAskInTutorial(context)) {
                database.putBoolean("tutorialWiFiCallingDone", true);
                return false;
            }
            return AppUtils.isComponentAvailable(context, callSettingsComponent) &&
                    !database.getBoolean("tutorialWiFiCallingDone", false);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tutorialWifiCalling);
        database = new PrefStore(this);
        final Activity self = this;
        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The done flag is stored before launching, so the step will not show again
                // whatever happens next. If starting the activity throws, the tutorial moves on at
                // once; otherwise it moves on when this screen starts again and onStart finds the
                // flag set.
                database.putBoolean("tutorialWiFiCallingDone", true);
                try {
                    Intent intent = new Intent();
                    intent.setComponent(callSettingsComponent);
                    self.startActivity(intent);
                }
                catch (Exception e) {
                    TutorialNavigator.navigateNext(self);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // database is assigned in onCreate, which always runs before onStart.
        if (!shouldShowWiFiCallingTutorial(this, database)) {
            TutorialNavigator.navigateNext(this);
        }
    }
}
