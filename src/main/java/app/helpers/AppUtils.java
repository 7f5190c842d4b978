/*
 * Gathers static helpers that other parts of the app call directly; the only state they touch
 * lives in PrefStore prefs (first launch time, install id, tutorial flag, callee lists) and in the
 * system notification channel. Callee lists are string sets of "<type>-<number>" entries, all
 * compared through matchesCallee. Launches of other apps go through the private startActivity,
 * which adds a new-task flag when asked and turns a missing handler into a toast. The record
 * actions build dialogs with AlertDialog.Builder and pass them to show, which retypes the window
 * for overlay use before showing, and report outcomes through ActionCallback or plain Runnables.
 */
package app.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.StringIds;
import app.misc.BackupRefresher;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.service.recordings.Recording;
import com.evrevia.acr.ui.activities.MainActivity;
import helpers.BuildInfo;
import playback.CallRecordingPlayer;

/**
 * App-wide helpers: notifications, callee lists, audio routes, intents to other apps, and the
 * record actions (share, delete, note) offered by the list and the just-recorded card.
 * <p>
 * The boolean "fromOverlay" of the record actions tells that the context is not an activity (the
 * just-recorded card lives in an overlay window): dialogs then use the overlay window type and
 * started activities get a new task.
 */
public abstract class AppUtils {
    public interface NotificationCallback {
        /**
         * Adds the caller's actions and text to a notification being built; textRes is the text
         * passed to buildNotification, -1 if none.
         */
        void update(NotificationCompat.Builder builder, int textRes);
    }

    /**
     * Outcome of performDelete: one delete may call both onSuccess and onFailure, each with a
     * non-empty array and onSuccess first; onCancel comes alone when the dialog is refused.
     */
    public interface ActionCallback {
        void onSuccess(CallRecordingPlayer[] records);

        void onFailure(CallRecordingPlayer[] records);

        void onCancel();
    }

    /**
     * One channel serves every notification of the app; the system keys the channel and the user's
     * settings for it by this id, so it must stay stable.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "main";

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag; setting it again lets the caller
            // still see the interrupt, while the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isCallRecordingEnabled(Context context) {
        return CallRecording.isEnabled(new PrefStore(context));
    }

    //region Notifications

    /**
     * Creates the app's notification channel on first use (API 26+) and returns its id.
     */
    public static String getNotificationChannelId(Context context) {
        // Channels exist only from API 26; below it NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup makes creation happen once; later calls skip it and leave the existing
            // channel as it is.
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(StringIds.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * A notification that opens the app when tapped. titleRes/textRes -1 leave title/text out; the
     * callback, if any, completes the builder last.
     */
    public static Notification buildNotification(Context context, int iconRes, int titleRes, int textRes,
                                                 boolean ongoing, NotificationCallback callback) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context))
                .setSmallIcon(iconRes)
                .setOngoing(ongoing);
        if (titleRes != -1)
            builder.setContentTitle(context.getText(titleRes));
        if (textRes != -1)
            builder.setContentText(context.getText(textRes));

        // getLaunchIntentForPackage can return null when the app has no launcher activity; the
        // notification then has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23, hence the check; request code 0 with
            // FLAG_UPDATE_CURRENT makes every notification share one PendingIntent, refreshed with
            // the latest launch intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }

