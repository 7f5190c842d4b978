/*
 * Creates a new default PlaybackParams object for applySpeed to configure.
 */
package playback;

import android.media.PlaybackParams;

public abstract class PlaybackParamsHelper {
    public static PlaybackParams create() {
        return new PlaybackParams();
    }
}
