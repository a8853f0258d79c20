package com.android.devicecontrol;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.android.devicecontrol.services.DeviceControlService;

/**
 * The application: a process-wide Context for the rest of the app, and the flag that marks a
 * handshake in progress (set at boot, cleared once the sync has applied the bootstrap). It starts
 * DeviceControlService.
 */
public class DeviceControl extends Application implements Configuration.Provider {

    private static DeviceControl instance;
    /**
     * Volatile so that a value set on one thread is seen by reads on any other. It orders nothing
     * else around it.
     */
    private static volatile boolean isHandshake;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service starts, because the service and its addons reach the Context
        // through getInstance(), some of them in field initializers.
        instance = this;
        // The service owns the receivers of the periodic status, the lock check and the installs.
        startService(DeviceControlService.newIntent(this));
    }

    /**
     * Null until onCreate() has run.
     */
    public static DeviceControl getInstance() {
        return instance;
    }

    public static boolean isIsHandshake() {
        return isHandshake;
    }

    public static void setHandshake(boolean handshake) {
        isHandshake = handshake;
    }

    /**
     * WorkManager starts on demand from this configuration, as no initialization provider is
     * declared in the manifest.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
