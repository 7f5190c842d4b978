/*
 * Keeps at most one popup at a time, in card. upload closes any popup already shown, builds a
 * player for the file, binds it to a new card and adds the card as an overlay window.
 * hideNotification releases the player and removes the window. The card's own close action also
 * ends in hideNotification, but only while that card is still the current one.
 */
package cloud;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import base.BaseActivity;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.ui.components.RecordCellJustRecorded;

import app.devices.StyleIds;
import app.helpers.PermissionUtils;
import playback.CallRecordingPlayer;

/**
 * The "just recorded" popup: after a recording is saved, an overlay card (RecordCellJustRecorded)
 * offers to play, star, annotate, share or delete it, and closes itself after a while.
 */
public class CloudUploader {
    private final Context context;
    /**
     * The card currently attached to the window manager. It is null when nothing is shown or when
     * adding the window failed.
     */
    private RecordCellJustRecorded card;

    public CloudUploader(Context context) {
        this.context = context;
    }

    /** The popup is an overlay window, which low-RAM devices can't show. */
    public static boolean isUploadAvailable(Context context) {
        return PermissionUtils.isLowRamCompatible(context);
    }

    /** The "justRecordedPopupEnabled" setting. */
    public static boolean isUploadEnabled(PrefStore prefs) {
        return prefs.getBoolean("justRecordedPopupEnabled", false);
    }

    /** Shows the popup for the recording at path ("All/name.ext"), replacing one still shown. */
    public void upload(String path) {
        hideNotification();
        final Context themed = new ContextThemeWrapper(context,
                BaseActivity.isDarkTheme(context) ? StyleIds.AppTheme_Dark : StyleIds.AppTheme);
        CallRecordingPlayer record;
        try {
            // Folder part of path: "All/name.ext" gives "All". A path without a slash gives -1,
            // which is clamped to 0 and yields an empty folder.
            int slash = path.lastIndexOf('/');
            record = new CallRecordingPlayer(themed, path.substring(0, Math.max(slash, 0)),
                    Storage.resolveFile(context, path), new CallRecordingPlayer.RecordingLoader() {
                @Override
                public CallRecord loadEntry(String name) {
                    return RecordPropertiesStore.findByPath(context, name);
                }

                @Override
                public void onLoadError() {
                }
            });
        } catch (Storage.CreateFileException e) {
            // A file that cannot be resolved means no popup; the previous popup is already gone by
            // this point.
            Log.w("CloudUploader", "No popup for " + path, e);
            return;
        }
        // Loads the player, so the card opens with its playback controls ready.
        record.setPreparing(true);
        final RecordCellJustRecorded shown = RecordCellJustRecorded.create(themed);
        shown.bind(record, new RecordCellJustRecorded.CloseListener() {
            @Override
            public void onClose() {
                // Guards against an older card closing after a newer one has replaced it, which
                // would otherwise remove the new popup.
                if (card == shown)
                    hideNotification();
            }
        });
        // A full-width card at the top of the screen. It is not focusable and not touch-modal, so
        // keys and touches outside it still reach the app beneath. From API 26 apps must use
        // TYPE_APPLICATION_OVERLAY for such windows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        try {
            windowManager().addView(shown, params);
            // Set only after addView succeeds, so a failed add leaves card null and
            // hideNotification does nothing.
            card = shown;
        } catch (RuntimeException e) {
            // Overlay permission withdrawn meanwhile.
            Log.w("CloudUploader", "Cannot show popup", e);
        }
    }

    /** Closes the popup, stopping its playback. */
    public void hideNotification() {
        if (card == null)
            return;
        RecordCellJustRecorded closing = card;
        // Cleared before releasing and removing, so any call back into hideNotification in the
        // meantime finds nothing to close.
        card = null;
        closing.releasePlayer();
        windowManager().removeView(closing);
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
