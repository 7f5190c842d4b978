/*
 * Builds the call-recording settings screen from a resource and wires listeners so related options
 * follow the stored audio source, VoIP support and auto-record choice, on top of the premium
 * gating from BasePrefsFragment. The refresh logic lives in Runnables that run once during
 * onCreatePreferences and are re-posted to the handler from change listeners. Because they are
 * posted, they run after the listener returns and the preference has taken its new value. The
 * services list is built from installed recordable apps sorted by label, with phone placed first,
 * and the selection is stored inversely as a set of services to skip.
 */
package app.misc;

import app.devices.ArrayIds;
import app.devices.PluralIds;
import app.devices.PromoConfig;
import app.devices.StringIds;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.helpers.AppUtils;
import app.helpers.ArrayUtils;
import app.helpers.PermissionUtils;
import app.helpers.VoipUtils;
import app.preferences.CalleesPreferenceDialog;
import app.preferences.FloatPickerPreferenceDialog;

import audio.encoder.AmrEncoderTask;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recorders.RecorderSupport;
import com.evrevia.acr.service.recordings.ActivityCallRecording;
import com.evrevia.acr.service.recordings.ActivityRecordingFactory;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.service.recordings.PhoneRecording;
import com.evrevia.acr.ui.activities.tutorial.TutorialHowToUseNoAuto;
import com.evrevia.acr.ui.preferences.CalleesPreference;
import com.evrevia.acr.ui.preferences.FloatPickerPreference;
import com.evrevia.acr.ui.preferences.SummarizedMultiSelectionListPreference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class CallPrefsFragment extends BasePrefsFragment
{
    /**
     * Created with the fragment, so posted runnables run on the thread that constructed it.
     */
    private final Handler handler = new Handler();
    private final String servicesPrefKey = "servicesToRecord";
    private final String maximizeVolumePrefKey = "maximizeInCallVolumeSwitch";

    /**
     * Used as a label fallback. The input needs at least one character, because substring(0, 1)
     * throws on an empty string. For example, "voice" becomes "Voice".
     */
    private String capitalizeFirst(String str)
    {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * The category gets true only if some child's isVisible() returns true, and an empty category gets
     * false. The loop stops at the first match.
     */
    private void updateCategoryEnabled(PreferenceCategory category)
    {
        boolean enable = false;

        for(int i = 0; i < category.getPreferenceCount(); ++i)
            if(category.getPreference(i).isVisible())
            {
                enable = true;
                break;
            }

        category.setVisible(enable);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        final PrefStore prefStore = new PrefStore(getContext());

        addPreferencesFromResource(PluralIds.callPreferences);

        // audio source
        final Runnable updateAudioSource = new Runnable() {
            @Override
            public void run()
            {
                // Sources are stored as decimal strings of the MediaRecorder constants, so MIC is
                // compared as a string and Integer.valueOf parses the value. A non-numeric stored
                // value would throw NumberFormatException.
                String audioSource = prefStore.getString("callsAudioSource", PhoneRecording.kAudioSourcePrefDefaultValue.toString());
                findPreference("useSpeakerForMicAudioSource").setVisible(audioSource.equals(Integer.toString(MediaRecorder.AudioSource.MIC)));

                // checks if has to enhance audio
                boolean enhanceAudioLevel = RecorderSupport.supportsLevelEnhancement(Integer.valueOf(audioSource));
                findPreference("callsEnhanceAudioLevel").setVisible(enhanceAudioLevel);
                // This option needs both Android 10 or newer and a source that supports level
                // enhancement.
                findPreference("qPhoneForceInCommMode").setVisible((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && enhanceAudioLevel);
            }
        };
        // Runs once now so the initial visibility matches the stored source.
        updateAudioSource.run();

        final ListPreference callsAudioSourcePref = (ListPreference)findPreference("callsAudioSource");
        // The extended source lists are offered only when the device reports extended sources and
        // the AMR encoder is available.
        if(RecorderSupport.hasExtendedAudioSources(getActivity()) && AmrEncoderTask.isAvailable())
        {
            callsAudioSourcePref.setEntries(ArrayIds.extendedAudioSourceNames);
            callsAudioSourcePref.setEntryValues(ArrayIds.extendedAudioSourceValues);
        }
        else
        {
            callsAudioSourcePref.setEntries(ArrayIds.audioSourceNames);
            callsAudioSourcePref.setEntryValues(ArrayIds.audioSourceValues);
        }

        callsAudioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // refresh prefs depending on the audio source
                handler.post(updateAudioSource);

                // Returning true lets the list store the new value before the posted refresh reads
                // it back.
                return true;
            }
        });

        // VoIP recording stuff
        final Runnable updateVoipPrefs = new Runnable() {
            @Override
            public void run()
            {
                // Covers only the two options that depend on the VoIP source, so the source
                // listener can re-post this part alone.
                final Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String audioSource = prefStore.getString("voipCallsAudioSource", ActivityCallRecording.kAudioSourcePrefDefaultValue.toString());
                        findPreference("useSpeakerForVoipMicAudioSource").setVisible(VoipUtils.isVoipRecordingSupported(getContext(), prefStore, true) && audioSource.equals(Integer.toString(MediaRecorder.AudioSource.MIC)));

                        // checks if has to enhance audio
                        findPreference("voipCallsEnhanceAudioLevel").setVisible(RecorderSupport.supportsLevelEnhancement(Integer.valueOf(audioSource)));
                    }
                };
                runnable.run();

                ListPreference voipCallsAudioSourcePref = (ListPreference)findPreference("voipCallsAudioSource");
                if(RecorderSupport.hasExtendedAudioSources(getActivity()) && AmrEncoderTask.isAvailable())
                {
                    voipCallsAudioSourcePref.setEntries(ArrayIds.extendedAudioSourceNames);
                    voipCallsAudioSourcePref.setEntryValues(ArrayIds.extendedAudioSourceValues);
                }
                else
                {
                    voipCallsAudioSourcePref.setEntries(ArrayIds.audioSourceNames);
                    voipCallsAudioSourcePref.setEntryValues(ArrayIds.audioSourceValues);
                }
                // The same support result enables the source, delay, enhancement and in-call-mode
                // options and shows the services list.
                boolean isEnabled = VoipUtils.isVoipRecordingSupported(getContext(), prefStore, true);
                voipCallsAudioSourcePref.setEnabled(isEnabled);

                findPreference("voipAutoRecordingDelay").setEnabled(isEnabled);
                findPreference("voipCallsEnhanceAudioLevel").setEnabled(isEnabled);
                findPreference("voipForceInCallMode").setEnabled(isEnabled);
                findPreference(servicesPrefKey).setVisible(isEnabled);

                // Runs after the services entry's visibility is set, so the category hides when
                // none of its children are visible.
                Preference other = findPreference("recordingPreferencesOther");
                if(other instanceof PreferenceCategory)
                    updateCategoryEnabled((PreferenceCategory)other);

                // Each run of this runnable replaces the previous listener rather than adding
                // another.
                voipCallsAudioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // refresh prefs depending on the audio source
                        handler.post(runnable);

                        return true;
                    }
                });
            }
        };
        updateVoipPrefs.run();

        // ignore VoIP checkbox
        final Preference ignoreVoip = findPreference("ignoreVoipCheck");
        ignoreVoip.setVisible(!VoipUtils.isVoipRecordingSupported(getActivity(), prefStore, false));

        // Turning the box off is accepted at once. Turning it on is always rejected here and
        // applied only from the confirm button, so Cancel leaves it unchecked.
        ignoreVoip.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // unchecking needs no confirmation
                if(!(newValue instanceof Boolean) || !((Boolean)newValue))
                {
                    handler.post(updateVoipPrefs);
                    return true;
                }

                // prompt for one more confirmation
                new AlertDialog.Builder(getContext())
                        .setMessage(StringIds.ignoreVoipWarning)
                        .setNegativeButton(StringIds.cancelButton, null)
                        .setPositiveButton(StringIds.confirmButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // the listener rejected the change, so it is set here
                                if(ignoreVoip instanceof TwoStatePreference)
                                {
                                    ((TwoStatePreference) ignoreVoip).setChecked(true);
                                    handler.post(updateVoipPrefs);
                                }
                            }
                        })
                        .create().show();

                return false;
            }
        });

        // callees options
        final Runnable updateAutorecord = new Runnable() {
            @Override
            public void run()
            {
                // Auto-record defaults to on. When it is on, the exclusion list shows; when it is
                // off, the list of callees to record shows instead, so exactly one of them is
                // visible.
                boolean autorecord = prefStore.getBoolean("autorecord", true);
                // Because this also runs at screen creation, the tutorial can open when the screen
                // is entered with auto-record already off, if shouldShow allows it.
                if(!autorecord && TutorialHowToUseNoAuto.shouldShow(getContext(), prefStore))
                    TutorialHowToUseNoAuto.launch(getActivity());

                findPreference("excludedCallees").setVisible(autorecord);
                findPreference("autorecordCallees").setVisible(!autorecord);
            }
        };
        updateAutorecord.run();

        findPreference("autorecord").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                handler.post(updateAutorecord);
                return true;
            }
        });

        // skipHeadsetCalls -- since API31 require bluetooth permission
        findPreference("skipHeadsetCalls").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final FragmentActivity activity = getActivity();
                // Only switching the option on, on Android 12 or newer, requests the connect
                // permission, with request code 0. The change is accepted whatever the permission
                // outcome.
                if(newValue instanceof Boolean && (Boolean)newValue) {
                    // if setting, and API31, request bluetooth access
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        int resultPermission = PermissionUtils.checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
                        if(resultPermission != PackageManager.PERMISSION_GRANTED)
                            androidx.core.app.ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
                    }
                }

                return true;
            }
        });

        // services to record setup
        SummarizedMultiSelectionListPreference servicesPref = (SummarizedMultiSelectionListPreference)findPreference(servicesPrefKey);
        final Context context = getContext();
        final PackageManager packageManager = context.getPackageManager();
        // Services already marked to skip start unselected, and every other listed service starts
        // selected.
        final HashSet<String> servicesToSkip = CallRecording.getServicesToSkip(context, prefStore);

        final HashSet<String> servicesSelection = new HashSet<>();
        final ArrayList<CharSequence> strings = new ArrayList<>();
        final ArrayList<CharSequence> identifiers = new ArrayList<>();
        // Each recording whose package is installed adds a label and a package name to the two
        // lists. Packages that are not found are left out entirely.
        ActivityRecordingFactory.getInstance(context).enumerate(new ActivityRecordingFactory.Enumerator() {
            @Override
            public boolean onEnumerate(ActivityCallRecording activityRecording) {
                // check whether application is installed
                if(AppUtils.findPackage(context, activityRecording.getPackageName()) == null)
                    ; // skipping unknown
                else
                {
                    String packageName = activityRecording.getPackageName();
                    CharSequence appName;

                    // Any lookup failure falls back to the capitalized recording type as the
                    // label.
                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    }
                    catch (final Exception e) { }

                    if (applicationInfo != null) {
                        appName = packageManager.getApplicationLabel(applicationInfo);
                    } else {
                        appName = capitalizeFirst(activityRecording.getType());
                    }

                    // keeps entries sorted by name
                    int index = ArrayUtils.binarySearch(strings, appName, new Comparator() {
                        private int compareStrings(CharSequence a, CharSequence b) {
                            return  a.toString().compareToIgnoreCase(b.toString());
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareStrings((CharSequence) o1, (CharSequence) o2);
                        }
                    });
                    // A negative result encodes the insertion point as -(point) - 1, so -3 becomes
                    // 2. A non-negative result, meaning the label is already present, inserts at
                    // that position.
                    if (index < 0)
                        index = -index - 1;     // insertion point

                    // Both lists get the same index, keeping them parallel. The identifier array
                    // passed to setEntryValues must line up with the names array passed to setEntries.
                    strings.add(index, appName);
                    identifiers.add(index, packageName);

                    if (!servicesToSkip.contains(packageName))
                        servicesSelection.add(packageName);
                }
                 return false;
             }
         });

        // push phone as a first element
        identifiers.add(0, "phone");
        strings.add(0, context.getString(StringIds.phoneServiceName));

        // selects phone unless it is skipped
        if(!servicesToSkip.contains("phone"))
            servicesSelection.add("phone");

        CharSequence[] stringsArray = new CharSequence[strings.size()];
        strings.toArray(stringsArray);
        servicesPref.setEntries(stringsArray);

        stringsArray = new CharSequence[identifiers.size()];
        identifiers.toArray(stringsArray);
        servicesPref.setEntryValues(stringsArray);
        servicesPref.setSelectedValues(servicesSelection, "phone");
        servicesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The unchecked cast expects the multi-selection preference to pass a Set of
                // strings.
                Set<String> selection = (Set<String>)newValue;

                // The skip set is the complement of the selection over the listed identifiers. For
                // example, identifiers phone, a, b with selection {phone, b} store {a}. Only
                // listed identifiers can enter it, so a package that is not installed is not
                // carried over.
                HashSet<String> servicesToSkip = new HashSet<>();
                for(CharSequence entry : identifiers)
                    if(!selection.contains(entry))
                        servicesToSkip.add(entry.toString());

                CallRecording.setServicesToSkip(prefStore, servicesToSkip);
                return true;
            }
        });

        // maximize in-call volume - can be disabled on some devices
        final TwoStatePreference maximizeInCallVolumeSwitch = (TwoStatePreference) findPreference(maximizeVolumePrefKey);
        // When the switch is absent from the resource, all of its setup is skipped.
        if(maximizeInCallVolumeSwitch != null)
        {
            // sync pref
            maximizeInCallVolumeSwitch.setChecked(prefStore.getBoolean("maximizeInCallVolume", PromoConfig.defaultMaximizeInCallVolume(getContext())));

            // disable option if necessary
            maximizeInCallVolumeSwitch.setVisible(CallRecording.isMaximizeInCallVolumeAvailable());

            // bind to database change
            maximizeInCallVolumeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean)
                        prefStore.putBoolean("maximizeInCallVolume", (Boolean) newValue);
                    return true;
                }
            });
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        // Callees and float picker preferences get their own dialog fragments, and anything else
        // goes to the base class.
        PreferenceDialogFragmentCompat f = null;

        if(preference instanceof CalleesPreference)
            f = CalleesPreferenceDialog.newInstance((CalleesPreference)preference);

        if(preference instanceof FloatPickerPreference)
            f = FloatPickerPreferenceDialog.newInstance((FloatPickerPreference) preference);

        if(f != null)
        {
            // The target fragment lets the dialog reach its preference through this fragment. The
            // tag is the one the androidx preference library uses for its own dialogs.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
            super.onDisplayPreferenceDialog(preference);
    }


    @Override
    public void onStart()
    {
        // The base onStart runs first, refreshing the premium flag and gated options, and then the
        // title is set.
        super.onStart();

        getActivity().setTitle(getContext().getString(StringIds.callSettingsTitle));
    }
}
