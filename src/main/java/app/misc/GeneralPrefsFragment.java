/*
 * Builds the general settings screen: it hides options the running Android version or device
 * cannot use, wires buttons that open system settings or web pages, and applies theme changes by
 * recreating the activity. Options that need permission to draw over other apps are guarded in
 * their change listeners. Those listeners reject the change when a check fails and, if the
 * permission is missing, start a tutorial for a result. onActivityResult then applies the change
 * if the permission was granted. The just-recorded popup switch is also one of the premium-gated
 * keys in BasePrefsFragment.
 */
package app.misc;

import app.devices.StringIds;
import app.devices.PluralIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import callbacks.ResultCallback;
import popup.PopupMode;
import app.helpers.AppUtils;
import app.helpers.PermissionUtils;
import app.preferences.CalleesPreferenceDialog;
import app.settings.CommonPrefsBinder;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.evrevia.acr.ui.activities.tutorial.TutorialOverlay;
import com.evrevia.acr.ui.preferences.ButtonPreference;
import com.evrevia.acr.ui.preferences.CalleesPreference;

public class GeneralPrefsFragment extends BasePrefsFragment
{
    /**
     * Used only to delay activity recreation after a theme change.
     */
    private final Handler handler = new Handler();
    /**
     * These request codes tell onActivityResult which option asked for overlay permission, so the
     * two must differ.
     */
    private final int recordingRequestCode = 1;
    private final int popupRequestCode = 2;

