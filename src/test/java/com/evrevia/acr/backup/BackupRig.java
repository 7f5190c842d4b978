/*
 * Prepares each backup test and drives the app as both the user and the system would. startApp
 * clears singleton state, sets up a test WorkManager, the recordings folder and Wi-Fi, then
 * creates a real BackupService and registers its binder, so the main activity created afterwards
 * binds to that same instance. Tests then connect a system through signIn or connectFtp, call
 * listen to collect states, errors and progress into state and events, and poll with await.
 * Robolectric runs neither start requests nor delayed main-thread work on its own, so await hands
 * queued start requests to the service and advances the main looper.
 */
package com.evrevia.acr.backup;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import ads.interstitial.BillingManager;
import app.devices.IdIds;
import app.devices.StringIds;
import com.evrevia.acr.backup.systems.BackupSystem;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.database.RewardedVideoCounter;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.components.SideBarView;
import com.evrevia.acr.ui.preferences.BackupSystemCell;
import com.google.android.gms.ads.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the backup tests: the main activity, a real BackupService that the backup
 * settings screen binds to, the recordings folder, the network, and the user's steps in the dialogs.
 */
public abstract class BackupRig {
    protected final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected BackupService service;
    protected MainActivity main;
    protected File all;
    /**
     * Result of the last authenticateSystem callback started by signIn; null until the service
     * reports one.
     */
    protected Boolean signedIn;
    /**
     * Last state reported to the listener registered by listen; volatile so the polls in await see
     * a write made on any thread.
     */
    protected volatile BackupSystem.BackupState state;
    /**
     * Entries in arrival order, shaped as "state X", "error message" or "progress percent text";
     * tests clear it before the steps they check.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // The billing, reward and video-count singletons outlive a Robolectric test (a fresh
        // install each): every test starts unpaid, with no video watched.
        for (Class<?> c : new Class<?>[]{BillingManager.class, PremiumRewardState.class, RewardedVideoCounter.class}) {
            // Each class must hold its singleton in a static field named instance, or
            // getDeclaredField throws; setting it to null drops the object left by an earlier
            // test.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        RecordPropertiesStore.resetDao(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        // rootPath is not public, so it is called by reflection; passing true picks the root whose
        // All folder record() writes into.
        Method root = Class.forName("com.evrevia.acr.uafs.FileStorage").getDeclaredMethod("rootPath", boolean.class);
        root.setAccessible(true);
        all = new File((String) root.invoke(null, true), "All");
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps the
        // assertion from failing when the folder is already there.
        assertTrue(all.mkdirs() || all.isDirectory());
        // Wi-Fi is set before the service exists, so any early network check made while the
        // service is created sees Wi-Fi.
        setWifi(true);
        service = Robolectric.buildService(BackupService.class).create().get();
        // Makes bindService for BackupService hand over this service's binder; it is registered
        // before the activity below is built, so the binding made by the settings screen reaches
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    /** The entitlement, earned the app's own way: a rewarded video watched on the offer screen. */
    protected void watchRewardVideo() {
        // The flag is turned on before the offer screen is built; the assertion afterwards checks
        // that pressing its button granted an entitlement.
        StubAdServer.fill = true;
        PremiumForVideoPre offer = Robolectric.buildActivity(PremiumForVideoPre.class).setup().get();
        offer.findViewById(IdIds.action_button).performClick();
        idle();
        assertTrue(BillingManager.getInstance(app).hasAnyEntitlement());
    }

