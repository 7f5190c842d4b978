/*
 * Shared base for the premium tutorial screens. Static helpers build or start an intent that
 * carries an int "mode" extra and a boolean "offer" extra, and onCreate reads them back into
 * fields that subclasses query through getMode, isOffer and getSourceName. The first instance
 * created in the process also runs the one-time app startup, guarded by a static flag. The two
 * dialog helpers run their callback when the dialog is closed, or at once if showing it throws, so
 * callers can chain their next step on the callback alone. Every resume asks the billing manager
 * to query purchases again.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.StringIds;
import base.BaseActivity;
import ads.interstitial.BillingManager;
import startup.AppStartup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TutorialActivityBase extends BaseActivity {
    /**
     * Entry source taken from the intent in onCreate and 0 until then; getSourceName maps 0 to
     * "tutorial", and subclasses advance the tutorial instead of finishing when it is 0.
     */
    private int mode = 0;
    private boolean offer = false;

    /**
     * Builds an intent for the main premium screen without starting it; unlike
     * startActivityInternal, the target class here cannot be chosen.
     */
    public static Intent createIntent(Context context, int mode, boolean showOffer) {
        final Intent intent = new Intent(context, TutorialPremiumMain.class);
        intent.putExtra("mode", mode);
        intent.putExtra("offer", showOffer);
        return intent;
    }

    public static void start(Activity activity, int mode) {
        startWithClass(activity, mode, null);
    }

    /**
     * A null activityClass falls back to TutorialPremiumMain, and the offer flag is always false
     * on this path, so among the start helpers only startOffer can set it.
     */
    public static void startWithClass(Activity activity, int mode, Class activityClass) {
        startActivityInternal(activity, mode, activityClass, false);
    }

    private static void startActivityInternal(Activity activity, int mode, Class activityClass, boolean showOffer) {
        Intent activityIntent = new Intent(activity, activityClass == null ? TutorialPremiumMain.class : activityClass);
        activityIntent.putExtra("mode", mode);
        activityIntent.putExtra("offer", showOffer);
        activity.startActivity(activityIntent);
    }

    public static void startOffer(Activity activity, int mode, boolean showOffer) {
        startActivityInternal(activity, mode, null, showOffer);
    }

    /**
     * When error is null or empty, nothing is shown and the callback never runs, so a caller that
     * chains its next step on the callback stays where it is. The dialog is not cancelable, so
     * pressing OK is the only way to close it.
     */
    public static void showErrorDialog(Context context, String error, Runnable callback) {
        if (error != null && !error.isEmpty()) {
            try {
                new AlertDialog.Builder(context)
                        .setMessage(error)
                        .setPositiveButton(StringIds.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null) {
                                            callback.run();
                                        }
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
            catch (Exception e) {
                // If building or showing the dialog throws, the callback runs at once so the
                // caller's flow still moves on.
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * The callback is attached to dismissal rather than to the OK button, so it runs however the
     * dialog closes, including a back press, because this dialog stays cancelable.
     */
    public static void showMessageDialog(Context context, Runnable callback) {
        try {
            new AlertDialog.Builder(context)
                    .setMessage(StringIds.purchaseCompleted)
                    .setPositiveButton(StringIds.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    })
                    .show();
        }
        catch (Exception e) {
            // Same fallback as in showErrorDialog: a failure to show the dialog still runs the
            // callback.
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Turns the mode into the label that is passed to analytics and to presenters. Mode 3 is what
     * onCreate sets for a matching deep link, and any value outside 0 to 4 gives "unknown".
     */
    protected String getSourceName() {
        switch (getMode()) {
            case 0:
                return "tutorial";
            case 1:
                return "ondemand";
            case 3:
                return "deeplink";
            case 4:
                return "push";
            case 2:
                return "promo";
        }
        return "unknown";
    }

    protected boolean isOffer() {
        return offer;
    }

    /**
     * Process-wide flag shared by all subclasses, so startup init runs only for the first tutorial
     * screen created.
     */
    private static AtomicBoolean appInitialized = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock and getAndSet make the check and the set a single step, so two screens created
        // together cannot both run init.
        synchronized (TutorialActivityBase.class) {
            if (!appInitialized.getAndSet(true)) {
                Context ctx = getApplicationContext();
                // Falls back to the activity itself when the application context is null.
                AppStartup.init(ctx == null ? this : ctx, false);
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getDataString();
            // deep links open the premium screen in deeplink mode
            if (data != null && (data.startsWith("https://promo.example/") || data.startsWith("exampleapp://premiumpromo"))) {
                mode = 3;
            }
            else {
                mode = intent.getIntExtra("mode", 0);
            }
            // The offer flag is read whichever branch set the mode, and defaults to false.
            offer = intent.getBooleanExtra("offer", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen also triggers a fresh purchase
        // query.
        BillingManager.getInstance(this).queryPurchases();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected int getMode() {
        return mode;
    }
}
