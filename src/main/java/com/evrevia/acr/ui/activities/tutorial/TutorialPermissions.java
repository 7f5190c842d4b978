/*
 * Tutorial step that makes sure the app's permissions are granted before moving on. On start it
 * skips itself when no required permission is denied; otherwise its button asks the system for
 * every missing permission under request code 10. When the results come back it checks all
 * permissions again and either moves on or shows a non-cancelable dialog. That dialog's button
 * either asks again or opens the app settings, depending on whether the system will still show its
 * own prompt. Every forward exit goes through proceedToNext, which marks the tutorial done before
 * navigating.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;
import base.BaseActivity;
import app.helpers.AppUtils;
import app.helpers.PermissionUtils;
import navigation.TutorialNavigator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class TutorialPermissions extends BaseActivity {

    /**
     * True only for REQUIRED_DENIED, so a state where just optional permissions are denied does
     * not hold the user on this step at start.
     */
    public static boolean isPermissionRequired(Context context) {
        return PermissionUtils.checkPermissions(context, null) == PermissionUtils.PermissionResult.REQUIRED_DENIED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tutorialPermissions);
        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMissingPermissions();
            }
        });
    }

    /**
     * Any request code other than 10 is ignored. The decision uses the live permission state
     * rather than grantResults; grantResults only decide whether a retry can still go through the
     * system prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.PermissionResult result = PermissionUtils.checkPermissions(this, null);
        if (requestCode == 10) {
            // true if any denied permission can still be requested from the system dialog
            boolean shouldShowPrompt = false;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // ActivityCompat returns false once the system no longer offers its prompt for
                    // a denied permission, so one still-requestable permission is enough to pick
                    // an in-app retry over settings. Example: two denials, one reporting true,
                    // give shouldShowPrompt true.
                    shouldShowPrompt = shouldShowPrompt || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
            if (result != PermissionUtils.PermissionResult.GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                // GRANTED cannot reach this switch because of the enclosing check, so only the two
                // denied states are handled.
                switch (result) {
                    case REQUIRED_DENIED:
                        builder.setMessage(StringIds.requiredPermissionsDenied);
                        // Copied into a final local because the anonymous listener can only read
                        // effectively final variables, and shouldShowPrompt is reassigned in the
                        // loop.
                        final boolean shouldShowPrompt2 = shouldShowPrompt;
                        builder.setPositiveButton(StringIds.grantPermissions,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shouldShowPrompt2) {
                                            requestMissingPermissions();
                                        }
                                        else {
                                            PermissionUtils.openAppSettings(TutorialPermissions.this);
                                        }
                                    }
                                });
                        break;
                    // Optional permissions can be skipped: the negative button moves on without
                    // them.
                    case OPTIONAL_DENIED:
                        builder.setMessage(StringIds.optionalPermissionsDenied);

                        final boolean shouldShowPrompt3 = shouldShowPrompt;
                        builder.setPositiveButton(StringIds.grantPermissions,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shouldShowPrompt3) {
                                            requestMissingPermissions();
                                        } else {
                                            PermissionUtils.openAppSettings(TutorialPermissions.this);
                                        }
                                    }
                                });
                        builder.setNegativeButton(StringIds.skip,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            proceedToNext();
                                        }
                                    });
                        break;
                }
                // The builder was made non-cancelable, so the user has to press one of its buttons
                // to leave the dialog.
                builder.create().show();
            } else {
                proceedToNext();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from app settings, so permissions granted
        // there move the user on without another tap.
        if (!isPermissionRequired(this)) {
            proceedToNext();
        }
    }

    /**
     * checkPermissions fills missingPerms, and the system is asked only when something is missing;
     * the answer arrives in onRequestPermissionsResult under code 10.
     */
    private void requestMissingPermissions() {
        List<String> missingPerms = new ArrayList<>();
        if (PermissionUtils.checkPermissions(this, missingPerms) != PermissionUtils.PermissionResult.GRANTED) {
            ActivityCompat.requestPermissions(this, missingPerms.toArray(new String[missingPerms.size()]), 10);
        }
    }

    /**
     * The done flag is written before navigation on every forward exit from this step, including
     * the automatic skip in onStart.
     */
    private void proceedToNext() {
        AppUtils.markTutorialDone(this);
        TutorialNavigator.navigateNext(this);
    }
}
