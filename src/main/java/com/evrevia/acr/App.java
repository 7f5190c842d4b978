/*
 * Process entry point: startup runs after the framework's own onCreate work, once per process.
 */
package com.evrevia.acr;

import android.app.Application;

import androidx.work.Configuration;

import startup.AppStartup;

/**
 * The application: starts the app's parts once per process. It also hands WorkManager its
 * configuration, so WorkManager starts on first use.
 */
public class App extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        AppStartup.init(this, true);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings only, with no custom worker factory, executor or logging level.
        return new Configuration.Builder().build();
    }
}
