/*
 * Edits the callee list in memory and writes back only the difference. On bind the stored list is
 * loaded into callees. Every add or remove updates callees and the added and removed sets, then
 * redraws the rows. onDialogClosed applies removals, then additions, then the flag, and only when
 * OK was pressed; Cancel leaves the store as it was.
 */
package app.preferences;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.helpers.AppUtils;
import app.helpers.ContactInfo;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.components.CalleeCell;
import com.evrevia.acr.ui.preferences.CalleesPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a callee list (the StringSet under the preference key): one CalleeCell row per entry
 * with a remove button, a field to add a phone number, and, when the preference names a valueKey,
 * a checkbox for that flag labelled with labelKey. Changes are stored on OK only.
 */
public class CalleesPreferenceDialog extends PreferenceDialogFragmentCompat {
    /**
     * Rows currently shown. added and removed hold only the net changes against the stored list,
     * and the add and remove paths keep any callee out of both at once.
     */
    private final List<ContactInfo.ContactId> callees = new ArrayList<>();
    private final List<ContactInfo.ContactId> removed = new ArrayList<>();
    private final List<ContactInfo.ContactId> added = new ArrayList<>();
    private ViewGroup listView;
    private View emptyView;
    private CheckBox flagCheck;

    public static CalleesPreferenceDialog newInstance(CalleesPreference preference) {
        CalleesPreferenceDialog dialog = new CalleesPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, preference.getKey());
        dialog.setArguments(args);
        return dialog;
    }

    private CalleesPreference getCalleesPreference() {
        return (CalleesPreference) getPreference();
    }

    @Override
    protected View onCreateDialogView(Context context) {
        return View.inflate(context, LayoutIds.calleesPreferenceDialog, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final Context context = view.getContext();
        CalleesPreference pref = getCalleesPreference();
        PrefStore prefs = new PrefStore(context);

        listView = view.findViewById(IdIds.calleeList);
        emptyView = view.findViewById(IdIds.calleeEmptyText);
        flagCheck = view.findViewById(IdIds.calleeUnknownCheck);
        // Without a valueKey the checkbox keeps the visibility the layout gives it, and its state
        // is never saved.
        if (pref.getValueKey() != null) {
            flagCheck.setVisibility(View.VISIBLE);
            flagCheck.setText(pref.getLabelKey());
            flagCheck.setChecked(prefs.getBoolean(pref.getValueKey(), false));
        }

        // Cleared first so that a repeated bind does not append the stored list twice.
        callees.clear();
        callees.addAll(AppUtils.getCalleeList(context, prefs, pref.getKey()));
        updateList();

        final EditText numberEdit = view.findViewById(IdIds.calleeNumberEdit);
        view.findViewById(IdIds.calleeAddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberEdit.getText().toString().trim();
                // Blank or whitespace-only input is ignored, and the field keeps its text.
                if (TextUtils.isEmpty(number))
                    return;

                // calls entered by hand are phone calls
                ContactInfo.ContactId callee = new ContactInfo.ContactId(context, "phone-" + number) { };
                // A number already in the list is not added again, but the field is still cleared.
                if (!callees.contains(callee)) {
                    callees.add(callee);
                    // Re-adding a callee removed in this session only cancels that removal.
                    // Removing X and then adding X leaves both sets empty, so nothing is written
                    // for X.
                    if (!removed.remove(callee))
                        added.add(callee);
                    updateList();
                }
                numberEdit.setText("");
            }
        });
    }

    private void updateList() {
        // On every change the rows are rebuilt from callees rather than patched.
        listView.removeAllViews();
        for (ContactInfo.ContactId callee : callees) {
            CalleeCell cell = CalleeCell.create(listView.getContext());
            cell.bind(callee, new CalleeCell.CalleeClickListener() {
                @Override
                public void onCalleeClick(ContactInfo.ContactId callee) {
                    callees.remove(callee);
                    // Mirror of the add path: removing a callee added in this session drops it
                    // from added instead of recording a removal.
                    if (!added.remove(callee))
                        removed.add(callee);
                    updateList();
                }
            });
            listView.addView(cell);
        }
        emptyView.setVisibility(callees.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel discards added, removed and the checkbox state.
        if (!positiveResult)
            return;

        Context context = getContext();
        CalleesPreference pref = getCalleesPreference();
        PrefStore prefs = new PrefStore(context);
        // Removals are applied before additions. The two sets never share a callee, so the order
        // does not change the outcome.
        for (ContactInfo.ContactId callee : removed)
            AppUtils.setCalleeListed(context, prefs, pref.getKey(), callee.prefix, callee.value, false);
        for (ContactInfo.ContactId callee : added)
            AppUtils.setCalleeListed(context, prefs, pref.getKey(), callee.prefix, callee.value, true);
        if (pref.getValueKey() != null)
            prefs.putBoolean(pref.getValueKey(), flagCheck.isChecked());
    }
}
