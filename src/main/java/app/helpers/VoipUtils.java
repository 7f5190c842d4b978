/*
 * Decides from the OS level and one preference whether VoIP calls can be recorded.
 */
package app.helpers;

import android.content.Context;
import android.os.Build;

import com.evrevia.acr.database.PrefStore;

public abstract class VoipUtils {
    /**
     * From Android 10 an app's capture is silenced while a VoIP app captures for a call, so VoIP
     * calls can be recorded only below that level, or when the user chose to ignore this check
     * (pref "ignoreVoipCheck") and honourIgnoreFlag is set.
     */
    public static boolean isVoipRecordingSupported(Context context, PrefStore prefs, boolean honourIgnoreFlag) {
        // With honourIgnoreFlag false the preference is not read at all; a missing preference
        // counts as false.
        if (honourIgnoreFlag && prefs.getBoolean("ignoreVoipCheck", false))
            return true;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