        // Runs last, so the caller can override anything set above.
        if (callback != null)
            callback.update(builder, textRes);
        return builder.build();
    }

    /** Notification colour while a recording runs. */
    public static int getActiveColor(Context context) {
        return ContextCompat.getColor(context, ColorIds.recording_on);
    }

    /** Notification colour while nothing is recorded. */
    public static int getInactiveColor(Context context) {
        return ContextCompat.getColor(context, ColorIds.recording_off);
    }

    //endregion

    //region Callee lists

    /**
     * A callee list is a string set under listKey holding ContactInfo.ContactId ids
     * "&lt;type&gt;-&lt;number&gt;". With unknownKey given and that boolean pref set, unknown callers
     * count as listed too: a hidden (empty) number, or a phone number that matches no contact.
     */
    public static boolean isCalleeListed(Context context, PrefStore prefs, String listKey, String unknownKey,
                                         String type, String number) {
        // Decided first because a hidden number is judged by this flag alone, before any list
        // entry is looked at.
        boolean unknownListed = unknownKey != null && prefs.getBoolean(unknownKey, false);
        // A null or empty number is a hidden caller: listed only through the unknown flag, never
        // by a list entry.
        if (number == null || number.isEmpty())
            return unknownListed;
        // A matching entry wins even when the unknown flag is off.
        for (Object entry : prefs.getStringSet(listKey)) {
            if (matchesCallee((String) entry, type, number))
                return true;
        }
        // Short-circuit evaluation runs the contact lookup only when the flag is set and the
        // callee is a phone; e.g. an unlisted "+15550100" with the flag set and no matching
        // contact gives true.
        return unknownListed && "phone".equals(type) && ContactInfo.isUnknownContact(context, number);
    }

    /**
     * Adds the callee to the list, or removes every entry that matches it.
     */
    public static void setCalleeListed(Context context, PrefStore prefs, String listKey, String type,
                                       String number, boolean listed) {
        // Builds a new set from the entries kept; every entry matching the callee is dropped
        // first, so "phone-+1 555-0100" is replaced rather than joined by "phone-+15550100".
        Set<String> entries = new HashSet<String>();
        for (Object entry : prefs.getStringSet(listKey)) {
            if (!matchesCallee((String) entry, type, number))
                entries.add((String) entry);
        }
        // With listed false only the removal happens, which clears every formatting variant at
        // once.
        if (listed)
            entries.add(type + "-" + number);
        prefs.putStringSet(listKey, entries);
    }

    public static List<ContactInfo.ContactId> getCalleeList(Context context, PrefStore prefs, String listKey) {
        List<ContactInfo.ContactId> callees = new ArrayList<ContactInfo.ContactId>();
        for (Object entry : prefs.getStringSet(listKey))
            callees.add(new ContactInfo.ContactId(context, (String) entry));
        return callees;
    }

    /**
     * Phone numbers match in any formatting ("+1 555-0100" and "+15550100"); other callees only
     * when equal.
     */
    private static boolean matchesCallee(String entry, String type, String number) {
        // The "-" in the prefix keeps type "phone" from matching a type that merely starts with
        // "phone"; the substring after it keeps any dashes inside the number.
        String prefix = type + "-";
        if (!entry.startsWith(prefix))
            return false;
        String value = entry.substring(prefix.length());
        // PhoneNumberUtils.compare ignores formatting characters; other types need an exact,
        // case-sensitive match.
        return "phone".equals(type) ? android.telephony.PhoneNumberUtils.compare(value, number) : value.equals(number);
    }

    //endregion

    //region Audio and telephony state

    public static boolean isBluetoothHeadsetConnected(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDevices exists only from API 23, so older devices fall back to the SCO/A2DP flags.
        if (Build.VERSION.SDK_INT < 23)
            return audio.isBluetoothScoOn() || audio.isBluetoothA2dpOn();
        return hasOutputDevice(audio, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    }

    public static boolean isWiredHeadsetConnected(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT < 23)
            return audio.isWiredHeadsetOn();
        // USB headsets count as wired here.
        return hasOutputDevice(audio, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    private static boolean hasOutputDevice(AudioManager audio, int... types) {
        // Any connected output device of one of the given types is enough; it need not be the
        // current route.
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type)
                    return true;
            }
        }
        return false;
    }

    /** True while the phone is in a call or a VoIP call holds the audio. */
    public static boolean isCallActive(Context context) {
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        // Playback itself switches the audio to MODE_IN_CALL, so a phone call is told by its state.
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // MODE_IN_COMMUNICATION covers VoIP calls, which leave the telephony call state idle;
        // either condition gives true.
        return phone.getCallState() != TelephonyManager.CALL_STATE_IDLE || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** The system block list (BlockedNumberContract) exists from API 24. */
    public static boolean isCallBlockingSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as not connected.
        if (manager == null)
            return false;
        // getActiveNetwork needs API 23; older devices use the NetworkInfo path below.
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
            // Judged by transport only, so a Wi-Fi network without internet access still counts.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Old API: the active network must be both connected and of type Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    //endregion

    /**
     * Starts the recording if the microphone permission is granted; a manual start without it is
     * told with a toast (a recorder failure reaches the recording's listeners). The callback, if
     * any, gets the outcome.
     */
    public static void startRecordingInternal(Context context, Recording recording, boolean manual,
                                              Recording.OnStartResult callback) {
        // Any result other than PERMISSION_GRANTED counts as denied.
        boolean permitted = PermissionUtils.checkPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // An automatic start without permission shows nothing; only the callback's false tells of
        // it.
        if (!permitted && manual)
            Toast.makeText(context, StringIds.recordingNotStarted, Toast.LENGTH_LONG).show();
        // Short-circuit: recording.start() is never called without the permission, and started is
        // then false.
        boolean started = permitted && recording.start();
        if (callback != null)
            callback.onStartResult(started);
    }

    //region App, install and support info

    public static PackageInfo findPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives null instead of an exception; callers must
            // check.
            return null;
        }
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // A null resolve means no app handles the intent; checking first avoids
        // ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isComponentAvailable(Context context, ComponentName component) {
        // An intent carrying only a component resolves just when that exact activity can be found.
        return isIntentResolvable(context, new Intent().setComponent(component));
    }

    public static long getInstallTime(Context context) {
        PackageInfo info = findPackage(context, context.getPackageName());
        // firstInstallTime is preferred; a missing package or a zero time falls back to the stored
        // first launch time.
        return info != null && info.firstInstallTime > 0 ? info.firstInstallTime : getFirstLaunchTime(context);
    }

    /** The time of the first call, kept in the prefs ("firstLaunchTime"). */
    public static long getFirstLaunchTime(Context context) {
        PrefStore prefs = new PrefStore(context);
        // 0 marks "not yet stored": the first call stores the current time, and every later call
        // returns that same value.
        long time = prefs.getLong("firstLaunchTime", 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            prefs.putLong("firstLaunchTime", time);
        }
        return time;
    }

    /** A random id made once per install ("installId"). */
    public static String getInstallId(PrefStore prefs) {
        // An empty value means no id yet; the random UUID is stored on the first call and returned
        // unchanged afterwards.
        String id = prefs.getString("installId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.putString("installId", id);
        }
        return id;
    }

    public static void markTutorialDone(Context context) {
        // Nothing in this class clears the flag again.
        new PrefStore(context).putBoolean("tutorialCompleted", true);
    }

    /**
     * Device and app facts as JSON text, added to info (a new object when null).
     */
    public static String buildSystemInfo(Context context, PrefStore prefs, JSONObject info) {
        // The given object is filled in place, so the caller's object keeps these keys too, and
        // any it already had under the same names are overwritten.
        JSONObject result = info != null ? info : new JSONObject();
        try {
            // put returns the object, so the calls chain; an exception would stop the chain and
            // leave the later keys out.
            result.put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("release", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("appVersion", BuildInfo.getVersion(context))
                    .put("callRecordingEnabled", CallRecording.isEnabled(prefs));
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return result.toString();
    }

    public static void showAbout(Context context, DialogInterface.OnDismissListener onDismiss) {
        // onDismiss runs however the dialog closes, including back.
        new AlertDialog.Builder(context)
                .setTitle(StringIds.app_name)
                .setMessage(context.getString(StringIds.aboutText, BuildInfo.getVersion(context)))
                .setPositiveButton(StringIds.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    /** A mail to support with the text and, below it, the system info. */
    public static void sendFeedback(Context context, String text) {
        String info = buildSystemInfo(context, new PrefStore(context), null);
        // Null text sends only the info; otherwise a blank line separates text and info.
        sendEmail(context, text == null ? info : text + "\n\n" + info);
    }

    public static void sendEmail(Context context, String text) {
        // ACTION_SENDTO with a mailto: URI offers only mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(StringIds.supportEmail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(StringIds.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, hence the instanceof test.
        startActivity(context, intent, !(context instanceof Activity));
    }

    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), !(context instanceof Activity));
    }

    /**
     * Starts the activity; when no app handles the intent, a toast tells so.
     */
    private static void startActivity(Context context, Intent intent, boolean newTask) {
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // ActivityNotFoundException is the only failure caught; the toast replaces it, so
            // callers need no check of their own.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, StringIds.noAppFound, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Contacts

    public static void dialNumber(Context context, String number) {
        // Uri.fromParts encodes the number, so characters such as "#" stay in the tel: URI;
        // newTask is false here, so the contact helpers expect an activity context.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), false);
    }

    public static void viewContact(Context context, String contactId) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        startActivity(context, new Intent(Intent.ACTION_VIEW, uri), false);
    }

    /**
     * Opens the contacts app to add the number: to a new contact, or to the given one.
     */
    public static void addContact(Context context, String contactId, String number) {
        // A null contactId opens a new contact form, otherwise the edit screen of that contact;
        // the PHONE extra pre-fills the number in both.
        Intent intent = contactId == null
                ? new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                : new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(context, intent, false);
    }

    /**
     * Lets the user pick a contact's phone number; the result comes to the fragment under
     * requestCode and is read with getPickedName.
     */
    public static void startFilePicker(Fragment fragment, int requestCode) {
        // Picks from phone data rows, so the returned URI points at one number rather than at a
        // whole contact.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getContext(), StringIds.noAppFound, Toast.LENGTH_SHORT).show();
        }
    }

    /** The phone number picked through startFilePicker, or null. */
    public static String getPickedName(Context context, Intent data) {
        // Missing data or URI, a null cursor and an empty result all give null.
        Uri uri = data != null ? data.getData() : null;
        if (uri == null)
            return null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // finally closes the cursor even when reading throws.
            cursor.close();
        }
    }

    /** Icon for a recording source: phone, microphone or any VoIP app. */
    public static int getSourceIcon(String type) {
        // Any type other than "phone" and "mic", null included, gets the VoIP icon.
        if ("phone".equals(type))
            return DrawableIds.sourcePhone;
        if ("mic".equals(type))
            return DrawableIds.sourceMic;
        return DrawableIds.sourceVoip;
    }

    /** Avatar for a callee without photo; prefix is the recording type of the callee id. */
    public static int getDefaultAvatar(String prefix) {
        // Phone callees get the person avatar; other types reuse their source icon.
        return "phone".equals(prefix) ? DrawableIds.defaultAvatar : getSourceIcon(prefix);
    }

    //endregion

    //region Record actions

    public static void shareRecord(Context context, CallRecordingPlayer record, boolean fromOverlay, Runnable onShared) {
        // onShared runs as soon as the chooser is started, not when the user actually shares.
        share(context, new CallRecordingPlayer[]{record}, fromOverlay);
        if (onShared != null)
            onShared.run();
    }

    public static void shareRecordings(Context context, CallRecordingPlayer[] records) {
        // Only a context that is not an activity gets a new task, as with the other launchers.
        share(context, records, !(context instanceof Activity));
    }

    private static void share(Context context, CallRecordingPlayer[] records, boolean newTask) {
        Intent intent;
        // One record: ACTION_SEND with a MIME type from the file extension and the display name as
        // subject; several: ACTION_SEND_MULTIPLE with a generic audio type.
        if (records.length == 1) {
            String name = records[0].getSource().getName();
            intent = new Intent(Intent.ACTION_SEND);
            String type = getMimeType(name.substring(name.lastIndexOf('.') + 1));
            intent.setType(type != null ? type : "audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, records[0].getSource().getUri());
            intent.putExtra(Intent.EXTRA_SUBJECT, records[0].getDisplayName());
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (CallRecordingPlayer record : records)
                uris.add(record.getSource().getUri());
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Grants the receiving app read access to the shared URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser asks every time, even when a default app is set.
        startActivity(context, Intent.createChooser(intent, context.getString(StringIds.shareRecordings)), newTask);
    }

    /**
     * Asks to delete the records; on yes deletes them in the background, then reports the deleted
     * ones to onSuccess and any whose file is still there to onFailure. No or back gives onCancel.
     */
    public static void performDelete(final Context context, final CallRecordingPlayer[] records, boolean fromOverlay,
                                     final ActionCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(StringIds.deleteRecordsQuestion, records.length))
                .setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Runnable runs once deleteAll has finished and sorts the outcome
                        // itself.
                        CallRecordingPlayer.deleteAll(context, records, true, new Runnable() {
                            @Override
                            public void run() {
                                List<CallRecordingPlayer> deleted = new ArrayList<CallRecordingPlayer>();
                                List<CallRecordingPlayer> failed = new ArrayList<CallRecordingPlayer>();
                                for (CallRecordingPlayer record : records)
                                    (record.getSource().exists() ? failed : deleted).add(record);
                                // The split happens before this check, which only skips the
                                // callbacks.
                                if (callback == null)
                                    return;
                                // Each callback gets only a non-empty array; a mixed result calls
                                // onSuccess and then onFailure.
                                if (!deleted.isEmpty())
                                    callback.onSuccess(deleted.toArray(new CallRecordingPlayer[0]));
                                if (!failed.isEmpty())
                                    callback.onFailure(failed.toArray(new CallRecordingPlayer[0]));
                            }
                        });
                    }
                })
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, e.g. with back, reports onCancel like the negative button,
                        // so the caller hears of a refusal either way.
                        if (callback != null)
                            callback.onCancel();
                    }
                })
                .create();
        // show sets the overlay window type before the dialog is shown.
        show(dialog, fromOverlay);
    }

    /** Deletes the records without asking, then refreshes the lists. */
    public static void deleteRecords(final Context context, CallRecordingPlayer[] records) {
        // Unlike performDelete, no file check follows; the refresh runs once deleteAll finishes,
        // whatever the outcome.
        CallRecordingPlayer.deleteAll(context, records, true, new Runnable() {
            @Override
            public void run() {
                BackupRefresher.refreshBackupRecords(context);
            }
        });
    }

    /** Opens the recordings list. */
    public static void openRecordDetails(Context context) {
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it in its task.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(context, intent, !(context instanceof Activity));
    }

    /**
     * Lets the user write the record's note; onSaved runs after a new note is stored.
     */
    public static void performAction(Context context, final CallRecordingPlayer record, boolean fromOverlay,
                                     final Runnable onSaved) {
        // The field starts with the current note, so the user edits the old text instead of
        // retyping it.
        final EditText input = new EditText(context);
        input.setText(record.getNote());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(StringIds.noteTitle)
                .setView(input)
                .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores whatever the field holds on OK, even unchanged or empty text, and
                        // then runs onSaved.
                        record.setNote(input.getText().toString());
                        if (onSaved != null)
                            onSaved.run();
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .create();
        show(dialog, fromOverlay);
    }

    private static void show(AlertDialog dialog, boolean fromOverlay) {
        // TYPE_APPLICATION_OVERLAY takes over from TYPE_PHONE from API 26, hence the version
        // check; dialogs shown from an activity keep their normal type.
        if (fromOverlay && dialog.getWindow() != null) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        }
        dialog.show();
    }

    //endregion

    //region Small UI and text helpers

    /**
     * Sends the picked image to a crop screen under requestCode. Without a crop app the image is
     * handed back under requestCode at once, so the caller's flow goes on.
     */
    public static void startCrop(Activity activity, int requestCode, Uri image) {
        // Any installed app handling this action may answer; the read grant lets it open the image
        // URI.
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(image, "image/*")
                .putExtra("crop", "true")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                // createPendingResult delivers the image URI to the activity's result under
                // requestCode with RESULT_OK, as a finished crop would; FLAG_ONE_SHOT lets it fire
                // once, and if sending is cancelled no result arrives.
                activity.createPendingResult(requestCode, new Intent().setData(image),
                        PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0))
                        .send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /** A short sideways shake, e.g. for a wrong PIN. */
    public static void shake(View view) {
        // Moves up to 8 dp to the right; density turns dp into pixels, e.g. 8 * 2.0 = 16 px on a
        // density 2.0 screen.
        TranslateAnimation animation = new TranslateAnimation(0, 8 * view.getResources().getDisplayMetrics().density, 0, 0);
        animation.setDuration(400);
        // CycleInterpolator(4) swings the view back and forth four times within the 400 ms.
        animation.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(animation);
    }

    /** Focuses and selects the field's text and shakes it. */
    public static void markInvalid(EditText edit) {
        edit.requestFocus();
        edit.selectAll();
        shake(edit);
    }

    /**
     * Replaces characters that file systems reject (\ / : * ? " &lt; &gt; | and control
     * characters) with "_" and trims the result.
     */
    public static String sanitizeName(String name) {
        // The backslash is escaped twice, once for Java and once for the regex; trim runs after
        // the replacement, e.g. "a/b: c " gives "a_b_ c", and a name of only spaces becomes empty.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /** MIME type for a file extension (with or without the dot); null if unknown. */
    public static String getMimeType(String extension) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String ext = extension.toLowerCase(Locale.ROOT);
        // Only one leading dot is removed.
        if (ext.startsWith("."))
            ext = ext.substring(1);
        switch (ext) {
            case "amr":
                return "audio/amr";
            case "m4a":
            // m4a, mp4 and aac all map to audio/mp4 here.
            case "mp4":
            case "aac":
                return "audio/mp4";
            case "3gp":
                return "audio/3gpp";
            case "wav":
                return "audio/wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "json":
                return "application/json";
            default:
                // Every other extension goes to the system MIME table, which returns null for an
                // unknown one.
                return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    //endregion
}
