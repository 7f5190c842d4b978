/*
 * A request first checks the cache. On a miss, the listener is entered in pending with its uri and
 * the decode runs on AppExecutors.background. The result is posted to the main looper, where it is
 * cached and then delivered only if the listener still waits for that same uri. cancelLoad and a
 * newer request from the same listener clear or replace the pending entry, and this is how stale
 * results are dropped.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads contact photos on the background executor and hands them to list cells on the main
 * thread. Loaded photos are kept in a small cache, so scrolling back shows them at once.
 */
public class AvatarLoader {
    public interface AvatarLoadListener {
        /**
         * Returns true when the bitmap was applied.
         */
        boolean onAvatarLoaded(Bitmap bitmap);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 64 bitmaps, because LruCache counts each entry as size 1 unless sizeOf is
     * overridden.
     */
    private final LruCache<Uri, Bitmap> cache = new LruCache<Uri, Bitmap>(64);
    /** The uri each listener waits for; a listener removed here gets no late delivery. */
    private final Map<AvatarLoadListener, Uri> pending = new HashMap<AvatarLoadListener, Uri>();

    public AvatarLoader(Context context) {
        // The application context is kept so the background task holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A cached photo is delivered at once and the listener's answer returned. Otherwise the photo
     * is loaded in the background, delivered later, and false is returned.
     */
    public boolean requestLoad(final AvatarLoadListener listener, final Uri uri) {
        Bitmap cached = cache.get(uri);
        if (cached != null) {
            // Clearing pending here drops any earlier load still running for this listener, so
            // that load cannot later deliver over the cached photo.
            pending.remove(listener);
            return listener.onAvatarLoaded(cached);
        }

        // A later request from the same listener replaces this uri, and the result of this load is
        // then discarded.
        pending.put(listener, uri);
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(context, uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load is not cached, so the next request for the uri decodes
                        // again; a waiting listener still receives null.
                        if (bitmap != null)
                            cache.put(uri, bitmap);
                        // The uri is compared, not just presence, so a listener that has since
                        // asked for another uri ignores this photo.
                        if (uri.equals(pending.get(listener))) {
                            pending.remove(listener);
                            listener.onAvatarLoaded(bitmap);
                        }
                    }
                });
            }
        });
        return false;
    }

    public void cancelLoad(AvatarLoadListener listener) {
        pending.remove(listener);
    }

    /**
     * Decodes the image at uri; null if it cannot be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the stream even when decoding throws; the outer
                // catch then turns that into null.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
