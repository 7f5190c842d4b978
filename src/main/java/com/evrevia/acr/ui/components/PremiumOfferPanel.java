/*
 * Shows a premium offer while it has not been dismissed in this process and TutorialPremiumOffer
 * reports it active, polling once a second on a Handler. As soon as a poll finds the offer no
 * longer applies, or the user taps dismiss, the listener is told the panel is dismissed. Polling
 * starts when the view is created, stops in onPause and starts again in onResume while the offer
 * still applies.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.devices.IdIds;
import app.devices.MipmapIds;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumOffer;

public class PremiumOfferPanel extends BasePanel {
    private final Handler handler;
    private final Runnable continueAction;
    private final Activity activity;
    private final PrefStore settings;

    /**
     * Static, so one dismissal hides the offer in every panel instance until the process ends.
     */
    private static boolean offerDismissed = false;

    public PremiumOfferPanel(Activity activity, BasePanel.PanelListener listener) {
        super(listener);
        this.activity = activity;
        settings = new PrefStore(activity);

        // new Handler() binds to the looper of the constructing thread, so the polls and the
        // dismissal callback run on that thread.
        handler = new Handler();
        continueAction = new Runnable() {
            @Override
            public void run() {
                getListener().onPanelDismissed(PremiumOfferPanel.this);
            }
        };
    }

    /**
     * Each pass either reports dismissal, when the offer no longer applies, or schedules another
     * pass one second later, so the chain ends at the first pass that finds the offer gone.
     */
    private void waitUntilReady() {
        if (!shouldShow()) {
            continueAction.run();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitUntilReady();
                }
            }, 1000);
        }
    }

    @Override
    public View createView() {
        LayoutInflater layoutInflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout offerFrame = new FrameLayout(activity);
        // With a root given, inflate attaches the layout to offerFrame and returns that frame, so
        // the lookups below search the inflated layout.
        View offerView = layoutInflater.inflate(MipmapIds.premium_offer_panel, offerFrame);
        offerView.findViewById(IdIds.dismiss_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerDismissed = true;
                // The pending poll is dropped, so the listener hears the dismissal once.
                handler.removeCallbacksAndMessages(null);
                continueAction.run();
            }
        });
        offerView.findViewById(IdIds.show_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivityBase.startWithClass(activity, 1, TutorialPremiumOffer.class);
            }
        });

        // poll every second until the offer no longer applies; a view created again replaces the
        // poll of the one before
        handler.removeCallbacksAndMessages(null);
        waitUntilReady();

        return offerFrame;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poll stopped at pause starts again while the offer is shown.
        if (shouldShow()) {
            waitUntilReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending poll so no dismissal is reported while paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean shouldShow() {
        return !offerDismissed && TutorialPremiumOffer.isOfferActive(activity, settings);
    }
}
