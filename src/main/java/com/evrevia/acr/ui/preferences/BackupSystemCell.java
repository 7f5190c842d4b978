/*
 * Drives the preference row for one backup system from a BackupService. setService builds one
 * button per system action and one checkbox per option, setStatus maps each BackupState to an
 * icon, a message and which panels are enabled, and refreshState makes the switch follow
 * getSystemAccount. The switch listener and refreshState share the ignoreChanges flag, so switch
 * moves made by code never reach the service. systemIndex and activity come from bind, and
 * setService reads systemIndex, so bind has to come first. Every service call checks backupService
 * for null, because it stays null until setService runs.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.backup.systems.BackupSystem;
import com.evrevia.acr.ui.components.ImageViewCheckable;

import app.helpers.ViewStateUtil;

/**
 * Preference row for one backup system: a header with title, status and an enable switch, plus an
 * expandable panel of action buttons and option checkboxes built in setService.
 */
public class BackupSystemCell extends FrameLayout {
    /**
     * View references are looked up once in initViews and are never replaced afterwards.
     */
    private TextView   statusText;
    private TextView   titleText;
    private SwitchCompat   enableSwitch;
    private TextView   messageText;
    private View       detailsPanel;
    private ImageView  statusIcon;
    private ProgressBar    progressBar;
    private ImageViewCheckable expandToggle;
    private ViewGroup    messageContainer;
    private ViewGroup    buttonContainer;
    private ViewGroup    checkBoxContainer;

    /**
     * Handed to authenticateSystem, which gets an Activity rather than only the view's Context.
     */
    private Activity activity;
    /**
     * Passed on every service call, so that one service can serve several cells, each with its own
     * index.
     */
    private int systemIndex;
    private BackupService backupService;
    private BackupToggleListener toggleListener = new BackupToggleListener();

    /**
     * Switch handler. Turning on asks for confirmation before authenticating, and turning off
     * calls disconnectSystem at once. Both paths end in refreshState, which sets the switch to match the
     * service.
     */
    private class BackupToggleListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Set while refreshState moves the switch itself, so that changes made by code do not open
         * the dialog or call disconnectSystem.
         */
        private boolean ignoreChanges = false;

        private void setIgnoreChanges(boolean ignore) {
            ignoreChanges = ignore;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ignoreChanges) {
                return;
            }

