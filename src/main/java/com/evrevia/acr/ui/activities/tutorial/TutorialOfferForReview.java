/*
 * Screen and scheduling logic for an offer tied to a store review, plus a background worker that
 * posts the reminder notification. One preference holds the state: 0 means not scheduled, -1 means
 * dismissed for good, and a positive value is the time in milliseconds after which the offer is
 * due. updateReviewSchedule cancels everything for users with an entitlement or a past six-month
 * subscription and otherwise tries to schedule. scheduleOffer stores the due time and enqueues
 * PostNotification, whose notification action opens this activity. The activity plays a looping
 * video and offers either a store link or an image pick-and-crop flow that ends in a thank-you
 * dialog.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.AnalyticsTracker;
import app.devices.ColorIds;
import app.devices.IdIds;
import app.devices.ItemIds;
import app.devices.MipmapIds;
import app.devices.PromoConfig;
import app.devices.StringIds;
import app.devices.DrawableIds;

import ads.interstitial.BillingManager;

import base.BaseActivity;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.helpers.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrevia.acr.database.PrefStore;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class TutorialOfferForReview extends BaseActivity {

    private PrefStore settings;
    private VideoView videoView = null;

    /**
     * Safe to call repeatedly. Scheduling does nothing once a due time or a dismissal is stored,
     * and cancelling resets the state so that a later call can schedule again.
     */
    public static void updateReviewSchedule(Context context, PrefStore settings) {
        boolean cancel = false;

        BillingManager purchaseManager = BillingManager.getInstance(context);
        if (purchaseManager.hasAnyEntitlement() || purchaseManager.hadSixMonthsSubscription())
            cancel = true;

        if (cancel)
            cancelOffer(context, settings);
        else
            scheduleOffer(context, settings);
    }

    /**
     * The positive check excludes both the not-scheduled value 0 and the permanent dismissal -1.
     * For example, a stored due time one hour ago gives true, while a stored -1 never does.
     */
    public static boolean isOfferDue(Context context, PrefStore settings) {
        boolean due = false;

        BillingManager purchaseManager = BillingManager.getInstance(context);
        if (purchaseManager.hasAnyEntitlement())
            return false;

        long timeDue = settings.getLong("tutorialOfferForReviewShow", 0);
        if (timeDue > 0 && System.currentTimeMillis() > timeDue)
            due = true;

        return due;
    }

    private static void scheduleOffer(Context context, PrefStore settings) {
        // Any non-zero state, whether scheduled or dismissed, stops here, so a user is scheduled
        // at most once unless cancelOffer clears the key.
        long timeDue = settings.getLong("tutorialOfferForReviewShow", 0);
        if (timeDue != 0)
            return;

        PromoConfig.OfferForReviewConfig notificationConfig = PromoConfig.getOfferForReviewConfig(context);
        if (notificationConfig == null)
            return;

        // Without notification permission nothing is stored, so a later call can still schedule
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;

        long now = System.currentTimeMillis();

        // Seeded by the install id so every install gets its own stable delay
        Random random = new Random();
        random.setSeed(AppUtils.getInstallId(settings).hashCode());
        // With min 3 and max 7, nextInt(4) yields 0 to 3, so days is 3 to 6 and the max itself is
        // never chosen. When max is not above min, nextInt(1) is always 0 and days equals min.
        long days =
                notificationConfig.daysSinceInstallationMin + random.nextInt
                        (
                                (int) (notificationConfig.daysSinceInstallationMax > notificationConfig.daysSinceInstallationMin
                                        ? notificationConfig.daysSinceInstallationMax - notificationConfig.daysSinceInstallationMin
                                        : 1)
                        );
        // Too soon after install, so return without storing anything and let a later call repeat
        // the check. With days at 3, an install that is 2 days old returns here.
        if (now - AppUtils.getInstallTime(context) < days * TimeUnit.DAYS.toMillis(1))
            return;

        // On P and later the offer is only scheduled when the helper package is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (AppUtils.findPackage(context, "com.evrevia.acr.helper") == null)
                return;
        }

        // The stored due time matches the worker delay; for example, 24 hours gives now +
        // 86,400,000 ms.
        timeDue = now + notificationConfig.initialDelayHours * 3600000L;
        settings.putLong("tutorialOfferForReviewShow", timeDue);

        WorkManager workManager = WorkManager.getInstance(context);

        // An earlier poster is cancelled, and REPLACE below also drops any pending one, so at most
        // one request is queued under this unique name.
        workManager.cancelUniqueWork("OfferForReviewNotificationPoster");

        final OneTimeWorkRequest notificationPoster =
                new OneTimeWorkRequest.Builder(PostNotification.class)
                        .setInitialDelay(notificationConfig.initialDelayHours, TimeUnit.HOURS)
                        .build();
        workManager.enqueueUniqueWork("OfferForReviewNotificationPoster", androidx.work.ExistingWorkPolicy.REPLACE, notificationPoster);
    }

    /**
     * Removing the key returns the state to 0, which re-enables scheduleOffer. The cancelled
     * notification id is the one the worker posts.
     */
    private static void cancelOffer(Context context, PrefStore settings) {
        settings.remove("tutorialOfferForReviewShow");

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("OfferForReviewNotificationPoster");
        NotificationManagerCompat notifyManager = NotificationManagerCompat.from(context);
        notifyManager.cancel(56768);
    }

    /**
     * Permanent stores -1, which isOfferDue and scheduleOffer both treat as finished. Otherwise
     * the due time moves forward, for example 48 repeat hours gives now + 172,800,000 ms. No new
     * worker is enqueued here, so only isOfferDue notices the new time.
     */
    public static void setOfferDismissed(Context context, PrefStore settings, boolean permanent) {
        if (permanent) {
            settings.putLong("tutorialOfferForReviewShow", -1);
        } else {
            settings.putLong(
                    "tutorialOfferForReviewShow",
                    System.currentTimeMillis() + PromoConfig.getOfferForReviewRepeatHours(context) * 3600000L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5054 is the image pick started by the bonus button; a picked image is handed to the crop
        // step under 5055.
        if (requestCode == 5054 && resultCode == RESULT_OK && data != null) {
            AppUtils.startCrop(this, 5055, data.getData());
        }

        // The thank-you dialog follows any crop result, including a cancelled one, and closing it
        // in any way finishes the activity.
        if (requestCode == 5055) {
            AnalyticsTracker.trackEvent(AnalyticsTracker.EventType.Offer4ReviewThankYou);
            new AlertDialog.Builder(this)
                    .setMessage(StringIds.offer_review_thanks)
                    .setPositiveButton(StringIds.offer_review_thanks_ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MipmapIds.offer_for_review);

        settings = new PrefStore(this);

        findViewById(IdIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Activity activity = this;
        findViewById(IdIds.leaveReviewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(AnalyticsTracker.EventType.Offer4ReviewLeaveReview);

                Intent intent;
                // The web store link is tried first; if no activity handles it, the market scheme
                // is used instead.
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evrevia.acr.main"));
                    activity.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrevia.acr.main"));
                    activity.startActivity(intent);
                }
            }
        });

        findViewById(IdIds.getBonusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(AnalyticsTracker.EventType.Offer4ReviewGetBonus);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // The result arrives in onActivityResult under 5054.
                startActivityForResult(Intent.createChooser(intent, getString(StringIds.offer_review_pick_image)), 5054);
            }
        });

        VideoView video = findViewById(IdIds.offerVideo);
        // Plays a bundled resource by its id. From O on no audio focus is requested, and playback
        // loops once the player is prepared.
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + ItemIds.offer_review_video));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoView = video;

        AnalyticsTracker.trackEvent(AnalyticsTracker.EventType.Offer4ReviewShown);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // suspend releases the player's resources when the activity is destroyed.
        if (videoView != null) {
            videoView.suspend();
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback follows visibility: it is paused here and restarted from onResume.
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

        // Opening the screen, including through the notification's action, removes the reminder
        // that was posted under the same id.
        NotificationManagerCompat.from(this).cancel(56768);
    }

    /**
     * WorkManager job that posts the reminder. It builds everything from resources at run time and
     * keeps no state between runs.
     */
    public static class PostNotification extends Worker {
        public final Context context;

        public PostNotification(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);

            this.context = context;
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // While the permission is missing, retry asks WorkManager to run the job again later
            // under its backoff policy.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return ListenableWorker.Result.retry();
            }

            int titleRes;
            int messageRes;
            int buttonRes;
            Random random = new Random();
            // Picks one of two text variants. nextInt() % 2 is 0 for even values and 1 or -1 for
            // odd ones, so both branches are about equally likely.
            if (random.nextInt() % 2 == 0) {
                titleRes = StringIds.offer_review_notification_title_1;
                messageRes = StringIds.offer_review_notification_text_1;
                buttonRes = StringIds.offer_review_notification_action_1;
            } else {
                titleRes = StringIds.offer_review_notification_title_2;
                messageRes = StringIds.offer_review_notification_text_2;
                buttonRes = StringIds.offer_review_notification_action_2;
            }

            String title = context.getString(titleRes);
            String message = context.getString(messageRes);
            String buttonTitle = context.getString(buttonRes);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, AppUtils.getNotificationChannelId(context))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            Intent reviewIntent = new Intent(context, TutorialOfferForReview.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
            // FLAG_IMMUTABLE is added only above M.
            PendingIntent reviewPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    reviewIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            notificationBuilder.addAction(new NotificationCompat.Action(0, buttonTitle, reviewPendingIntent));

            // Below N the title is the app name and the chosen variant title is not used. From N
            // on, the variant title and a notification color are set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                notificationBuilder.setContentTitle(context.getText(StringIds.appName));
            } else {
                notificationBuilder
                        .setColor(ContextCompat.getColor(context, ColorIds.notificationColor))
                        .setContentTitle(title);
            }

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(56768, notificationBuilder.build());

            return ListenableWorker.Result.success();
        }
    }
}
