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

import app.callbacks.ResultCallback;
import app.controls.PopupMode;
import app.helpers.AppUtils;
import app.helpers.PermissionUtils;
import app.preferences.CalleesPreferenceDialog;
import app.settings.CommonPrefsBinder;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.evrevia.acr.ui.activities.tutorial.TutorialOverlay;
import com.evrevia.acr.ui.preferences.ButtonPreference;
import com.evrevia.acr.ui.preferences.CalleesPreference;

/**
 * Settings screen for general options. The overlay options go through two permission checks and
 * are applied again from onActivityResult once the permission is granted.
 */
public class GeneralPrefsFragment extends BasePrefsFragment
{
    private final Handler handler = new Handler();
    /**
     * Request codes 1 and 2 must stay distinct, because onActivityResult uses them to pick which
     * preference to set after the overlay tutorial returns.
     */
    private final int recordingRequestCode = 1;
    private final int popupRequestCode = 2;

    /**
     * Does nothing when the key resolves to no ButtonPreference, so a layout without that key is
     * tolerated.
     */
    private void bindOpenLink(final Activity activity, String key, final String url)
    {
        final Preference preference = d(key);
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
     * A key missing from this screen is ignored.
     */
    private void disablePreference(String key)
    {
        Preference pref = d(key);
        if(pref != null)
            pref.S0(false);
    }

    private void showPermissionAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .g(StringIds.overlayUnavailableMessage)
                .p(StringIds.okButton, null);

        builder.x();
    }

    @Override
    public void A(Bundle savedInstanceState, String rootKey)
    {
        final Activity activity = getActivity();

        r(PluralIds.generalPreferences);
        PrefStore prefs = new PrefStore(activity);

        // disables controls that don't work on current OS
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            disablePreference("goToAppPermissions");
            disablePreference("goToAppOverlaySettings");
        }
        if(!PermissionUtils.supportsBatteryOptimizationSettings(activity))
            disablePreference("goToIgnoreBatteryOptimization");

        bindOpenLink(activity, "goToManageSubscriptions", "https://play.google.com/store/account/subscriptions");
        bindOpenLink(activity, "goToToS", "https://vendor.example/terms.html");
        bindOpenLink(activity, "goToPP", "https://vendor.example/privacy.html");

        final Preference goToAppPermissionsPref = d("goToAppPermissions");
        if(goToAppPermissionsPref instanceof ButtonPreference)
            ((ButtonPreference)goToAppPermissionsPref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openAppPermissionSettings(activity);
                }
            });

        final Preference goToAppOverlayPermissionsPref = d("goToAppOverlaySettings");
        if(goToAppOverlayPermissionsPref instanceof ButtonPreference)
            ((ButtonPreference)goToAppOverlayPermissionsPref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openOverlaySettings(activity);
                }
            });

        final Preference goToCustomPowerManagementPref = d("goToCustomPowerManagement");
        if(goToCustomPowerManagementPref instanceof ButtonPreference)
        {
            // With no known power manager entry the button goes through disablePreference rather
            // than being left without a listener.
            final TutorialCustomPowerManagement.PowerManagerEntry powerManagementEntry = TutorialCustomPowerManagement.findPowerManagerEntry(getActivity());
            if(powerManagementEntry == null)
                disablePreference(goToCustomPowerManagementPref.y());
            else
                ((ButtonPreference)goToCustomPowerManagementPref).setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        powerManagementEntry.open(activity);
                    }
                });
        }

        final Preference goToIgnoreBatteryOptimizationPref = d("goToIgnoreBatteryOptimization");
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
        final TwoStatePreference oldDarkModePref = (TwoStatePreference)d("appThemeIsDark");
        // This API condition and the one for darkThemeMode are complementary, so exactly one of
        // the two theme controls gets true at any API level. Both casts require the layout to
        // define these keys with these types.
        oldDarkModePref.S0(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        oldDarkModePref.K0(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The recreate is posted so the listener can first return true and the change be
                // applied; recreating inside the listener would rebuild the screen with the old
                // value.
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
        final ListPreference darkModePref = (ListPreference)d("darkThemeMode");
        darkModePref.S0(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        darkModePref.K0(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Same deferred recreate as for appThemeIsDark.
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
                d("recordWidgetAtLeft").S0(popupMode == PopupMode.Overlay);
            }
        };

        final ListPreference controlsModePref = (ListPreference)d("recordingControlMode");
        controlsModePref.K0(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // A non-String value is rejected and the stored mode stays unchanged.
                if(!(newValue instanceof String))
                    return false;

                PopupMode mode = PopupMode.fromValue((String)newValue);
                // Order matters: when overlay cannot be used at all, only an alert is shown; the
                // tutorial starts only when overlay is usable but not yet granted.
                if(mode == PopupMode.Overlay)
                {
                    // verify that overlay pref can be set
                    if(!PermissionUtils.canUseOverlay(activity))
                    {
                        showPermissionAlert();
                        return false;
                    }

                    if(!PermissionUtils.hasOverlayPermission(activity))
                    {
                        // Returning false keeps the old mode for now; onActivityResult sets
                        // Overlay if the permission was granted meanwhile.
                        TutorialOverlay.startForResult(GeneralPrefsFragment.this, recordingRequestCode);
                        return false;
                    }
                }

                // Runs just before returning true so the widget position option follows the
                // accepted mode; rejected changes leave it untouched.
                updateWidgetPosition.accept(mode);
                return true;
            }
        });

        // The initial state comes from the stored mode, because the listener fires only on user
        // changes.
        updateWidgetPosition.accept(PopupMode.fromPrefs(prefs));

        // just recorded pref requires overlay
        final TwoStatePreference justRecordedEnabledPref = (TwoStatePreference)d("justRecordedPopupEnabled");
        justRecordedEnabledPref.K0(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(!(newValue instanceof Boolean))
                    return false;

                // Turning the popup off needs no permission and is always accepted.
                if((boolean)(Boolean)newValue)
                {
                    if(!PermissionUtils.canUseOverlay(activity))
                    {
                        showPermissionAlert();
                        return false;
                    }

                    if(!PermissionUtils.hasOverlayPermission(activity))
                    {
                        // Same deferred acceptance as for recordingControlMode, with its own
                        // request code.
                        TutorialOverlay.startForResult(GeneralPrefsFragment.this, popupRequestCode);
                        return false;
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void h(Preference preference)
    {
        // Only CalleesPreference gets the custom dialog; every other preference falls through to
        // the default handling.
        CalleesPreferenceDialog f = null;

        if(preference instanceof CalleesPreference)
            f = CalleesPreferenceDialog.newInstance((CalleesPreference)preference);

        if(f != null)
        {
            f.setTargetFragment(this, 0);
            f.E(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
            super.h(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not consulted; the overlay permission is checked again directly, so a
        // grant counts however the tutorial was closed.
        if(requestCode == recordingRequestCode)
        {
            if(PermissionUtils.hasOverlayPermission(getContext()))
                ((ListPreference)d("recordingControlMode")).o1(PopupMode.Overlay.getValue());
        }

        if(requestCode == popupRequestCode)
        {
            if(PermissionUtils.hasOverlayPermission(getContext()))
                ((TwoStatePreference)d("justRecordedPopupEnabled")).Z0(true);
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
        super.onStart();

        getActivity().setTitle(getContext().getString(StringIds.generalSettingsTitle));
    }
}