    /**
     * Only ButtonPreference rows get a listener; other preference types and missing keys are left
     * as they are.
     */
    private void bindOpenLink(final Activity activity, String key, final String url)
    {
        final Preference preference = findPreference(key);
        if(preference instanceof ButtonPreference)
        {
            ((ButtonPreference)preference).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(activity, url);
                }
            });
        }
    }

    /**
     * A key absent from the resource is ignored.
     */
    private void hidePreference(String key)
    {
        Preference pref = findPreference(key);
        if(pref != null)
            pref.setVisible(false);
    }

    /**
     * The alert is informational only: OK just closes it, and the caller rejects the change
     * itself.
     */
    private void showPermissionAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(StringIds.overlayUnavailableMessage)
                .setPositiveButton(StringIds.okButton, null);

        builder.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        final Activity activity = getActivity();

        addPreferencesFromResource(PluralIds.generalPreferences);
        PrefStore prefs = new PrefStore(activity);

        // disables controls that don't work on current OS
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            hidePreference("goToAppPermissions");
            hidePreference("goToAppOverlaySettings");
        }
        if(!PermissionUtils.canRequestIgnoreBatteryOptimizations(activity))
            hidePreference("goToIgnoreBatteryOptimization");

        bindOpenLink(activity, "goToManageSubscriptions", "https://play.google.com/store/account/subscriptions");
        bindOpenLink(activity, "goToToS", "https://vendor.example/terms.html");
        bindOpenLink(activity, "goToPP", "https://vendor.example/privacy.html");

        final Preference goToAppPermissionsPref = findPreference("goToAppPermissions");
        if(goToAppPermissionsPref instanceof ButtonPreference)
            ((ButtonPreference)goToAppPermissionsPref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openAppSettings(activity);
                }
            });

        final Preference goToAppOverlayPermissionsPref = findPreference("goToAppOverlaySettings");
        if(goToAppOverlayPermissionsPref instanceof ButtonPreference)
            ((ButtonPreference)goToAppOverlayPermissionsPref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openOverlaySettings(activity);
                }
            });

        final Preference goToCustomPowerManagementPref = findPreference("goToCustomPowerManagement");
        if(goToCustomPowerManagementPref instanceof ButtonPreference)
        {
            // With no known power manager entry the button goes through hidePreference rather
            // than being left without a listener.
            final TutorialCustomPowerManagement.PowerManagerEntry powerManagementEntry = TutorialCustomPowerManagement.getCurrentPowerManager(getActivity());
            if(powerManagementEntry == null)
                hidePreference(goToCustomPowerManagementPref.getKey());
            else
                ((ButtonPreference)goToCustomPowerManagementPref).setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        powerManagementEntry.openSettings(activity);
                    }
                });
        }

        final Preference goToIgnoreBatteryOptimizationPref = findPreference("goToIgnoreBatteryOptimization");
        if(goToIgnoreBatteryOptimizationPref instanceof ButtonPreference)
            ((ButtonPreference)goToIgnoreBatteryOptimizationPref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openBatteryOptimizationSettings(activity);
                }
            });

        CommonPrefsBinder.bind(this, prefs, handler);

        // for old OS, just use a toggle, it works fine
        final TwoStatePreference oldDarkModePref = (TwoStatePreference)findPreference("appThemeIsDark");
        // Exactly one of the two theme options is visible: this toggle below Android 10, and the
        // list on Android 10 and newer.
        oldDarkModePref.setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        oldDarkModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The 100 ms delay lets the listener return true and the new value be stored
                // before the activity rebuilds and reads its theme.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.recreate();
                    }
                }, 100);
                return true;
            }
        });

        // for new OS, implement setting to respect the system toggle
        final ListPreference darkModePref = (ListPreference)findPreference("darkThemeMode");
        darkModePref.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        darkModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.recreate();
                    }
                }, 100);
                return true;
            }
        });

        // the widget position option is shown only in overlay mode
        final ResultCallback<PopupMode> updateWidgetPosition = new ResultCallback<PopupMode>() {
            @Override
            public void accept(PopupMode popupMode)
            {
                findPreference("recordWidgetAtLeft").setVisible(popupMode == PopupMode.Overlay);
            }
        };

        final ListPreference controlsModePref = (ListPreference)findPreference("recordingControlMode");
        // Non-string values are rejected. Overlay mode is accepted only if the low-RAM check
        // passes and overlay permission is already granted; otherwise an alert or the tutorial is
        // shown and the list keeps its old value. Any other mode is accepted at once and hides the
        // widget position option.
        controlsModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(!(newValue instanceof String))
                    return false;

                PopupMode mode = PopupMode.fromValue((String)newValue);
                if(mode == PopupMode.Overlay)
                {
                    // verify that overlay pref can be set
                    if(!PermissionUtils.isLowRamCompatible(activity))
                    {
                        showPermissionAlert();
                        return false;
                    }

                    if(!PermissionUtils.canDrawOverlays(activity))
                    {
                        // The result comes back to onActivityResult under recordingRequestCode,
                        // which applies overlay mode if the permission was granted.
                        TutorialOverlay.startForResult(GeneralPrefsFragment.this, recordingRequestCode);
                        return false;
                    }
                }

                updateWidgetPosition.accept(mode);
                return true;
            }
        });

        // Sets the initial visibility from the stored mode, since the listener runs only on user
        // changes.
        updateWidgetPosition.accept(PopupMode.fromPrefs(prefs));

        // just recorded pref requires overlay
        final TwoStatePreference justRecordedEnabledPref = (TwoStatePreference)findPreference("justRecordedPopupEnabled");
        // Switching the popup off is always accepted. Switching it on goes through the same two
        // overlay checks and uses popupRequestCode for the tutorial result.
        justRecordedEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(!(newValue instanceof Boolean))
                    return false;

                if((Boolean)newValue)
                {
                    if(!PermissionUtils.isLowRamCompatible(activity))
                    {
                        showPermissionAlert();
                        return false;
                    }

                    if(!PermissionUtils.canDrawOverlays(activity))
                    {
                        TutorialOverlay.startForResult(GeneralPrefsFragment.this, popupRequestCode);
                        return false;
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        // Only callees preferences get a custom dialog here, and other dialog preferences go to
        // the base class.
        CalleesPreferenceDialog f = null;

        if(preference instanceof CalleesPreference)
            f = CalleesPreferenceDialog.newInstance((CalleesPreference)preference);

        if(f != null)
        {
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
            super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored; the permission is checked again directly. The value is
        // applied only if overlays are now allowed, whatever the tutorial returned.
        if(requestCode == recordingRequestCode)
        {
            if(PermissionUtils.canDrawOverlays(getContext()))
            {
                ((ListPreference)findPreference("recordingControlMode")).setValue(PopupMode.Overlay.getValue());
                // setValue runs no change listener, so the widget position option is shown here
                findPreference("recordWidgetAtLeft").setVisible(true);
            }
        }

        if(requestCode == popupRequestCode)
        {
            if(PermissionUtils.canDrawOverlays(getContext()))
                ((TwoStatePreference)findPreference("justRecordedPopupEnabled")).setChecked(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        // The base onStart runs first, so the premium flag and gated options are refreshed before
        // the title is set.
        super.onStart();

        getActivity().setTitle(getContext().getString(StringIds.generalSettingsTitle));
    }
}
