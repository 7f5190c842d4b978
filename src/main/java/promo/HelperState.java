/*
 * Builds the helper app's PromoItem once PromoConfig is ready and hands it to callbacks only by
 * posting to the main thread. The item is kept in a static field shared by all instances. observe
 * can answer from that field, while load always rebuilds it.
 */
package promo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import app.devices.PromoConfig;
import callbacks.ResultCallback;

/**
 * Loads the helper-app promo from the config and hands it to the caller on the main thread.
 */
public class HelperState {
    private static PromoItem cached;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HelperState(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Reads the promo again once the config is ready. */
    public void load(final ResultCallback<PromoItem> callback) {
        PromoConfig.runWhenReady(context, new Runnable() {
            @Override
            public void run() {
                // The configured URL format is filled with the device's current language code, so
                // the link follows the locale at load time.
                String url = String.format(PromoConfig.getHelperInstallUrlFormat(context),
                        Locale.getDefault().getLanguage());
                cached = new PromoItem("com.evrevia.acr.helper", url);
                deliver(cached, callback);
            }
        });
    }

    /** Hands over the promo already loaded, loading it first when there is none. */
    public void observe(ResultCallback<PromoItem> callback) {
        if (cached == null)
            load(callback);
        else
            deliver(cached, callback);
    }

    private void deliver(final PromoItem item, final ResultCallback<PromoItem> callback) {
        // Because even a cached item is posted, the callback never runs inside observe itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.accept(item);
            }
        });
    }
}
