/*
 * Shows the splash layout and, on every start, hands control to TutorialNavigator.start. It uses
 * the splash style instead of the default theme.
 */
package com.evrevia.acr.ui.activities;

import android.os.Bundle;

import base.BaseActivity;
import app.devices.LayoutIds;
import app.devices.StyleIds;
import navigation.TutorialNavigator;

public class SplashScreenActivity extends BaseActivity
{
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_splash_screen);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on each start, not just after onCreate, so returning to this screen navigates
        // again.
        TutorialNavigator.start(this);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected int getThemeResId(boolean dark)
    {
        // dark chooses splash_dark; otherwise splash_light is used.
        return dark ? StyleIds.splash_dark: StyleIds.splash_light;
    }

    //----------------------------------------------------------------------------------------------
}
