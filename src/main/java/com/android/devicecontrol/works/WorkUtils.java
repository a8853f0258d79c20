/*
 * Wraps WorkManager so callers schedule and cancel background workers by a unique name instead of
 * by request id. Every method goes through getWorkManager, which asks WorkManager for the instance
 * tied to the context that DeviceControl.getInstance() returns.
 */
package com.android.devicecontrol.works;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.devicecontrol.DeviceControl;

import java.util.concurrent.TimeUnit;

/**
 * Schedules and cancels work by unique name. A one-time request replaces a pending one of the
 * same name; a periodic request updates the existing one and keeps its schedule.
 */
public class WorkUtils {

    public static void enqueueRequest(String uniqueName, Class<? extends ListenableWorker> workerClass) {
        // A zero delay makes this an immediate one-time request, and it still replaces pending
        // work of the same name.
        enqueueDelayedRequest(uniqueName, workerClass, 0, TimeUnit.SECONDS);
    }

    public static void enqueueDelayedRequest(String uniqueName, Class<? extends ListenableWorker> workerClass, long delay, TimeUnit timeUnit) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setInitialDelay(delay, timeUnit)
                .build();
        // REPLACE cancels unfinished work under this name and enqueues the new request. Enqueuing
        // the same name twice with a 10-second delay therefore restarts the countdown instead of
        // running twice.
        getWorkManager().enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request);
    }

    public static void enqueuePeriodicRequest(String uniqueName, Class<? extends ListenableWorker> workerClass, long interval, TimeUnit timeUnit) {
        // WorkManager holds periodic intervals to at least 15 minutes, so a shorter interval still
        // runs no more than every 15 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(workerClass, interval, timeUnit).build();
        getWorkManager().enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void cancelRequest(String uniqueName) {
        // Cancels both one-time and periodic work enqueued under this name.
        getWorkManager().cancelUniqueWork(uniqueName);
    }

    public static void cancelAll() {
        // Cancels all work of this app's WorkManager, including work not enqueued through this
        // class.
        getWorkManager().cancelAllWork();
    }

    private static WorkManager getWorkManager() {
        return WorkManager.getInstance(DeviceControl.getInstance());
    }
}
