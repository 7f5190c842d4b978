/*
 * Plain tutorial screen: its main button moves to the next step, and links in its text view become
 * tappable.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.LayoutIds;
import base.BaseActivity;
import navigation.TutorialNavigator;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class TutorialWelcomeHowToUse extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tutorialWelcomeHowToUse);

        // The button is the only way forward, since nothing here skips the step automatically.
        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialNavigator.navigateNext(TutorialWelcomeHowToUse.this);
            }
        });
        ((TextView)findViewById(IdIds.linkText)).setMovementMethod(LinkMovementMethod.getInstance());

    }
}
