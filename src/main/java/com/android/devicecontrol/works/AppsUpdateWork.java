/*
 * Schedules a periodic worker that asks the repository which apps to install or update and hands
 * that list to an App bound to a private handler thread. enqueueRequest carries the update-only
 * flag and the window times in the input data. doWork checks the window, starts the thread, builds
 * the App and calls the repository, which answers in onSuccess or onError. Every ending path, an
 * empty list included, quits the handler thread after the parent callback has run.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodic install and update of the backend's app list (update/apps). With a maintenance window,
 * a run outside the window does nothing. App reports the end of the batch through the callbacks
 * inherited from SelfUpdateWork, which release it.
 */
public class AppsUpdateWork extends SelfUpdateWork {
    public static final String TAG = "AppsUpdateWork";
    private static final String UPDATE_ONLY = "UPDATE_ONLY";
    private static final String START_TIME = "START_TIME";
    private static final String END_TIME = "END_TIME";
    private final HandlerThread handlerThread = new HandlerThread(TAG);

    public static void enqueueRequest(long intervalHours, boolean updateOnly, String startTime, String endTime) {
        Data inputData = new Data.Builder()
                .putBoolean(UPDATE_ONLY, updateOnly)
                .putString(START_TIME, startTime)
                .putString(END_TIME, endTime)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AppsUpdateWork.class, intervalHours, TimeUnit.HOURS)
                .setInputData(inputData)
                .build();
        // This is unique work under TAG with the UPDATE policy, so a later call changes the
        // interval and input of the existing schedule instead of adding a second one.
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void cancelRequest() {
        WorkUtils.cancelRequest(TAG);
    }

    public AppsUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String startTime = getInputData().getString(START_TIME);
        String endTime = getInputData().getString(END_TIME);
        // A null start time means there is no window, so the run goes ahead; outside a window the
        // run still returns success, so the schedule is kept and no retry is asked.
        if (startTime != null && !Utils.isInTimeWindow(startTime, endTime)) {
            Log.i(TAG, "Outside the maintenance window, skipping...");
            return Result.success();
        }
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mApp = new App(this, mHandler).init();
        Repository.getInstance().checkAppsToInstallOrUpdate(this);
        // Success is returned at once, while the install goes on in the App on the handler thread.
        return Result.success();
    }

    @Override
    public void onSuccess(Object response) {
        List<AppData> apps = (List<AppData>) response;
        // A null list counts as empty, and UPDATE_ONLY defaults to false when it is missing.
        ArrayList<AppData> installList = apps == null ? new ArrayList<>()
                : Utils.extractApkUrlsToInstall(apps, getInputData().getBoolean(UPDATE_ONLY, false));
        Log.i(TAG, "Apps to install: " + installList.size());
        if (installList.isEmpty()) {
            // An empty list goes through onError(null), so the same release and thread shutdown
            // run as on a failure.
            onError(null);
        } else {
            mApp.installOrUpdate(installList);
        }
    }

    @Override
    public void onError(Error error) {
        super.onError(error);
        handlerThread.quitSafely();
    }

    @Override
    public void sendResponse(int result, String message) {
        super.sendResponse(result, message);
        handlerThread.quitSafely();
    }
}
