/*
 * Collects this package's version name and code and the ROM's Build.DISPLAY into a
 * DeviceControlData. It sends that through the repository and keeps the work running until the
 * repository answers. enqueueRequest schedules it under TAG after the given delay through
 * WorkUtils.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.Log;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

/**
 * Reports this app's version and the ROM's to the backend (devicecontrol/set and devicerom/set).
 */
public class DeviceControlUpdateWork extends ListenableWorker implements IRepositoryResponse {
    public static final String TAG = "DeviceControlUpdateWork";
    private final SettableFuture<Result> future = SettableFuture.create();

    public static void enqueueRequest(int delaySeconds) {
        WorkUtils.enqueueDelayedRequest(TAG, DeviceControlUpdateWork.class, delaySeconds, TimeUnit.SECONDS);
    }

    public DeviceControlUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        DeviceControlData deviceControlData = new DeviceControlData();
        try {
            // Flags 0 asks for the basic package info, which is enough for the two version fields.
            PackageInfo packageInfo = DeviceControl.getInstance().getPackageManager()
                    .getPackageInfo(DeviceControl.getInstance().getPackageName(), 0);
            deviceControlData.setVersionName(packageInfo.versionName);
            deviceControlData.setVersionCode(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info nothing is sent; the future is settled here, so the
            // callbacks are never reached.
            future.set(Result.failure());
            return future;
        }
        // Build.DISPLAY is the build's display ID string, used here as the ROM version.
        deviceControlData.setRomVersion(Build.DISPLAY);
        Log.i(TAG, "Sending versions: " + deviceControlData);
        Repository.getInstance().deviceControlUpdate(deviceControlData, this);
        // The future is returned unset, and onSuccess or onError settles it when the repository
        // answers.
        return future;
    }

    @Override
    public void onSuccess(Object result) {
        future.set(Result.success());
    }

    @Override
    public void onError(Error error) {
        Log.i(TAG, "Version report failed: " + error);
        // A failed report is not retried in this run.
        future.set(Result.failure());
    }
}