            // The switch stays on while the dialog is open. Cancel (the button, the back key or a
            // tap outside) and the authentication result call refreshState to bring it back in
            // line with the service.
            if (isChecked) {
                // The message view is looked up on the dialog after it is shown, so that links in
                // the connect message can be made clickable.
                View messageView = new AlertDialog.Builder(getContext())
                        .setMessage(StringIds.backupConnectMessage)
                        .setPositiveButton(StringIds.backupConnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (backupService != null) {
                                    backupService.authenticateSystem(systemIndex, activity,
                                            new BackupSystem.ResultCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // Refresh on success and failure alike; the switch
                                                    // then follows whatever getSystemAccount reports.
                                                    refreshState(false);
                                                }
                                            });
                                }
                            }
                        })
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshState(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                refreshState(false);
                            }
                        })
                        .show()
                        .findViewById(android.R.id.message);
                // instanceof also covers a null lookup, so a layout without the message view is
                // left alone.
                if (messageView instanceof TextView) {
                    ((TextView)messageView).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else {
                // Disconnecting needs no confirmation. refreshState then reads the account again,
                // and the switch goes back on if the service still reports one.
                if (backupService != null) {
                    backupService.disconnectSystem(systemIndex);
                }

                // The user moved this switch, so the move animates, unlike the refreshes that
                // follow the dialog.
                refreshState(true);
            }
        }
    }

    public BackupSystemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // With a root given, inflate returns the root, so these params apply to this cell.
        View.inflate(getContext(), LayoutIds.backupSystemCell, this)
                .setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleText         = findViewById(IdIds.backupSystemTitle);
        statusText        = findViewById(IdIds.backupSystemStatus);
        messageText       = findViewById(IdIds.backupMessage);

        enableSwitch      = findViewById(IdIds.backupEnableSwitch);
        // The listener is attached here once, so every later setChecked call from code reaches it;
        // refreshState guards those calls with ignoreChanges.
        enableSwitch.setOnCheckedChangeListener(toggleListener);

        statusIcon        = findViewById(IdIds.backupStatusIcon);

        progressBar       = findViewById(IdIds.backupProgressBar);
        // SRC_IN paints the progress drawable in the backupProgress colour and keeps its shape.
        progressBar.getProgressDrawable()
                .setColorFilter(ContextCompat.getColor(getContext(), ColorIds.backupProgress),
                        PorterDuff.Mode.SRC_IN);

        expandToggle      = findViewById(IdIds.backupExpandToggle);
        // Kept hidden until setService finds actions to show; INVISIBLE still reserves its space
        // in the header.
        expandToggle.setVisibility(INVISIBLE);

        detailsPanel      = findViewById(IdIds.backupDetailsPanel);
        buttonContainer   = findViewById(IdIds.backupButtonContainer);
        checkBoxContainer = findViewById(IdIds.backupCheckBoxContainer);
        messageContainer  = findViewById(IdIds.backupMessageContainer);

        // Sign-out does not refresh the cell here; the new state shows only when setStatus or
        // refreshState is called later.
        findViewById(IdIds.backupSignOut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backupService != null) {
                    backupService.signOutSystem(systemIndex);
                }
            }
        });

        // A tap anywhere in the header flips the expand toggle, and the details panel is then
        // shown or removed to match it.
        findViewById(IdIds.backupHeader).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandToggle.toggle();
                updateDetailsVisibility();
            }
        });

        // Applies the toggle's starting checked state to the panel, so the panel begins in the
        // same state as the toggle.
        updateDetailsVisibility();
    }

    private void updateDetailsVisibility() {
        detailsPanel.setVisibility(expandToggle.isChecked() ? VISIBLE : GONE);
    }

    /**
     * Syncs the status line and the switch with the service. The system counts as connected
     * exactly when getSystemAccount returns non-null.
     */
    private void refreshState(boolean animate) {
        // The account string does two jobs: it is the status text, and its being non-null is the
        // connected flag.
        String systemName = (backupService != null) ? backupService.getSystemAccount(systemIndex) : null;

        statusText.setText(systemName);
        statusText.setVisibility((systemName == null) ? GONE : VISIBLE);

        boolean switchSetting = (systemName != null);
        // The switch is touched only when it differs from the service, which keeps a redundant
        // setChecked from firing anything.
        if (enableSwitch.isChecked() != switchSetting) {
            // setChecked calls the listener at once, so the flag has to be raised before the call
            // and lowered after it.
            toggleListener.setIgnoreChanges(true);
            enableSwitch.setChecked(switchSetting);
            toggleListener.setIgnoreChanges(false);

            if (!animate) {
                // Without animation the thumb jumps straight to its new position, as fits a state
                // read from the service rather than a user tap.
                enableSwitch.jumpDrawablesToCurrentState();
            }
        }
    }

    /**
     * -1 means no icon and hides the view; any other value is used as a drawable resource.
     */
    private void setStatusIcon(int resId) {
        statusIcon.setVisibility((resId == -1) ? GONE : VISIBLE);

        if (resId != -1) {
            statusIcon.setImageResource(resId);
        }
    }

    /**
     * Example: ManualBackingUp gives the backupInProgress text and the backing-up icon, hides the
     * buttons and checkboxes and shows the message. NotConnected and Connecting match no case, so
     * the icon is hidden and the controls stay visible. Connecting is the only state that skips
     * refreshState, so a switch the user just turned on is not turned back off while the
     * connection is still being made.
     */
    public void setStatus(BackupSystem.BackupState status) {
        boolean beingChanged = (status != BackupSystem.BackupState.Connecting);
        int newIcon      = -1;
        int newMessageId = -1;
        switch (status) {
            case Connected:
                newIcon = DrawableIds.statusConnected;
                break;
            case Waiting:
                newIcon = DrawableIds.statusWaiting;
                break;
            case AutoBackingUp:
                newIcon = DrawableIds.statusBackingUp;
                // Only the automatic backup state starts the service from here; the manual states
                // leave it as it is.
                BackupService.start(getContext());
                break;
            case ManualBackingUp:
                newMessageId = StringIds.backupInProgress;
                newIcon      = DrawableIds.statusBackingUp;
                break;
            case ManualRestoring:
                newMessageId = StringIds.restoreInProgress;
                newIcon      = DrawableIds.statusRestoring;
                break;
        }

        if (newMessageId != -1) {
            messageText.setText(newMessageId);
        }
        setStatusIcon(newIcon);

        // Read again from the service rather than from the switch, which may still show a change
        // that is waiting for confirmation.
        boolean isConnected = (backupService != null) &&
                              (backupService.getSystemAccount(systemIndex) != null);
        // The message and the controls are shown one at a time: a known message hides both
        // containers and shows the message.
        buttonContainer.setVisibility((newMessageId == -1) ? VISIBLE : GONE);
        checkBoxContainer.setVisibility((newMessageId == -1) ? VISIBLE : GONE);
        messageContainer.setVisibility((newMessageId != -1) ? VISIBLE : GONE);
        // With no service the switch is disabled, so the connect dialog can't be reached before
        // setService.
        enableSwitch.setEnabled(backupService != null);

        // Buttons, checkboxes and the message are enabled only while an account exists.
        ViewStateUtil.setEnabledRecursive(isConnected, buttonContainer);
        ViewStateUtil.setEnabledRecursive(isConnected, checkBoxContainer);
        ViewStateUtil.setEnabledRecursive(isConnected, messageContainer);

        if (beingChanged) {
            refreshState(false);
        }
    }

    /**
     * The status argument is not used. The icon always switches to the error icon, and a toast is
     * shown only when there is error text.
     */
    public void showError(BackupSystem.BackupState status, String error) {
        setStatusIcon(DrawableIds.statusError);
        if (error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The state is not used; the percentage goes straight to the progress bar.
     */
    public void setProgress(BackupSystem.BackupState status, int percentage) {
        progressBar.setProgress(percentage);
    }

    /**
     * Child order in checkBoxContainer matches option order, because setService adds one checkbox
     * per option in sequence. Indexes out of range are dropped. When the state really changes,
     * setChecked fires the checkbox listener, which writes the value back through setSystemOption.
     */
    public void setCheckedOption(int index, boolean checked) {
        if ((index < 0) || (index >= checkBoxContainer.getChildCount())) {
            return;
        }

        View cb = checkBoxContainer.getChildAt(index);
        if (cb instanceof  CheckBox) {
            ((CheckBox) cb).setChecked(checked);
        }
    }

    /**
     * Resetting to NotConnected clears the icon, shows the controls and runs refreshState, which
     * shows no account and an off switch until a service is set.
     */
    public void bind(Activity activity, int systemIndex, int nameRes) {
        this.systemIndex = systemIndex;
        this.activity    = activity;

        titleText.setText(nameRes);
        setStatus(BackupSystem.BackupState.NotConnected);
    }

    /**
     * Only the title, the status and the toggle are dimmed to 0.85 alpha; child views keep their
     * own enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        float alpha = enabled ? 1.0f : 0.85f;
        titleText.setAlpha(alpha);
        statusText.setAlpha(alpha);
        expandToggle.setAlpha(alpha);
    }

    /**
     * Rebuilds the action buttons and option checkboxes from the service. Calling it again
     * replaces them instead of appending. The service must be non-null.
     */
    public void setService(BackupService backupService) {
        this.backupService = backupService;

        // Clearing the containers first is what makes a second call replace the controls rather
        // than add to them.
        buttonContainer.removeAllViews();
        checkBoxContainer.removeAllViews();

        String[] actions = this.backupService.getSystemActions(systemIndex);
        // A null list hides the toggle, while an empty array shows it and adds no buttons.
        expandToggle.setVisibility((actions != null) ? VISIBLE : INVISIBLE);

        if (actions != null) {
            for (int i = 0; i < actions.length; ++ i) {
                final int actionIndex = i;  /* For inner-class listeners */

                Button btn = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
                btn.setText(actions[actionIndex]);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BackupSystemCell.this.backupService != null) {
                            // The service is started before the task is queued on it.
                            BackupService.start(getContext());
                            BackupSystemCell.this.backupService.runSystemTask(systemIndex, actionIndex);
                        }
                    }
                });

                // Weight 1 lets the buttons split the spare width of a LinearLayout container.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Each button gets the same weight, so two actions split the spare width evenly.
                params.weight = 1.0f;
                btn.setLayoutParams(params);
                buttonContainer.addView(btn);
            }
        }

        String[] options = this.backupService.getSystemOptions(systemIndex);
        if (options != null) {
            for (int i = 0; i < options.length; ++ i) {
                final int optionIndex = i;  /* For inner-class listeners */

                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(options[optionIndex]);
                // The starting state is set before the listener is attached, so showing the stored
                // value does not write it back to the service.
                checkBox.setChecked(this.backupService.isSystemOptionSet(systemIndex, optionIndex));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (BackupSystemCell.this.backupService != null) {
                            BackupSystemCell.this.backupService.setSystemOption(systemIndex, optionIndex, isChecked);
                        }
                    }
                });

                // Checkboxes take the full width, so each option sits on its own row.
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                checkBoxContainer.addView(checkBox);
            }
        }
    }
}
