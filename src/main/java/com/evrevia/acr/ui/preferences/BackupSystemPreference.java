/*
 * Shows one backup system as a preference backed by a BackupSystemCell and passes the service's
 * listener callbacks on to that cell. The cell exists only after onBindViewHolder, so setService
 * passes the service on at once only if a cell is bound, and a bind later passes it on again. The
 * cell listens for the system only while setListening(true) is in force and a cell is bound;
 * registerCallbacks re-checks this after each change. Each callback checks for a bound cell before
 * using it.
 */
package com.evrevia.acr.ui.preferences;

import app.devices.IdIds;
import app.devices.LayoutIds;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.backup.systems.BackupSystem;

import app.helpers.ViewStateUtil;

public class BackupSystemPreference extends Preference implements BackupSystem.BackupStateListener {
    private         Activity         activity;
    private         BackupSystemCell cell;
    private         BackupService service;
    private         boolean          listening = false;
    private final   int              systemIndex;
    private final   int              titleResId;

    public BackupSystemPreference(Context context, Activity activity, int systemIndex, int titleResId) {
        super(context);

        // The key is built from the index, so each system's preference gets its own key.
        setKey("BackupSystem #" + systemIndex);
        this.systemIndex = systemIndex;
        this.titleResId  = titleResId;
        this.activity    = activity;

        setLayoutResource(LayoutIds.backupSystemPreference);
    }

    /**
     * With listening on and a cell bound, registers through addSystemListener, otherwise leaves
     * through removeSystemListener. Re-run whenever the service, the listening flag or the cell
     * changes.
     */
    private void registerCallbacks() {
        if (service != null) {
            if (listening && (cell != null)) {
                service.addSystemListener(systemIndex, this);
            }
            else {
                service.removeSystemListener(systemIndex, this);
            }
        }
    }

    public void setService(BackupService service) {
        this.service = service;

        if (cell != null) {
            cell.setService(service);
        }
        registerCallbacks();
    }

    public void setListening(boolean listening) {
        // Nothing happens on a repeated value, so addSystemListener or removeSystemListener is not
        // called twice in a row.
        if (this.listening == listening) {
            return;
        }

        this.listening = listening;
        registerCallbacks();
    }

    @Override
    public void onProgress(BackupSystem.BackupState state, int percentage) {
        if (cell != null) {
            cell.setProgress(state, percentage);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // A new cell may come with each bind, and it is always bound before it receives the
        // service.
        cell = (BackupSystemCell) holder.findViewById(IdIds.backupSystemCell);
        cell.bind(activity, systemIndex, titleResId);

        // A disabled preference never hands the service to its cell and leaves the listener
        // registration as it is; instead, every view in the cell is disabled.
        if (isEnabled()) {
            if (service != null) {
                cell.setService(service);
            }
            registerCallbacks();
        }
        else {
            ViewStateUtil.setEnabledRecursive(false, cell);
        }
    }

    @Override
    public void onError(BackupSystem.BackupState state, String lastError) {
        if (cell != null) {
            cell.showError(state, lastError);
        }
    }

    @Override
    public void onOptionChanged(int option, boolean enabled) {
        if (cell != null) {
            cell.setCheckedOption(option, enabled);
        }
    }

    @Override
    public void onStateChanged(BackupSystem.BackupState state) {
        // While the preference is disabled, state changes are dropped, but progress, errors and
        // option changes still reach the cell.
        if ((cell != null) && isEnabled()) {
            cell.setStatus(state);
        }
    }
}
