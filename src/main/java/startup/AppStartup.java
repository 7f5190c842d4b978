/*
 * Runs the app's one-time start-up for an application context. It makes sure the notification
 * channel exists, then reads the installed version code and compares it with the stored one to
 * tell a fresh install from an upgrade. A fresh install also gets the device audio preset.
 * Preferences are then migrated, the new version is recorded and the app state is marked ready.
 * Last, the promo push and the documents-storage migration go to a background executor, which
 * shares the same PrefStore.
 */
package startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.devices.InstallReferrerManager;
import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.PremiumPromo;
import com.evrevia.acr.service.InternalRecordingWork;
import com.evrevia.acr.uafs.MigrationToDocumentsWork;
import config.ConfigLoader;
import lifecycle.AppState;

/**
 * One-time start of the app's parts that nothing else starts: notification channel, preference
 * upgrades, device audio preset, install referrer, promo push and storage migration works.
 */
public final class AppStartup {
    /**
     * Application context of the last init call, set before the steps run; comparing by identity
     * makes any later call from the same application return at once.
     */
    private static Context initializedApp;

    private AppStartup() {
    }

    /**
     * Runs once per application; later calls return at once. schedulePromo false leaves the premium
     * promo push alone (the premium screens pass false: they show the offer themselves).
     */
    public static synchronized void init(Context context, final boolean schedulePromo) {
        // Falls back to the given context itself when getApplicationContext returns null.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initializedApp == app)
            return;
        initializedApp = app;
        final PrefStore prefs = new PrefStore(app);

        // Creates the notification channel when it is not there yet.
        AppUtils.getNotificationChannelId(app);

        long version;
        try {
            // versionCode is an int widened to long; not finding the app's own package is treated
            // as impossible and becomes an unchecked error.
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The key is tested on its own because the read below defaults to the current version and
        // so cannot tell a fresh install apart.
        boolean newInstall = !prefs.hasKey("lastVersionCode");
        // A fresh install is no upgrade: the steps for older versions do not apply to it.
        long prevVersion = prefs.getLong("lastVersionCode", version);
        if (newInstall) {
            // Preset of this device ("model|product|release"); only a fresh install takes it, so the
            // user's own choice is never overwritten.
            ConfigLoader.getConfig(app, Build.MODEL + "|" + Build.PRODUCT + "|" + Build.VERSION.RELEASE)
                    .writeFlags(prefs, "callsAudioSource", "callsEnhanceAudioLevel");
        }
        // Example: stored 120 and installed 130 give newInstall false and prevVersion 120, while a
        // fresh install of 130 gives true and 130.
        InternalRecordingWork.migratePreferences(app, prefs, newInstall, prevVersion);
        // Written only after migration, so the next start compares against this version and the
        // upgrade steps run once per version change.
        prefs.putLong("lastVersionCode", version);
        InstallReferrerManager.getInstance(app);
        AppState.setReady();

        // These wait for WorkManager's answers, so they stay off the main thread.
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                if (schedulePromo)
                    PremiumPromo.schedule(app, prefs);
                if (MigrationToDocumentsWork.shouldMigrate(app, prefs))
                    MigrationToDocumentsWork.schedule(app);
            }
        });
    }
}