    protected void setWifi(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Replaces the capabilities of the active network with a single transport, so the app sees
        // either Wi-Fi or cellular and never both.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected static void idle() {
        // Runs only what is already due on the main looper; delayed tasks stay queued, unlike in
        // await, which moves the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: start requests reach the service, posted work and time go on. */
    protected void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each advancing the looper clock by 100 ms and sleeping 50 ms of real
        // time for background threads: at least 20 s of real time and 40 s of looper time pass
        // before it fails.
        for (int i = 0; i < 400; i++) {
            // Start requests are delivered at the top of each round, so a request posted during
            // the previous idle is handled before the check runs.
            deliverStartRequests();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Hands the service the start requests made to it. */
    protected void deliverStartRequests() {
        Intent intent;
        // Robolectric only records startService calls; this drains that queue, passing
        // BackupService intents to onStartCommand with flags 0 and start id 1 and dropping intents
        // for other components.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(BackupService.class.getName()))
                service.onStartCommand(intent, 0, 1);
    }

    /** Lets queued work and running tasks settle for a while (for things that must not happen). */
    protected void settle() throws InterruptedException {
        // Waits on the real clock for about 1.5 s, at most roughly 30 rounds of await, so a backup
        // that wrongly starts has time to show up before the test checks that it did not.
        long end = System.currentTimeMillis() + 1500;
        await("nothing", () -> System.currentTimeMillis() > end);
    }

    /** The row of one backup system on the backup settings screen, opened from the side bar. */
    protected BackupSystemCell cell(int titleRes) {
        SideBarView sideBar = main.findViewById(IdIds.side_bar);
        // Opens the settings screen through the side bar menu as a tap would; false means that no
        // item with that id handled the action.
        assertTrue(sideBar.getMenu().performIdentifierAction(IdIds.nav_settings, 0));
        idle();
        View decor = main.getWindow().getDecorView();
        // The decor view is measured and laid out at 720 by 8000 so the rows have a size before
        // the search; the tall height leaves room for all of them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 8000);
        // Matches the row whose subtree shows the title exactly.
        BackupSystemCell cell = find(decor, BackupSystemCell.class, main.getString(titleRes));
        assertTrue(cell != null);
        return cell;
    }

    /** The first view of the type whose subtree shows the text. */
    protected static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth first, parent before children: a matching view is returned before its descendants
        // are searched, and a null text matches the first view of the type.
        if (type.isInstance(v) && (text == null || hasText(v, text))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // A TextView matches on its exact text; any ViewGroup matches when some TextView below it
        // shows the text, found by calling find, so a row container can be located by its title.
        return (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                || (v instanceof ViewGroup && find(v, TextView.class, text) != null);
    }

    /**
     * Starts a system's sign-in as its settings row does (the row itself is only enabled for
     * subscribers, which no test can be); the result lands in signedIn.
     */
    protected void signIn(int type) {
        // idle runs what the call posted, such as the first dialog that connectFtp reads straight
        // after.
        service.authenticateSystem(type, main, ok -> signedIn = ok);
        idle();
    }

    protected static AlertDialog dialog() {
        // The most recently shown dialog, cast without a check; a dialog that is not an
        // AlertDialog throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog d, int button) {
        // getButton returns the button only once the dialog has been shown; idle then runs what
        // the click posted.
        d.getButton(button).performClick();
        idle();
    }

    protected static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Connects FTP as its row does: the app's two dialogs, then the backup options; waits for the first scan. */
    protected void connectFtp(int port, String folder, String user, String password) throws InterruptedException {
        // Type 3 is the system whose dialogs ask for host, port and path, then login and password,
        // as the steps below fill them in.
        signIn(3);
        AlertDialog server = dialog();
        type(server, IdIds.host_edit, "127.0.0.1");
        type(server, IdIds.port_edit, String.valueOf(port));
        type(server, IdIds.path_edit, folder);
        press(server, DialogInterface.BUTTON_POSITIVE);
        AlertDialog login = dialog();
        type(login, IdIds.login_edit, user);
        type(login, IdIds.password_edit, password);
        press(login, DialogInterface.BUTTON_POSITIVE);
        // Waits until the login dialog closes or its progress bar is hidden again; either one
        // means the login check has ended.
        await("the FTP login check", () -> !login.isShowing()
                || login.findViewById(IdIds.progress_bar).getVisibility() == View.GONE);
        // A login dialog that is still showing means the check failed: the method returns with the
        // dialog open and no listener added, so the test can inspect it.
        if (login.isShowing()) return;
        // On success the newest dialog is the backup options dialog, which is accepted with its
        // defaults.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The listener is added only now, so state and events start from the states that follow
        // accepting the options.
        listen(3);
        await("the first scan", () -> state == BackupSystem.BackupState.Connected);
    }

    /** Follows one system as its settings row does: states, errors and progress (with the notification text). */
    protected void listen(int type) {
        service.addSystemListener(type, new BackupSystem.BackupStateListener() {
            public void onStateChanged(BackupSystem.BackupState s) {
                state = s;
                events.add("state " + s);
            }

            public void onError(BackupSystem.BackupState s, String message) {
                events.add("error " + message);
            }

            public void onProgress(BackupSystem.BackupState s, int percent) {
                // The foreground notification is read at each progress call, so every progress
                // entry also records the text the user sees at that moment, or null when none has
                // been posted.
                Notification n = shadowOf(service).getLastForegroundNotification();
                events.add("progress " + percent + " " + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }

            public void onOptionChanged(int option, boolean value) {
            }
        });
    }

    /** The text of a file, or null when there is none. */
    protected static String read(File f) {
        try {
            // Returns null for a missing path or for a folder; bytes are decoded with the platform
            // default charset.
            return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A finished recording in the recordings folder with its properties, as the recorder leaves it. */
    protected String record(String name, String callee, String audio) throws Exception {
        // Writes the audio straight into all, then stores the callee on the properties keyed by
        // the path without its extension: "a.m4a" gives the key "All/a" and the return value
        // "All/a.m4a".
        Files.write(new File(all, name).toPath(), audio.getBytes());
        String key = "All/" + name.substring(0, name.lastIndexOf('.'));
        CallRecord props = RecordPropertiesStore.findByPath(app, key);
        props.setCallee(callee);
        RecordPropertiesStore.save(app, key, props);
        return "All/" + name;
    }

    /** The pending list of one account: path -> flags. */
    protected Map<String, String> pending(String store, String account) {
        // The map starts empty and loadMap fills it with the entries saved under the account key
        // in the named store.
        Map<String, String> map = new HashMap<>();
        new PrefStore(app, store).loadMap(account, map);
        return map;
    }
}
