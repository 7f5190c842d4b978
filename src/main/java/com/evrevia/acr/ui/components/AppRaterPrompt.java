/*
 * Shows a rate-the-app panel, either inline through createView or inside an AlertDialog through
 * showRaterDialog. Both are built by buildRaterView, each with its own close callback. PrefStore
 * holds the panel's state: appRaterFinalized stops it for good, and appRaterNextShowTime schedules
 * its next appearance. shouldShow gates it by API level, using a first-run delay up to API 27 and
 * two counters above it. Above API 27 it also listens for a local playback-done broadcast between
 * onResume and onPause and reports it to the listener.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.helpers.AppUtils;
import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.PromoConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evrevia.acr.database.PrefStore;

public class AppRaterPrompt extends BasePanel {
    private final Context context;
    private final PrefStore preferences;
    /**
     * Null on API 27 and below, where no broadcast is registered; onResume and onPause both check
     * for null before using it.
     */
    private final BroadcastReceiver playbackReceiver;

    public AppRaterPrompt(Context c, PanelListener listener) {
        super(listener);
        this.context = c;
        this.preferences = new PrefStore(c);
        if (Build.VERSION.SDK_INT > 27) {
            this.playbackReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The null and action checks let only the playback-done broadcast through,
                    // which is then reported to the listener as a change to this panel.
                    if (intent != null && "com.evrevia.acr.main_callRecordPlaybackDone".equals(intent.getAction())) {
                        getListener().onPanelChanged(AppRaterPrompt.this);
                    }
                }
            };
        } else {
            this.playbackReceiver = null;
        }
    }

    /**
     * Inflates the rater layout into a new FrameLayout and wires its buttons. The callback closes
     * whichever host shows the view. isDialog hides the hide container, because the dialog has its
     * own cancel path.
     */
    private View buildRaterView(final boolean isDialog, final Runnable callback) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = new FrameLayout(context);
        final View promoView = inflater.inflate(MipmapIds.app_rater_panel, view);
        promoView.findViewById(IdIds.hide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snoozes rather than finalizes. For a repeat setting of 1440 minutes the next
                // show time becomes now + 1440 × 60,000 = now + 86,400,000 ms. The 60L literal
                // keeps the product in long arithmetic.
                preferences.putLong("appRaterNextShowTime", System.currentTimeMillis() + PromoConfig.getAppRaterRepeatMinutes(context) * 60L * 1000L);
                callback.run();
            }
        });
        RatingBar r = promoView.findViewById(IdIds.rating_bar);
        r.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                // Only user taps count, and programmatic rating changes are ignored. The reaction
                // runs 500 ms later, posted on the panel's view.
                if (fromUser) {
                    promoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Four stars or more count as good: 4.0 reveals the good-rating
                            // layout, while 3.5 reveals the bad-rating layout and finalizes at
                            // once, so a low rating ends the prompt even if no button is pressed
                            // afterwards.
                            boolean isGoodRating = rating >= 4;
                            if (!isGoodRating) {
                                preferences.putBoolean("appRaterFinalized", true);
                            }
                            promoView.findViewById(IdIds.rating_question).setVisibility(View.GONE);
                            if (isGoodRating) {
                                promoView.findViewById(IdIds.good_rating_layout).setVisibility(View.VISIBLE);
                            } else {
                                promoView.findViewById(IdIds.bad_rating_layout).setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500);
                }
            }
        });
        // The review request completes asynchronously, so the prompt is finalized and closed
        // without waiting for its outcome.
        promoView.findViewById(IdIds.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInAppReview();
                preferences.putBoolean("appRaterFinalized", true);
                callback.run();
            }
        });
        // Closes the panel without writing either preference itself, so any snooze or finalization
        // comes from earlier actions.
        promoView.findViewById(IdIds.feedback_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendFeedback(context, null);
                callback.run();
            }
        });
        final View hideView = promoView.findViewById(IdIds.hide_container);
        if (isDialog) {
            hideView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Tries the Play in-app review flow. It falls back to opening the store listing URL when the
     * modern flag is off, when the context is not an Activity, or when either step of the flow
     * fails.
     */
    private void requestInAppReview() {
        final Context context = this.context;
        final Runnable fallback = new Runnable() {
            @Override
            public void run() {
                final String appPackageName = context.getPackageName();
                AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + appPackageName);
            }
        };
        // launchReviewFlow needs an Activity, so the instanceof check guards the cast further
        // down.
        if (PromoConfig.isModernAppRaterEnabled(context) && context instanceof Activity) {
            final ReviewManager m = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = m.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        // Only a failed launch task triggers the fallback; a successful one leads
                        // to no further action here.
                        Task<Void> flow = m.launchReviewFlow((Activity) context, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The review flow failed, open the store page instead.
                                if (!task.isSuccessful()) {
                                    fallback.run();
                                }
                            }
                        });
                    } else {
                        // The review request failed, open the store page instead.
                        fallback.run();
                    }
                }
            });
        } else {
            fallback.run();
        }
    }

    @Override
    public View createView() {
        // For the inline panel, every closing button dismisses it through the listener.
        return buildRaterView(false, new Runnable() {
            @Override
            public void run() {
                getListener().onPanelDismissed(AppRaterPrompt.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver, new IntentFilter("com.evrevia.acr.main_callRecordPlaybackDone"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released here, so each resume holds one registration and none outlives the screen.
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
        }
    }

    @Override
    public boolean shouldShow() {
        if (preferences.getBoolean("appRaterFinalized", false)) {
            return false; //do not show again
        }
        if (Build.VERSION.SDK_INT <= 27) {
            // The first check seeds the schedule with the first-run delay, so whenever that delay
            // is positive this same call returns false.
            if (preferences.getLong("appRaterNextShowTime", 0) == 0) {
                preferences.putLong("appRaterNextShowTime",
                        System.currentTimeMillis() + PromoConfig.getAppRaterFirstRunMinutes(context) * 60L * 1000L);
            }
        } else {
            // Above API 27 there is no seeding. Both counters must be positive, and with
            // appRaterNextShowTime still 0 the prompt then shows at once.
            if (preferences.getLong("externallyRecordedCallsCounter", 0) <= 0
                    || preferences.getLong("callRecordPlaybackDoneCounter", 0) <= 0) {
                return false;
            }
        }
        final long showTime = preferences.getLong("appRaterNextShowTime", 0);
        // Requires strictly later than the stored time; a stored 0 lets any current time pass.
        return System.currentTimeMillis() > showTime;
    }

    public void showRaterDialog() {
        // Cancelable, so the back key closes the dialog without writing any preference.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true);
        final AlertDialog dialog = builder.create();
        View promo = buildRaterView(true, new Runnable() {
            @Override
            public void run() {
                // Every closing button in dialog mode cancels the dialog; the hide container is
                // hidden in this mode.
                dialog.cancel();
            }
        });
        dialog.setView(promo);
        dialog.show();
    }
}
