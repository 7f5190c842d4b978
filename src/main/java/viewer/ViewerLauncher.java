/*
 * Builds a view intent for a promoted app, starts it and tells an optional callback whether any
 * activity took it. The link is the store's details page when the last prepare call found a store
 * package, and the item's web URL otherwise. That check is cached in a static flag, so calling
 * open without a prior prepare uses the web URL.
 */
package viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.helpers.AppUtils;
import callbacks.ResultCallback;
import promo.PromoItem;

/**
 * Opens a promoted app's page: in the store app when it is installed, otherwise on the web.
 */
public final class ViewerLauncher {
    private static boolean storeInstalled;

    private ViewerLauncher() {
    }

    /** Looks up the store app once before opening. */
    public static void prepare(Context context) {
        storeInstalled = AppUtils.findPackage(context, "com.android.vending") != null;
    }

    /** The callback, when given, hears whether a viewer was started. */
    public static void open(Context context, PromoItem item, ResultCallback<Boolean> callback) {
        Uri uri = Uri.parse(storeInstalled ? "market://details?id=" + item.packageName : item.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A context that is not an activity has no task to start into, so the new-task flag is
        // required there.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean started = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            started = false;
        }
        if (callback != null)
            callback.accept(started);
    }

    public static void launch(Activity activity, PromoItem item, ResultCallback<Boolean> callback) {
        prepare(activity);
        open(activity, item, callback);
    }
}
