/*
 * Tutorial step that asks for the permission to draw over other apps. It is needed when the
 * recording popup is in overlay mode or the just-recorded popup is on. It either runs as a
 * tutorial step, moving on through TutorialNavigator, or is started for a result from a fragment
 * and then finishes with RESULT_OK. The main button opens the system settings and starts a
 * ConditionPoller that finishes the step once the permission appears. onStart repeats the check on
 * return, and onDestroy stops the poller.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.ItemIds;
import app.devices.MipmapIds;

import navigation.TutorialNavigator;

import base.BaseActivity;

import popup.PopupMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.helpers.ConditionPoller;
import app.helpers.PermissionUtils;

import com.evrevia.acr.database.PrefStore;

public class TutorialOverlay extends BaseActivity {

    /**
     * Non-null only while polling; it is replaced on each button tap and cleared by
     * stopOverlayController.
     */
    private ConditionPoller overlayController = null;
    private boolean launchedForResult = false;
    private VideoView videoView = null;

    /**
     * In result mode it reports RESULT_OK and closes; otherwise the tutorial moves to its next
     * step.
     */
    private void finishOverlay() {
        if (launchedForResult) {
            setResult(RESULT_OK, null);
            finishActivity(0);
            finish();
        } else {
            TutorialNavigator.navigateNext(this);
        }
    }

    private void stopOverlayController() {
        if (overlayController != null) {
            overlayController.cancel();
            overlayController = null;
        }
    }

    /**
     * The isForResult extra is read in onCreate and switches finishOverlay into result mode.
     */
    public static void startForResult(Fragment self, int requestCode) {
        Intent intent = new Intent(self.getActivity(), TutorialOverlay.class);
        intent.putExtra("isForResult", true);
        self.startActivityForResult(intent, requestCode);
    }

    /**
     * Devices that fail the low-RAM compatibility check never show this step. Otherwise it is
     * needed only when a popup that draws over other apps is enabled and the permission is
     * missing.
     */
    public static boolean needsOverlayTutorial(Context context, PrefStore settings) {
        if (!PermissionUtils.isLowRamCompatible(context))
            return false;

        boolean recPopupEnabled = PopupMode.fromPrefs(settings) == PopupMode.Overlay
                || settings.getBoolean("justRecordedPopupEnabled", false);
        return recPopupEnabled && !PermissionUtils.canDrawOverlays(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MipmapIds.tutorialOverlay);

        final Activity activity = this;

        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.openOverlaySettings(activity);

                // Cancels the poller from an earlier tap so that only one is running.
                stopOverlayController();

                // Leaves the tutorial once the overlay permission has been granted
                overlayController = new ConditionPoller(new ConditionPoller.PollCondition() {
                    @Override
                    public boolean isConditionSatisfied() {
                        return PermissionUtils.canDrawOverlays(activity);
                    }

                    @Override
                    public void onConditionMet() {
                        finishOverlay();
                    }
                });
            }
        });

        VideoView video = findViewById(IdIds.tutorialVideo);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + ItemIds.overlayTutorialVideo));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoView = video;

        // Read here, before onStart runs, because onStart depends on it.
        launchedForResult = getIntent().getBooleanExtra("isForResult", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the poller keeps it from calling finishOverlay after the activity is gone.
        stopOverlayController();

        if (videoView != null) {
            videoView.suspend();
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null)
            videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null)
            videoView.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In result mode only the permission matters. As a tutorial step, the full check also
        // takes the popup settings and device support into account.
        if (launchedForResult) {
            if (PermissionUtils.canDrawOverlays(this))
                finishOverlay();
        } else {
            PrefStore settings = new PrefStore(this);
            if (!needsOverlayTutorial(this, settings))
                finishOverlay();
        }
    }

}
