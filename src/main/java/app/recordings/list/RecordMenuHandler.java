/*
 * Builds the context menu for one recording and acts on the chosen item. onMenuCreated picks items
 * from the recording's source type ("mic" or "phone"), whether a callee is known, whether a
 * contact id exists and whether call blocking is supported. onMenuItemClicked routes each id to a
 * local action (star, dial, contact, share, copy) or to an abstract hook a subclass implements.
 * The auto-record and auto-star items open yes/no dialogs. Their answers are saved as caller
 * membership in PrefStore lists through AppUtils, and the auto-star dialog asks for an upgrade
 * when the user has no entitlement.
 */
package app.recordings.list;

import app.devices.R;
import app.helpers.AppUtils;
import app.helpers.BooleanHolder;
import ads.interstitial.BillingManager;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;
import com.evrevia.acr.ui.components.RecordCell;
import playback.CallRecordingPlayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Per-recording menu. The item ids added in onMenuCreated must match the cases in
 * onMenuItemClicked.
 */
public abstract class RecordMenuHandler implements RecordCell.RecordMenuListener {
    /**
     * Shows a single-choice Yes/No dialog with Cancel. The callback fires only on the positive
     * button; Cancel or a dismiss leaves the setting unchanged.
     */
    private class ChoiceDialogBuilder {
        /**
         * The positive button reads the holder when tapped, so it reports the last choice made, or
         * the starting value if the user changed nothing.
         */
        protected AlertDialog.Builder addConfirmButton(AlertDialog.Builder builder, final BooleanHolder booleanHolder, final BooleanCallback booleanCallback) {
            return builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    booleanCallback.onResult(booleanHolder.value);
                }
            });
        }

        /**
         * title must be a format string whose one argument is the caller's display name.
         */
        public void showChoiceDialog(int title, boolean valueBefore, String caller, BooleanCallback result) {
            // Use holder, 'cause anonymous classes require local variable be declared final
            BooleanHolder temp =  new BooleanHolder(valueBefore);
            // Index 0 is Yes and index 1 is No. For example, valueBefore true checks Yes; tapping
            // No sets temp.value to false, and OK then reports false.
            addConfirmButton(new AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(title, caller))
                                        .setSingleChoiceItems(new String[]{activity.getString(R.string.choice_yes), activity.getString(R.string.choice_no)}, valueBefore ? 0: 1, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                if(which == 0)
                                                {
                                                    temp.value = true;
                                                }
                                                if(which == 1)
                                                {
                                                    temp.value = false;
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null),
                            temp,
                            result
                            )
                    .show();
        }
    }
    /**
     * Receives the confirmed yes/no answer from a choice dialog.
     */
    public interface BooleanCallback
    {
        void onResult(boolean value);
    }

    /**
     * Like the base dialog when the user has an entitlement. Otherwise the positive button reads
     * "upgrade" and opens the tutorial screen in mode 1, and the callback never runs, so the
     * choice is not saved.
     */
    private class TutorialChoiceDialog extends ChoiceDialogBuilder {
        private TutorialChoiceDialog() {
            super();
        }

        @Override
        protected  AlertDialog.Builder addConfirmButton(AlertDialog.Builder builder, BooleanHolder booleanHolder, BooleanCallback booleanCallback) {
            // Checked each time a dialog is built, so a purchase takes effect the next time the
            // dialog opens.
            if (BillingManager.getInstance(activity).hasAnyEntitlement()) {
                super.addConfirmButton(builder, booleanHolder, booleanCallback);
            } else {
                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TutorialActivityBase.start(activity, 1);
                    }
                });
            }
            return builder;
        }
    }

    /**
     * Subclass hooks for item ids 9 (delete), 13 (edit), 2 (select), 10 (assign contact) and 61/62
     * (unblock/block).
     */
    abstract void deleteRecord(CallRecordingPlayer callRecordingPlayer);

    abstract void editRecord(CallRecordingPlayer callRecordingPlayer);

    abstract void selectRecord(CallRecordingPlayer callRecordingPlayer);

    abstract void assignContact(CallRecordingPlayer callRecordingPlayer);

    abstract void setBlocked(CallRecordingPlayer callRecordingPlayer, boolean blocked);
    private final Activity activity;
    private final PrefStore prefs;

    /**
     * The XOR of the mode and list membership gives the effective state. For example, autorecord
     * on and caller in excludedCallees gives true != true, so false; autorecord off and caller in
     * autorecordCallees gives false != true, so true. A missing "autorecord" preference counts as
     * on.
     */
    private boolean shouldAutoRecord(String sourceType, String caller) {
        final boolean autoRecord = this.prefs.getBoolean("autorecord", true);
        // With autorecord on the list holds exclusions, otherwise it holds the callers to record
        String key = autoRecord ? "excludedCallees" : "autorecordCallees";
        final boolean inList = AppUtils.isCalleeListed(this.activity, this.prefs, key, null, sourceType, caller);
        return autoRecord != inList;
    }

    public RecordMenuHandler(Activity activity) {
        this.activity = activity;
        // Each handler opens its own PrefStore on the activity.
        this.prefs = new PrefStore(activity);
    }
    
    @Override
    public void onMenuItemClicked(int itemId, final CallRecordingPlayer record) {
        // Ids 0 and 6 are submenu headers and reach the default branch, as does any unknown id,
        // doing nothing. A "mic" record sent with id 11 or 12 falls through to case 13 and opens
        // the editor; onMenuCreated never adds 11 or 12 for "mic" records.
        switch (itemId) {
            case 1:
                // Flips the starred flag; onMenuCreated labels this item by its current value.
                record.setStarred(!record.isStarred());
                return;
            case 2:
                selectRecord(record);
                return;
            case 3:
                AppUtils.dialNumber(this.activity, record.getCallee());
                return;
            case 4:
                AppUtils.viewContact(this.activity, record.getContactId());
                return;
            case 5:
                AppUtils.addContact(this.activity, record.getContactId(), record.getCallee());
                return;
            case 8:
                AppUtils.shareRecord(this.activity, record, false, null);
                return;
            case 9:
                deleteRecord(record);
                return;
            case 10:
                assignContact(record);
                return;
            case 11:
                if (!"mic".equals(record.getSourceType())) {
                    autorecord(record);
                    return;
                }
            case 12: {
                if (!"mic".equals(record.getSourceType())) {
                    autostar(record);
                    return;
                }
            }
            case 13:
                editRecord(record);
                return;
            case 14:
                copyNumber(record);
                return;
            case 61:
                setBlocked(record, false);
                return;
            case 62:
                setBlocked(record, true);
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing for "mic" recordings or an empty callee. The current state is the caller's
     * membership in "autoStarCallees", and the confirmed answer is written straight back as that
     * membership. It uses TutorialChoiceDialog, so users without an entitlement get the upgrade
     * button instead of a save.
     */
    private void  autostar(final CallRecordingPlayer record) {
		final String caller = record.getCallee();

        if ("mic".equals(record.getSourceType()) || TextUtils.isEmpty(caller)) {
            return;
        }

        final boolean shouldAutoStar = AppUtils.isCalleeListed(this.activity, this.prefs, "autoStarCallees", null, record.getSourceType(), caller);
        BooleanCallback choiceListener = new BooleanCallback() {
            @Override
            public void onResult(boolean value) {
                AppUtils.setCalleeListed(activity, prefs, "autoStarCallees", record.getSourceType(), caller, value);
            }
        };
        new TutorialChoiceDialog().showChoiceDialog(R.string.menu_autostar_format, shouldAutoStar, record.getDisplayName(), choiceListener);
    }

    /**
     * Same guards as autostar. The dialog is preset from the effective state that shouldAutoRecord
     * derives.
     */
    private void autorecord(final CallRecordingPlayer record) {
        if ("mic".equals(record.getSourceType())) {
            return;
        }

		final String caller = record.getCallee();

        if (TextUtils.isEmpty(caller)) {
            return;
        }

        boolean shouldAutoRecord = shouldAutoRecord(record.getSourceType(), caller);
        BooleanCallback choiceListener = new BooleanCallback() {
            @Override
            public void onResult(boolean value) {
                // Read again when OK is tapped rather than taken from the dialog's start, so the
                // list written always matches the current mode.
                boolean autorecord = prefs.getBoolean("autorecord", true);
                String listName = autorecord ? "excludedCallees" : "autorecordCallees";
                boolean listValue = value;
                // An exclusion list stores the inverse of the answer. With autorecord on, Yes
                // gives listValue false and removes the caller from excludedCallees. With it off,
                // Yes adds the caller to autorecordCallees.
                if (autorecord) {
                    listValue = !listValue;
                }
                AppUtils.setCalleeListed(activity, prefs, listName, record.getSourceType(), caller, listValue);
            }
        };
        new ChoiceDialogBuilder().showChoiceDialog(R.string.menu_autorecord_format, shouldAutoRecord, record.getDisplayName(), choiceListener);
    }

    @Override
    public void onMenuCreated(Menu listItemMenu, CallRecordingPlayer record) {
        listItemMenu.add(0, 1, 0, record.isStarred() ? R.string.menu_backup_remove : R.string.menu_backup_add);
        listItemMenu.add(0, 2, 0, R.string.menu_favorite);
        if (!"mic".equals(record.getSourceType())) {
            String contact = record.getCallee();
            boolean hasContact = !TextUtils.isEmpty(contact);
            boolean isPhoneCall = "phone".equals(record.getSourceType());
            String subHeaderText = hasContact ? record.getDisplayName(): activity.getString(R.string.unknown_contact);
            // The caller submenu (id 0) is created when the record is a phone call and blocking is
            // supported, or when a callee is known. Its header falls back to the unknown-contact
            // string when there is no callee.
            Menu subMenu = isPhoneCall && AppUtils.isCallBlockingSupported() || hasContact ? listItemMenu.addSubMenu(0, 0, 0, subHeaderText) : null;
            // Blocking gets its own nested submenu (id 6) holding unblock (61) and block (62).
            if (isPhoneCall && AppUtils.isCallBlockingSupported() && subMenu != null) {
                Menu blockSubMenu = subMenu.addSubMenu(0, 6, 0, R.string.menu_blocking);
                blockSubMenu.add(0, 61, 0, R.string.menu_unblock);
                blockSubMenu.add(0, 62, 0, R.string.menu_block);
            }
            if (hasContact && subMenu != null) {
                // Call, contact and copy-number items appear only for "phone" recordings; other
                // non-mic sources get edit, auto-record and auto-star only.
                if (isPhoneCall) {
                    subMenu.add(0, 3, 0, R.string.menu_call);
                    // A known contact id offers view contact (4); without one the item is add
                    // contact (5), which still receives the null id.
                    if (record.getContactId() != null) {
                        subMenu.add(0, 4, 0, R.string.menu_view_contact);
                    } else {
                        subMenu.add(0, 5, 0, R.string.menu_add_contact);
                    }
                    subMenu.add(0, 14, 0, R.string.menu_copy_number);
                }
                subMenu.add(0, 13, 0, activity.getString(R.string.menu_edit));
                // The on/off labels are computed when the menu is built, with the same checks the
                // dialogs use for their starting choice.
                subMenu.add(0, 11, 0, activity.getString(R.string.menu_autorecord_format, activity.getString(shouldAutoRecord(record.getSourceType(), contact) ? R.string.state_on: R.string.state_off)));
                subMenu.add(0, 12, 0, activity.getString(R.string.menu_autostar_format, activity.getString(AppUtils.isCalleeListed(activity, this.prefs, "autoStarCallees", null, record.getSourceType(), contact) ? R.string.state_on: R.string.state_off)));
            }
        }
        // Share, delete and open-contact are added for every recording, "mic" ones included.
        listItemMenu.add(0, 8, 0, R.string.menu_share);
        listItemMenu.add(0, 9, 0, R.string.menu_delete);
        listItemMenu.add(0, 10, 0, R.string.menu_open_contact);
    }
    
    /**
     * Copies getNumber(), not getCallee(), into a plain-text clip and confirms it with a short
     * toast. If the clipboard service is unavailable, it does nothing.
     */
    private void copyNumber(CallRecordingPlayer record) {
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            /* get a reference to the clipboard */
            String sCaller = record.getNumber();
            ClipData clip = ClipData.newPlainText(activity.getString(R.string.clip_label_number), sCaller);
            /* add the data to the clipboard */
            clipboard.setPrimaryClip(clip);
            /* notify user */
            Toast.makeText(activity,
                        activity.getString(R.string.number_copied_format, sCaller),
                        Toast.LENGTH_SHORT)
                        .show();
         }
    }
}
