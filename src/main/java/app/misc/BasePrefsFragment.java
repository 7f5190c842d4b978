/*
 * Disables a fixed list of recording preference keys, plus any preferences a subclass returns from
 * getDependentPreferences, when the premium check fails. When premium is missing, it also wraps
 * each newly created settings row in a layout with a hint that opens a tutorial. onStart clears
 * the cached premium flag and then sets each gated preference's enabled state from it, so billing
 * is queried again on every start. The inner binder is handed to the base fragment in the
 * constructor and reads the same cached flag: it wraps rows when they are created and shows or
 * hides the hint each time a row is bound.
 */
package app.misc;

import app.devices.IdIds;
import app.devices.MipmapIds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import app.helpers.ArrayUtils;
import app.preferences.BasePreferenceFragment;

import ads.interstitial.BillingManager;

import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base for settings screens that gate recordingPrefKeys and subclass-supplied preferences behind
 * premium access. The premium flag goes to setEnabled for each of them, and a hint is shown on their rows.
 */
public abstract class BasePrefsFragment extends BasePreferenceFragment {
    /**
     * Each key is looked up with findPreference, and keys missing from the current screen are
     * skipped, so one list serves every subclass. onViewHolderBound also uses this list to pick
     * the rows that show the hint.
     */
    private final String[] recordingPrefKeys = new String[]{"recorderAudioFormat", "recordingShakeMarkEnabled",
                                                            "shakeDetectorThreshold",
                                                            "recordingShakeMarkVibrate", "autoStarCallees",
                                                            "justRecordedPopupEnabled", "pinLockHash",
                                                            "enableCellularAutoBackup", "removeLocalAfterBackup",
                                                            "backedRecordStartsWithDate", "dontSaveShortCallsTimed",
                                                            "autoCleanupTimeOut"};
    /**
     * Null means premium has not been queried yet. hasPremiumAccess fills it on first use, and
     * onStart sets it back to null.
     */
    private Boolean cachedFlag = null;

    protected BasePrefsFragment() {
        setViewHolderBinder(new PreferenceItemBinder());
    }

    /**
     * Returning null gates only recordingPrefKeys, and both callers check for null. Each element
     * is cast to Preference, so a subclass must return non-null Preference objects only.
     */
    protected List getDependentPreferences()
    {
        // override in subclasses
        return null;
    }

    /**
     * Besides hiding it, the hint is made unclickable and disabled. Rows created without the
     * wrapper have no hint view and are left alone.
     */
    private void hideRecordingHint(PreferenceViewHolder holder)
    {
        View hintLayout = holder.findViewById(IdIds.recordingHint);
        if(hintLayout != null)
        {
            hintLayout.setVisibility(View.GONE);
            hintLayout.setClickable(false);
            hintLayout.setEnabled(false);
        }
    }

    private void showRecordingHint(PreferenceViewHolder holder)
    {
        View hintLayout = holder.findViewById(IdIds.recordingHint);
        if(hintLayout != null)
        {
            hintLayout.setVisibility(View.VISIBLE);
            hintLayout.setClickable(true);
            hintLayout.setEnabled(true);
        }
    }

    private boolean hasPremiumAccess()
    {
        if(cachedFlag == null)
            cachedFlag = BillingManager.getInstance(getContext()).hasPremium();

        return cachedFlag;
    }

    /**
     * Every gated preference gets the same enabled value: true for all of them with premium, false
     * for all without it.
     */
    private void updateDependentPreferences()
    {
        List otherPrefs = getDependentPreferences();

        if(hasPremiumAccess())
        {
            // if premium, enable all recording prefs, and dependent prefs
            for(String key : recordingPrefKeys)
            {
                Preference pref = findPreference(key);
                if (pref != null)
                    pref.setEnabled(true);
            }

            if(otherPrefs != null)
            {
                for (Object pref : otherPrefs)
                    ((Preference)pref).setEnabled(true);
            }
        }
        else
        {
            // if not premium, disable all recording prefs, and dependent prefs
            for(String key : recordingPrefKeys)
            {
                Preference pref = findPreference(key);
                if (pref != null)
                    pref.setEnabled(false);
            }

            if(otherPrefs != null)
            {
                for (Object pref : otherPrefs)
                    ((Preference)pref).setEnabled(false);
            }
        }
    }

    @Override
    public void onStart()
    {
        // Clearing the flag first makes the update query billing afresh instead of reusing the
        // previous start's value. The enabled states are set before the base class's onStart runs.
        cachedFlag = null;
        updateDependentPreferences();

        super.onStart();
    }

    /**
     * Binder wrapping preference items into a hint layout when premium access is missing.
     */
    private class PreferenceItemBinder implements BasePreferenceFragment.ViewHolderBinder {
        /**
         * This runs once per created holder, so whether a row gets the wrapper depends on the
         * premium flag at creation time.
         */
        @Override
        public void onViewHolderCreated(PreferenceViewHolder holder)
        {
            View preferenceItem = holder.itemView;
            Context context = preferenceItem.getContext();

            if (!hasPremiumAccess()) {
                View adapterLayout = android.view.View.inflate(context, MipmapIds.preferenceWrapper, null);

                // uses reflection to set the introduced layout as the root entry of Holder
                try {
                    // The holder's itemView field is swapped through reflection so the wrapper
                    // becomes the row's root. If the lookup or assignment fails, the exception is
                    // swallowed and the steps below still run.
                    Field itemViewField = RecyclerView.ViewHolder.class.getDeclaredField("itemView");
                    itemViewField.setAccessible(true);
                    itemViewField.set(holder, adapterLayout);
                } catch (NoSuchFieldException e) {
                    // the holder keeps its original view
                } catch (IllegalAccessException e) {
                    // the holder keeps its original view
                }

                // the wrapper takes over the layout params of the preference item
                adapterLayout.setLayoutParams(preferenceItem.getLayoutParams());

                // the item itself fills the width and wraps its height
                preferenceItem.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ViewGroup clonedLayout = (ViewGroup) holder.findViewById(IdIds.preferenceContainer);
                clonedLayout.addView(preferenceItem);

                holder.findViewById(IdIds.recordingHint).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TutorialActivityBase.start(getActivity(), 1);
                    }
                });
            }
        }

        /**
         * The hint shows only without premium and only for a gated key (the key must be non-null
         * and non-empty) or an entry of the dependent list. For example, autoStarCallees without
         * premium shows the hint, and with premium every row hides it.
         */
        @Override
        public void onViewHolderBound(PreferenceViewHolder holder, Preference preference)
        {
            String prefKey = preference.getKey();

            if(!hasPremiumAccess() && (((prefKey != null) && !prefKey.isEmpty() && (ArrayUtils.indexOf(recordingPrefKeys, preference.getKey()) != -1)) ||
               ((getDependentPreferences() != null) && getDependentPreferences().contains(preference))))
            {
                showRecordingHint(holder);
            }
            else
            {
                hideRecordingHint(holder);
            }
        }
    }
}
