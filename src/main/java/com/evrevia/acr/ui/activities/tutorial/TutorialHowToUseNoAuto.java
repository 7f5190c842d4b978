/*
 * One-shot tutorial screen. launch opens it, its button closes it, and onStart stores a flag so
 * that shouldShow returns false afterwards.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.MipmapIds;

import base.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrevia.acr.database.PrefStore;

public class TutorialHowToUseNoAuto extends BaseActivity {

    public static void launch(Activity context) {
        Intent intent = new Intent(context, TutorialHowToUseNoAuto.class);
        context.startActivity(intent);
    }

    /**
     * True until the screen has been started once; only the stored flag decides.
     */
    public static boolean shouldShow(Context context, com.evrevia.acr.database.PrefStore settings) {
        return !settings.getBoolean("noAutoTutorialShown", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MipmapIds.tutorialHowToUseNoAuto);

        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set when the screen becomes visible, not when the button is pressed, so leaving with
        // Back also counts as shown.
        PrefStore settings = new PrefStore(this);
        settings.putBoolean("noAutoTutorialShown", true);
    }
}
