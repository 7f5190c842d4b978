/*
 * Shows the offer text with PromoConfig's day count and loads an ad through an InterstitialLoader
 * when the button is tapped. A loading view is shown while loading and hidden on attach, on a
 * result or on an error, and errors appear in a dialog. A result with reward true closes this
 * screen and opens PremiumForVideoPost. Lifecycle callbacks are forwarded to rewardLoader, and
 * resumed lets the session know whether the screen is in the foreground.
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

public class PremiumForVideoPre extends BaseActivity
{
    /**
     * Volatile because the loader's session reads it through isReady. It is true from onResume
     * until onPause.
     */
    private volatile boolean resumed = false;

    //----------------------------------------------------------------------------------------------

    public static void launch(Activity act)
    {
        Intent intent = new Intent(act, PremiumForVideoPre.class);
        act.startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------
 
    private InterstitialLoader rewardLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final PremiumForVideoPre activity = this;

        setContentView(LayoutIds.activity_premium_for_video_pre);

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
                        loadingView.setVisibility(View.GONE);
                        // Only a result with reward true moves on. With false the user stays on
                        // this screen and can try again.
                        if(reward) {
                            // finish is called before the launch, so this screen is gone from the
                            // task while the follow-up screen opens.
                            activity.finish();
                            PremiumForVideoPost.launch(activity);
                        }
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

        ((TextView) findViewById(IdIds.description)).setText(getString(StringIds.premium_for_video_pre_text, PromoConfig.getPremium4VideoAdsDaysCount(this)));
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rewardLoader.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Here the loader is paused first and resumed is cleared afterwards, the reverse of
        // PremiumForVideoPost.
        rewardLoader.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loader resumes before resumed is set, so isReady still reads false during that call.
        rewardLoader.onResume();
        resumed = true;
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




    //----------------------------------------------------------------------------------------------
}
