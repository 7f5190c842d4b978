/*
 * Callback for activity results; the boolean tells whether it was handled.
 */
package app.misc;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
