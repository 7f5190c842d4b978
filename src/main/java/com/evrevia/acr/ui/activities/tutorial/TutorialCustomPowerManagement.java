/*
 * Tutorial step for devices whose maker ships its own power or autostart manager. It looks up a
 * manufacturer-specific entry that holds the screen's texts and icon plus the settings activity to
 * open, and it skips itself when there is no usable entry. getCurrentPowerManager builds a static
 * table once per process, keyed by the upper-case manufacturer, and returns an entry only if its
 * settings component exists on the device. The main button marks the step done before opening the
 * settings, so when the user comes back onStart sees needsCustomPowerTutorial return false and
 * moves to the next step.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;

import navigation.TutorialNavigator;

import base.BaseActivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.components.TutorialButton;

import app.helpers.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TutorialCustomPowerManagement extends BaseActivity {

    /**
     * Filled lazily on the first getCurrentPowerManager call and kept for the life of the process.
     * The SDK version checks inside the build therefore run only once, and every instance and
     * static check shares the result.
     */
    private static HashMap<String, PowerManagerEntry> powerManagers;
    private PrefStore settings;

    /**
     * Upper-cased so the match against the upper-case table keys does not depend on letter case or
     * on the device language. A null manufacturer becomes "", which getCurrentPowerManager never
     * matches.
     */
    protected static String getManufacturerKey() {
        String name = Build.MANUFACTURER;
        if (name == null)
            name = "";
        return name.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns null both when the manufacturer has no entry and when the entry's settings component
     * is not available, so callers treat the two cases alike as nothing to show.
     */
    public static PowerManagerEntry getCurrentPowerManager(Context context) {
        if (powerManagers == null) {
            powerManagers = new HashMap<String, PowerManagerEntry>();

            powerManagers.put(
                    "XIAOMI",
                    new PowerManagerEntry(
                            StringIds.xiaomiPowerTitle,
                            StringIds.xiaomiPowerSummary,
                            StringIds.xiaomiPowerButton,
                            DrawableIds.xiaomiPowerIcon) {
                        @Override
                        public ComponentName getSettingsComponent() {
                            return new ComponentName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
                        }

                        @Override
                        public boolean openSettings(Context context) {
                            // Launches the component with an explicit intent. Any exception from
                            // startActivity is printed and reported as false, so the caller
                            // advances the tutorial instead.
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(getSettingsComponent());
                                context.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
            );

            powerManagers.put(
                    "MEIZU",
                    new PowerManagerEntry(
                            StringIds.meizuPowerTitle,
                            StringIds.meizuPowerSummary,
                            StringIds.meizuPowerButton,
                            DrawableIds.meizuPowerIcon) {
                        @Override
                        public ComponentName getSettingsComponent() {
                            return new ComponentName(
                                    "com.meizu.safe",
                                    "com.meizu.safe.powerui.PowerAppPermissionActivity");
                        }
                    }
            );

            // Huawei gets an entry only below N, which uses the shell-launched protect screen, or
            // from O up. On N and N_MR1 no Huawei key is added, so those devices get no entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                powerManagers.put(
                        "HUAWEI",
                        new PowerManagerEntry(
                                StringIds.huaweiOldPowerTitle,
                                StringIds.huaweiOldPowerSummary,
                                StringIds.huaweiOldPowerButton,
                                DrawableIds.huaweiOldPowerIcon) {
                            @Override
                            public ComponentName getSettingsComponent() {
                                return new ComponentName("com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.process.ProtectActivity");
                            }

                            @Override
                            public boolean openSettings(Context context) {
                                try {
                                    // The serial selects the user profile for the am command. If
                                    // it cannot be read it is empty and the command ends in
                                    // "--user ".
                                    String userSerial = getUserSerial(context);
                                    String cmd =
                                            "am start -n com.huawei.systemmanager/"
                                                    + ".optimize.process.ProtectActivity --user " + userSerial;
                                    // Started as a separate process through the am shell tool
                                    // rather than by an intent. A true result only means exec did
                                    // not throw, not that the screen opened.
                                    Runtime.getRuntime().exec(cmd);
                                    return true;
                                } catch (Exception e) {
                                    return false;
                                }
                            }
                        });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                powerManagers.put(
                        "HUAWEI",
                        new PowerManagerEntry(
                                StringIds.huaweiPowerTitle,
                                StringIds.huaweiPowerSummary,
                                StringIds.huaweiPowerButton,
                                DrawableIds.huaweiPowerIcon) {
                            @Override
                            public ComponentName getSettingsComponent() {
                                // P and later use the startup manager list; O and O_MR1 use the
                                // app control screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                    return new ComponentName("com.huawei.systemmanager",
                                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                                else
                                    return new ComponentName("com.huawei.systemmanager",
                                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                            }

                            @Override
                            public boolean openSettings(Context context) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(getSettingsComponent());
                                    context.startActivity(intent);
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        });
            }
        }

        // Linear scan with an exact key match. An empty key skips the scan and falls through to
        // null. For example, MANUFACTURER "Xiaomi" becomes "XIAOMI" and matches the first entry.
        String key = getManufacturerKey();
        if (!key.isEmpty()) {
            for (Map.Entry<String, PowerManagerEntry> entry : powerManagers.entrySet()) {
                if (entry.getKey().equals(key)) {
                    PowerManagerEntry manager = entry.getValue();
                    // An entry whose activity is missing on this device is treated as no entry, so
                    // the tutorial is skipped rather than showing a button that has nothing to
                    // open.
                    if (!AppUtils.isComponentAvailable(context, manager.getSettingsComponent()))
                        return null;
                    return manager;
                }
            }
        }

        return null;

    }

    /**
     * Reads the current user's serial number by reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser, and returns it as decimal text. A missing user service,
     * a null serial or any caught reflection failure gives the empty string.
     */
    private static String getUserSerial(Context context) {
        //noinspection ResourceType
        Object userManager = context.getSystemService("user");
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class
                    .getMethod("myUserHandle", new Class[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class,
                    new Object[0]);
            Method getSerialNumberForUser = userManager.getClass().getMethod(
                    "getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException
                | InvocationTargetException | IllegalAccessException e) {
        }
        return "";
    }

    /**
     * True only while the step is not yet marked done and a usable entry exists for this device.
     */
    public static boolean needsCustomPowerTutorial(Context context, PrefStore settings) {
        if (settings.getBoolean("tutorialCustomPMDone", false))
            return false;

        PowerManagerEntry powerManager = getCurrentPowerManager(context);

        return powerManager != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MipmapIds.tutorialCustomPowerManagement);

        settings = new PrefStore(this);

        // Null when no entry applies; the layout then keeps its default texts and the button just
        // advances.
        final PowerManagerEntry entry = getCurrentPowerManager(this);
        final Activity activity = this;

        TutorialButton button = findViewById(IdIds.mainButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the settings are opened so that, on return, onStart finds the step
                // done and navigates on.
                settings.putBoolean("tutorialCustomPMDone", true);

                boolean actionSuccess = false;
                if (entry != null) {
                    actionSuccess = entry.openSettings(activity);
                }

                // On success the activity stays, and onStart moves on when the user comes back
                // from the settings screen.
                if (!actionSuccess)
                    TutorialNavigator.navigateNext(activity);
            }
        });

        if (entry != null) {
            ((TextView) findViewById(IdIds.tutorialTitle)).setText(entry.titleRes);
            ((TextView) findViewById(IdIds.tutorialSummary)).setText(entry.summaryRes);
            ((ImageView) findViewById(IdIds.tutorialIcon)).setImageResource(entry.iconRes);
            button.setText(entry.buttonRes);
            button.setContentDescription(getString(entry.buttonRes));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also runs on return from the opened settings screen, where the stored flag makes this
        // navigate on.
        if (!needsCustomPowerTutorial(this, settings)) {
            TutorialNavigator.navigateNext(this);
        }
    }

    /**
     * One manufacturer's screen, made of string and drawable resource ids plus the settings
     * activity to launch. Subclasses supply the component and may override how it is opened.
     */
    public static abstract class PowerManagerEntry {

        final int titleRes;
        final int summaryRes;
        final int buttonRes;
        final int iconRes;

        PowerManagerEntry(int titleRes, int summaryRes, int buttonRes, int iconRes) {
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.buttonRes = buttonRes;
            this.iconRes = iconRes;
        }

        /**
         * Default launch by an explicit component intent. It returns false when startActivity
         * throws, for example when no activity matches the component.
         */
        public boolean openSettings(Context context) {
            try {
                Intent intent = new Intent();
                intent.setComponent(getSettingsComponent());
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public abstract ComponentName getSettingsComponent();

    }
}
