/*
 * Shows a PIN entry screen that finishes only when PinStore.verifyPin accepts the typed value. A
 * wrong value shakes the field and shows a short toast. isPinRequired is what MainActivity uses to
 * decide whether to launch it. The back key does not close this screen, and the PrefStore used for
 * the check is created in onStart.
 */
package com.evrevia.acr.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ads.interstitial.BillingManager;
import base.BaseActivity;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;
import app.helpers.AppUtils;
import lock.PinStore;
import com.evrevia.acr.database.PrefStore;

public class PinlockActivity extends BaseActivity
{
    //----------------------------------------------------------------------------------------------

    private PrefStore database;

    //----------------------------------------------------------------------------------------------

    public static boolean isPinRequired(Context context)
    {
        // Without any billing entitlement no PIN is required, whether or not one is stored.
        if(!BillingManager.getInstance(context).hasAnyEntitlement()) return false;
        // Required only when a PIN is stored and PinStore is not currently unlocked.
        return ((PinStore.isPinSet(new PrefStore(context)) && !PinStore.isUnlocked()));
    }

    //----------------------------------------------------------------------------------------------

    public static void launch(Activity act)
    {
        Intent intent = new Intent(act, PinlockActivity.class);
        act.startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------

    private void checkPin()
    {
        EditText tvPinValue = findViewById(IdIds.pin_value);
        // The field's text is read on each attempt. An empty field is passed to verifyPin as an
        // empty string.
        String value = tvPinValue.getText().toString();
        // On success the screen finishes and returns to the activity that launched it. On failure
        // it stays open for another try.
        if (!PinStore.verifyPin(database, value))
        {
            AppUtils.shake(tvPinValue);
            Toast.makeText(this, StringIds.wrong_pin, Toast.LENGTH_SHORT).show();
        }
        else finish();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_pinlock);

        findViewById(IdIds.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { checkPin(); }
        });

        EditText tvPinValue = findViewById(IdIds.pin_value);
        tvPinValue.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // The Done key on the keyboard runs the same check as the action button.
                if (actionId == EditorInfo.IME_ACTION_DONE) checkPin();
                return false;
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();
        // database is set on each start, and checkPin uses it.
        database = new PrefStore(this);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() { // ignore
    }
}
