/*
 * Shows promo text with PromoConfig's day count and loads an ad through an InterstitialLoader when
 * the button is tapped. A loading view stays visible until the loader attaches, reports a result
 * or reports an error, and errors appear in a dialog. Every lifecycle callback is forwarded to
 * rewardLoader after super. resumed lets the ad session know whether the screen is in the
 * foreground. A result here only hides the loading view.
 */
package com.evrevia.acr.ui.activities.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ads.interstitial.InterstitialLoader;
import base.BaseActivity;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.PromoConfig;
import app.devices.StringIds;

import java.util.Locale;

public class PremiumForVideoPost extends BaseActivity
{
    /**
     * Volatile because the loader's session reads it through isReady. It is true from onResume
     * until onPause.
     */
    private volatile boolean resumed = false;
    //----------------------------------------------------------------------------------------------

    public static void launch(Activity act)
    {
        Intent intent = new Intent(act, PremiumForVideoPost.class);
        act.startActivity(intent);
    }

    // premium callback ---------------------------------------------------------------------------

    private InterstitialLoader rewardLoader;

    //----------------------------------------------------------------------------------------------
 
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final PremiumForVideoPost activity = this;
 
        setContentView(LayoutIds.activity_premium_for_video_post);

        // action -------------------------------------------------------------------------------------------------

        final View loadingView = findViewById(IdIds.loading);

        // When the loader attaches to this activity, the loading view is hidden.
        rewardLoader = new InterstitialLoader(this, new InterstitialLoader.ActivityTask(this) {
            @Override
            public void onAttached() { loadingView.setVisibility(View.GONE); }
        });

        findViewById(IdIds.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new AdSession bound to this activity.
                rewardLoader.loadAd(new InterstitialLoader.AdSession(activity) {
                    @Override
                    public void reportError(String message) {
                        loadingView.setVisibility(View.GONE);
                        String formatString = activity.getString(StringIds.reward_video_error);
                        // A non-null message is passed to the format in parentheses: "timeout"
                        // becomes "(timeout)". A null message is replaced by an empty argument.
                        if(message != null)
                             message = String.format(Locale.getDefault(), formatString, "(" + message + ")");
                        else message = String.format(Locale.getDefault(), formatString,"");
                        new AlertDialog.Builder(activity)
                            .setMessage(message).setPositiveButton(StringIds.ok, null).show();
                    }              
                    @Override
                    public void setResult(boolean reward)
                    {
                        // The reward flag is ignored on this screen. Only the loading view is
                        // hidden.
                        loadingView.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onLoading()
                    {
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean isReady()
                    {
                        // The session counts as ready only while the activity is resumed.
                        return resumed;
                    }
                });
            }
        });

        ((TextView) findViewById(IdIds.description)).setText(getString(StringIds.premium_for_video_post_text, PromoConfig.getPremium4VideoAdsDaysCount(this)));
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is released after super.onDestroy.
        rewardLoader.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is cleared before the loader is paused, so isReady already reports false during
        // that call.
        resumed = false;
        rewardLoader.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        rewardLoader.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        rewardLoader.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        rewardLoader.onStop();
    }
}
