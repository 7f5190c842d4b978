/*
 * Schedules and posts a push notification that promotes premium, timed from the app's first launch
 * by PromoConfig, and decides when an in-app offer is due. schedule cancels everything for users
 * with an entitlement. Otherwise, once the config is ready, showPromoNotification picks a repeat
 * step and enqueues PostNotification as unique WorkManager work after that many hours. The worker
 * posts the notification when the user has no premium and permission, tutorial and shown-timeout
 * allow it. Otherwise it re-enqueues itself after timeoutHours, and after posting it chains the
 * next step. getEnqueuedOffer and markPromoShown share three PrefStore keys: last shown time,
 * enqueued start time and enqueued offer flag.
 */
package com.evrevia.acr.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.PromoConfig;
import app.devices.PromoConfig.PremiumPromoConfig;
import app.devices.StringIds;
import ads.interstitial.BillingManager;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;
import app.helpers.AppUtils;
import navigation.TutorialNavigator;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class PremiumPromo {

    /**
     * Entitled users have pending promo work and any posted promo notification removed. Otherwise
     * the non-forced path leaves work that is already enqueued or running in place.
     */
    public static void schedule(Context context, PrefStore prefs) {
        BillingManager billingManager = BillingManager.getInstance(context) ;
        if (billingManager.hasAnyEntitlement()) {
            cancelPromoWork(context);
            return;
        }

        PromoConfig.runWhenReady(context, new Runnable() {
            @Override
            public void run() {
                showPromoNotification(context, false);
            }
        });
    }

    /**
     * Returns the stored last-shown time, or stores and returns defaultTimestamp when none is
     * stored (0). Callers pass the first-launch time, so a result equal to it means "never shown".
     * Example: first launch 1000 with nothing stored stores 1000 and returns 1000, and the timeout
     * check is then skipped.
     */
    private static long getOrSetShownTimestamp(PrefStore prefs, long defaultTimestamp) {
        String name = "premiumPromoShownTimestamp" ;
        long timestamp = prefs.getLong(name, 0) ;
        if (timestamp == 0)
            prefs.putLong(name, defaultTimestamp);
        else
            defaultTimestamp = timestamp ;
        return defaultTimestamp ;
    }

    private static void showPromoNotification(Context context, boolean force) {
        PremiumPromoConfig promoConfig = PromoConfig.getPremiumPromoConfig(context);
        if (promoConfig == null)
            return ;

        if (!force) {
            // Without force, an enqueued or running promo job ends this call, so repeated schedule
            // calls don't push back the pending delay.
            boolean isActive = PostNotification.isPromoWorkActive(context) ;
            if (isActive)
                return ;
        }
        long firstLaunchMs = AppUtils.getFirstLaunchTime(context) ;
        long deltaMs = System.currentTimeMillis() - firstLaunchMs ;

        // Time elapsed since first launch selects the repeat step, which gives the delay in hours
        // and whether the notification carries the offer.
        PremiumPromoConfig.PromoRepeat repeat = promoConfig.getPushRepeatFor(deltaMs) ;

        PostNotification.enqueuePromoWork(context, repeat.lifeHoursAfter, repeat.offer);
    }

    /**
     * Resetting the enqueued time to 0 makes the next getEnqueuedOffer call plan a fresh show
     * instead of returning the same one again.
     */
    public static void markPromoShown(PrefStore prefs) {
        prefs.putLong("premiumPromoShownTimestamp", System.currentTimeMillis());
        prefs.putLong("premiumPromoShowEnqueuedTimestamp", 0) ;
        prefs.putBoolean("premiumPromoShowEnqueuedOffer", false) ;
    }

    public static Pair getEnqueuedOffer(Context context, PrefStore prefs) {
        BillingManager billingManager = BillingManager.getInstance(context);
        if (billingManager.hasPremium())
            return null ;

        PremiumPromoConfig promoConfig = PromoConfig.getPremiumPromoConfig(context);
        if (promoConfig == null)
            return null ;

        long nowMs = System.currentTimeMillis() ;
        long firstLaunchMs = AppUtils.getFirstLaunchTime(context) ;
        long deltaMs = nowMs - firstLaunchMs ;

        // Past the promo lifetime nothing is offered. For example, lifeHoursEnd 72 ends offers
        // 259,200,000 ms after first launch.
        if (deltaMs > promoConfig.lifeHoursEnd * 3600L * 1000L)
            return null ;

        long enqueueTimestamp = prefs.getLong("premiumPromoShowEnqueuedTimestamp", 0) ;
        boolean offer = prefs.getBoolean("premiumPromoShowEnqueuedOffer", false) ;

        // Enqueue for first time - decide what to show later
        if (enqueueTimestamp == 0) {
            // The first call only records when showing may start (now plus the step's
            // lifeHoursAfter) and its offer flag, and it returns null even when that delay is
            // zero.
            PremiumPromoConfig.PromoRepeat promoRepeat = promoConfig.getPromoRepeatFor(deltaMs);
            long startShowTs = nowMs + promoRepeat.lifeHoursAfter * 3600L * 1000L;
            prefs.putLong("premiumPromoShowEnqueuedTimestamp", startShowTs);
            prefs.putBoolean("premiumPromoShowEnqueuedOffer", promoRepeat.offer);
            return null ;
        }
        // No premium - check timeouts

        // Check last shown timeout
        long lastPromoShownTs = getOrSetShownTimestamp(prefs, firstLaunchMs) ;
        if (firstLaunchMs != lastPromoShownTs) {
            // After a real show, the next one waits timeoutHours. For example, 24 hours means
            // 86,400,000 ms after the last shown time.
            if (nowMs < lastPromoShownTs + promoConfig.timeoutHours * 3600L * 1000L)
                return null ;
        }

        // Check timeout to start showing
        if (nowMs < enqueueTimestamp)
            return null ;

        return new Pair<>(true, offer);
    }

    private static void cancelPromoWork(Context context) {
        WorkManager workManager = WorkManager.getInstance(context) ;
        // Same unique name as in enqueuePromoWork and isPromoWorkActive, and 56767 matches the ID
        // doWork posts with, so both the job and its notification go.
        String uniqueWorkName = "PremiumPromoPushNotificationPoster";
        workManager.cancelUniqueWork(uniqueWorkName);

        // Dismiss existing notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int NOTIFICATION_ID = 56767 ;
        notificationManager.cancel(NOTIFICATION_ID);
    }


    /**
     * WorkManager job that posts one promo notification; offer comes from the input data set in
     * enqueuePromoWork.
     */
    public static class PostNotification extends Worker {

        private final boolean offer ;
        private final Context context ;
        private final PrefStore prefs ;

        public PostNotification(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);

            this.context = context ;
            // Uses the default preferences file for the last-shown timestamp.
            prefs = new PrefStore(context);

            offer = workerParams.getInputData().getBoolean("offer", false);
        }


        /**
         * timeoutHours is the delay before doWork runs; callers pass either a repeat step's
         * lifeHoursAfter or the config's timeoutHours. REPLACE keeps at most one promo job under
         * the name.
         */
        private static void enqueuePromoWork(Context context, long timeoutHours, boolean offer) {
            WorkManager workManager = WorkManager.getInstance(context) ;
            /** Unique name of promo work */
            String uniqueWorkName = "PremiumPromoPushNotificationPoster";

            workManager.cancelUniqueWork(uniqueWorkName);
            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(PostNotification.class)
                            .setInitialDelay(timeoutHours, TimeUnit.HOURS)
                            .setInputData(new Data.Builder()
                                    .putBoolean("offer", offer).build())
                            .build();
            workManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest);
        }

        private static boolean isPromoWorkActive(Context context) {
            /** Unique name of promo work */
            String uniqueWorkName = "PremiumPromoPushNotificationPoster";

            WorkManager workManager = WorkManager.getInstance(context) ;
            // Check for active work
            List<WorkInfo> workInfos = Collections.emptyList();
            try {
                // Blocks the calling thread until WorkManager answers. A failed or interrupted
                // query leaves the list empty, so the result is false.
                workInfos = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get();
            } catch (ExecutionException | InterruptedException ignored) {
            }
            boolean exists = false;
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                // Entries that have succeeded, failed, been cancelled or are blocked don't count.
                exists |= state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED;
            }
            return exists ;
        }

        @NonNull
        @Override
        public Result doWork() {
            PremiumPromoConfig promoConfig = PromoConfig.getPremiumPromoConfig(context) ;
            if (promoConfig == null)
                return Result.success() ;

            Context context = this.context ;
            BillingManager billingManager = BillingManager.getInstance(context);
            // Premium users end the chain here without re-enqueuing, so no further promo work
            // follows.
            if (billingManager.hasPremium())
                return Result.success() ;

            // Each deferral path reschedules this job after timeoutHours with the same offer flag,
            // then reports success so WorkManager does not retry it.
            final Runnable tryAfterTimeout = new Runnable() {
                @Override
                public void run() {
                    PremiumPromo.PostNotification.enqueuePromoWork(context, promoConfig.timeoutHours, offer);
                }
            } ;
            // No permission
            if (Build.VERSION.SDK_INT >= 33) {
                // Permission check
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    tryAfterTimeout.run();
                    return Result.success();
                }
            }

            // Before tutorial
            if (!TutorialNavigator.isTutorialCompleted(context)) {
                tryAfterTimeout.run();
                return Result.success();
            }

            long firstLaunchTime = AppUtils.getFirstLaunchTime(context) ;
            long nowMs = System.currentTimeMillis() ;

            long lastPromoShownTs = getOrSetShownTimestamp(prefs, firstLaunchTime) ;
            // Check timeout
            if (firstLaunchTime != lastPromoShownTs) {
                if (nowMs < lastPromoShownTs + promoConfig.timeoutHours * 3600L * 1000L) {
                    tryAfterTimeout.run();
                    return Result.success();
                }
            }

            String title ;
            String text ;
            String actionText ;
            // nextInt can be negative, so the remainder ranges from -2 to 2. 0 and 1 pick the
            // first and second texts, and every other remainder, negatives included, picks the
            // third.
            switch (new Random().nextInt() % 3) {
                case 1: {
                    title = context.getString(StringIds.premiumPromoTitleSecond);
                    text = context.getString(StringIds.premiumPromoTextSecond);
                    actionText = context.getString(StringIds.premiumPromoActionSecond);
                    break;
                }
                case 0: {
                    title = context.getString(StringIds.premiumPromoTitleFirst);
                    text = context.getString(StringIds.premiumPromoTextFirst);
                    actionText = context.getString(StringIds.premiumPromoActionFirst);
                    break;
                }
                default: {
                    title = context.getString(StringIds.premiumPromoTitleThird);
                    text = context.getString(StringIds.premiumPromoTextThird);
                    actionText = context.getString(StringIds.premiumPromoActionThird);
                    break;
                }
            }

            // The offer flag from the job's input is forwarded to the screen the notification
            // opens.
            Intent intent = TutorialActivityBase.createIntent(context, 4, offer);
            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with request code 0, so the
            // tap target always carries the newest offer flag.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            // Above M means API 24 and later; from API 31 a PendingIntent must declare mutability.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.getNotificationChannelId(context))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true);
            builder.addAction(new NotificationCompat.Action(0, actionText, pendingIntent));

            // Color notification if possible
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                builder.setContentTitle(context.getText(StringIds.appName));
            else {
                builder
                        .setColor(ContextCompat.getColor(context, ColorIds.notificationColor))
                        .setContentTitle(title) ;
            }
            // ID 56767 is shared with cancelPromoWork; posting again replaces an earlier promo
            // notification.
            NotificationManagerCompat.from(context)
                    .notify(56767, builder.build());

            // force is needed because this job is itself RUNNING. isPromoWorkActive would count
            // it, and the next step would never be enqueued.
            PremiumPromo.showPromoNotification(context, true);

            return Result.success();
        }
    }
}
