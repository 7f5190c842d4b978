/*
 * A switch preference whose checked state comes from whether a PIN is stored rather than from its
 * own saved boolean. Each time the switch changes, persistBoolean opens a dialog: to choose a PIN
 * when it turns on, or to confirm the current PIN when it turns off. persistBoolean returns true
 * before the user answers, so the switch shows the new state at once; cancelling sets it back with
 * setChecked. That setChecked leads back into persistBoolean, but by then the value matches the
 * store, so no second dialog opens. The stored PIN itself changes only through PinStore.setPin.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import com.evrevia.acr.database.PrefStore;

import app.helpers.AppUtils;
import lock.PinStore;

public class PinLockPreference extends SwitchPreferenceCompat {
    private PrefStore pinStore;

    public PinLockPreference(Context context) {
        super(context);
        initStore();
    }

    public PinLockPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStore();
    }

    public PinLockPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStore();
    }

    @TargetApi(21)
    public PinLockPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStore();
    }

    private void initStore() {
        pinStore = new PrefStore(getContext());
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        // The default is ignored; the stored PIN alone decides the state.
        return PinStore.isPinSet(pinStore);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        if (!shouldPersist()) {
            return false;
        }

        final boolean isPinned = PinStore.isPinSet(pinStore);
        // A value that already matches the store does nothing. This is what ends the loop when
        // cancel, or a finished disable, calls setChecked.
        if (value != isPinned){
            if (value) {
                View container = View.inflate(getContext(), LayoutIds.pinSetDialog, null);

                final EditText pinEdit = container.findViewById(IdIds.pinEdit);
                final EditText confirmEdit = container.findViewById(IdIds.pinConfirmEdit);

                final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(StringIds.pinSetTitle)
                        .setView(container)
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling turns the switch back off; no PIN was saved, so the
                                // store and the switch agree again.
                                setChecked(false);
                            }
                        })
                        .setPositiveButton(StringIds.pinSetConfirm, null)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setChecked(false);
                            }
                        })
                        .create();
                // The button exists only once the dialog is shown, so show has to come before
                // getButton.
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pin      = pinEdit.getText().toString();
                        String confirm  = confirmEdit.getText().toString();

                        // The match is checked first, so two empty fields pass it and fall to the
                        // empty-PIN error.
                        if (!pin.equals(confirm)) {
                            AppUtils.markInvalid(confirmEdit);
                            Toast.makeText(getContext(), StringIds.pinInvalid, Toast.LENGTH_SHORT).show();
                        }
                        else if (pin.isEmpty()) {
                            AppUtils.markInvalid(pinEdit);
                            Toast.makeText(getContext(), StringIds.pinEmpty, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Saving the PIN needs no setChecked: the switch is already on and now
                            // agrees with the store.
                            PinStore.setPin(pinStore, pin);
                            dialog.dismiss();
                        }
                    }
                });
            }
            else {
                View container = View.inflate(getContext(), LayoutIds.pinCheckDialog, null);
                final EditText pinEdit = container.findViewById(IdIds.pinEdit);

                final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(StringIds.pinDisableTitle)
                        .setView(container)
                        .setPositiveButton(StringIds.pinDisableConfirm, null)
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel puts the switch back on, since the PIN is still stored.
                                setChecked(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setChecked(true);
                            }
                        })
                        .create();
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pin = pinEdit.getText().toString();

                        // A wrong PIN keeps the dialog open and leaves the switch off until a
                        // right PIN or a cancel.
                        if (!PinStore.checkPin(pinStore, pin)) {
                            AppUtils.markInvalid(pinEdit);
                            Toast.makeText(getContext(), StringIds.pinInvalid, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The PIN is cleared before setChecked(false), so the persistBoolean
                            // that follows sees the two states agree and opens nothing.
                            PinStore.setPin(pinStore, null);
                            dialog.dismiss();

                            setChecked(false);
                        }
                    }
                });
            }
        }

        return true;
    }
}
