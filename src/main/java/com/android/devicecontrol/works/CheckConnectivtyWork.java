/*
 * Worker that runs Utils.checkSocketConnection on WorkManager's background thread.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.utils.Utils;

/**
 * Reopens the remote-assistance socket when the saved bootstrap asks for it.
 */
public class CheckConnectivtyWork extends Worker {

    public CheckConnectivtyWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Utils.checkSocketConnection();
        // Success is returned whatever the check did, so WorkManager never retries this run.
        return Result.success();
    }
}
