/*
 * A navigation drawer that keeps its menu in step with premium status, reward progress, the build
 * version and whether call recording is on, and routes menu taps. updateMenu refreshes item
 * visibility and the recording switch, and can be called again whenever that state changes.
 * setSideBarListener installs the item handler. Share, rate, about and promo are handled here and
 * leave the drawer open. Records, settings and save are forwarded to the SideBarListener, which
 * then closes its drawer. The premium entries launch screens from the host Activity.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;

import ads.interstitial.BillingManager;
import callbacks.ResultCallback;
import app.helpers.AppUtils;
import helpers.BuildInfo;
import promo.HelperState;
import promo.PromoItem;
import app.devices.IdIds;
import app.devices.PromoConfig;
import app.devices.StringIds;
import viewer.ViewerLauncher;

public class SideBarView extends NavigationView {
    /**
     * Set by setSideBarListener. It may be null, and then records, settings and save do nothing.
     */
    private SideBarListener listener;

    public SideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onMenuRefresh() {
    }

    private void updateCounterItem(Menu menu) {
        Context context = getContext();
        PremiumRewardState rewardState = PremiumRewardState.getInstance(context);
        // Assumes the premium-for-video item exists and has an action view that holds the counter
        // text.
        MenuItem counterItem = menu.findItem(IdIds.nav_premium_for_video);
        View counterView = counterItem.getActionView();
        TextView ticks = counterView.findViewById(IdIds.reward_counter);
        // The counter is hidden once the reward is completed; otherwise it shows the remaining
        // count.
        ticks.setVisibility(rewardState.isCompleted() ? View.GONE : View.VISIBLE);
        if (!rewardState.isCompleted()) {
            ticks.setText(
                    context.getString(StringIds.reward_counter_text,
                            rewardState.getRemaining()));
        }
    }

    public void updateMenu() {
        Menu menu = getMenu();
        Context context = getContext();
        MenuItem buildItem = menu.findItem(IdIds.nav_build);
        // The build row is optional, so it is updated only when it is present along with its
        // action view.
        if (buildItem != null && buildItem.getActionView() != null) {
            ((TextView) buildItem.getActionView().findViewById(IdIds.build_version))
                    .setText("Build " + BuildInfo.getVersion(context));
        }


        // With premium, the premium group, the go-premium item and its action view, and the reward
        // item are all hidden. Without premium they are shown, the reward item only when its
        // config flag is on, and the reward counter is refreshed.
        if (BillingManager.getInstance(context).hasPremium()) {
            menu.setGroupVisible(IdIds.premium_group, false);
            MenuItem tutorialForPremium = menu.findItem(IdIds.nav_go_premium);
            tutorialForPremium.setVisible(false);
            View view = tutorialForPremium.getActionView();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            menu.findItem(IdIds.nav_premium_for_video).setVisible(false);
        }
        else {
            menu.setGroupVisible(IdIds.premium_group, true);
            MenuItem tutorialForPremium = menu.findItem(IdIds.nav_go_premium);
            tutorialForPremium.setVisible(true);
            View view = tutorialForPremium.getActionView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            menu.findItem(IdIds.nav_premium_for_video)
                    .setVisible(PromoConfig.isPremium4VideoAdsMopubEnabled(context));
            updateCounterItem(menu);
        }

        MenuItem callsItem = menu.findItem(IdIds.nav_record_calls);
        if (callsItem != null && callsItem.getActionView() != null) {
            View callsView = callsItem.getActionView();
            final SwitchCompat recordSwitch = callsView.findViewById(IdIds.record_switch);
            // The switch starts from the stored recording flag.
            final PrefStore prefStore = new PrefStore(context);
            recordSwitch.setChecked(CallRecording.isEnabled(prefStore));
            recordSwitch.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the finger lift is handled here. Other touch events pass through to the
                    // switch unchanged.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Turning recording off needs confirmation. The event is consumed so the
                        // switch does not flip, and the flag and the switch change only if the
                        // user picks disable in the dialog. The positive button, labelled cancel,
                        // just closes the dialog.
                        if (recordSwitch.isChecked()) {
                            new AlertDialog.Builder(context)
                                .setTitle(StringIds.disable_recording_title)
                                .setMessage(StringIds.disable_recording_message)
                                .setPositiveButton(StringIds.cancel, null)
                                .setNegativeButton(StringIds.disable, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        CallRecording.setEnabled(prefStore, false);
                                        recordSwitch.setChecked(false);
                                    }
                                })
                                .create().show();

                            return true;
                        }

                        // Turning recording on is immediate: the flag is stored, and returning
                        // false lets the switch flip itself.
                        CallRecording.setEnabled(prefStore, true);
                    }

                    return false;
                }
            });
        }
    }

    public void setSideBarListener(SideBarListener l) {
        listener = l;
        setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem pItem) {
                    Context context = getContext();
                    int itemId = pItem.getItemId();
                    if (itemId == IdIds.nav_share) {
                        // A plain-text share of an app store link. The doubled percent sign in the
                        // format string leaves a single literal percent sign in the referrer.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareBody = String.format("https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3Dinapp_share",
                                "com.evrevia.acr.main");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(StringIds.share_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                context.getString(StringIds.share_text, shareBody));
                        // Exceptions from starting the chooser are caught and ignored.
                        try {
                            context.startActivity(Intent.createChooser(shareIntent,
                                    context.getString(StringIds.share_chooser_title)));
                        }
                        catch (Exception ex) {

                        }
                    }
                    else if (itemId == IdIds.nav_rate) {
                        // Rating and about open their dialogs and leave the drawer open.
                        AppRaterPrompt rateAlert = new AppRaterPrompt(context, null);
                        rateAlert.showRaterDialog();
                    }
                    else if (itemId == IdIds.nav_about) {
                        AppUtils.showAbout(context, null);
                    }
                    else if (itemId == IdIds.nav_promo) {
                        // The promo item loads asynchronously. The viewer is prepared and opened
                        // in the callback, using the loaded item.
                        new HelperState(context).load(new ResultCallback<PromoItem>() {
                            @Override
                            public void accept(PromoItem data) {
                                ViewerLauncher.prepare(context);
                                ViewerLauncher.open(context, data, null);
                            }
                        });
                    }
                    else {
                        // Records, settings and save go to the listener and then close the drawer.
                        // Without a listener they are consumed with no action.
                        if (itemId == IdIds.nav_records) {
                            if (null == listener) {
                                return true;
                            }
                            listener.onRecordsClicked();
                        }
                        else if (itemId == IdIds.nav_settings) {
                            if (null == listener) {
                                return true;
                            }
                            listener.onSettingsClicked();
                        }
                        else {
                            // The remaining ids return early and leave the drawer open. They cast
                            // the context to Activity, so the view must be hosted in an Activity.
                            if (itemId != IdIds.nav_save) {
                                if (itemId == IdIds.nav_go_premium) {
                                    // Opens the tutorial with 1, the same call the ad gift button
                                    // makes in the record list.
                                    TutorialActivityBase.start((Activity) context, 1);
                                    return true;
                                }
                                if (itemId == IdIds.nav_premium_for_video) {
                                    PremiumForVideoPre.launch((Activity) context);
                                }
                                return true;
                            }
                            if (null == listener) {
                                return true;
                            }
                            listener.onSaveClicked();
                        }

                        // Reached only for records, settings and save when a listener is set, so
                        // getDrawer must not return null.
                        listener.getDrawer().closeDrawer(true);
                    }

                    // Every item counts as handled, so the navigation view marks it as selected.
                    return true;
                }
            }
        );
    }

    /**
     * Implemented by the host screen. It supplies the drawer toggle to close and handles records,
     * settings and save.
     */
    public interface SideBarListener {
        SideBarDrawerToggle getDrawer();

        void onSaveClicked();

        void onRecordsClicked();

        void onSettingsClicked();
    }

}
