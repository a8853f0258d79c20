package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic lock check: asks the running DeviceControlService (its SendStatusReceiver) to check
 * whether the device is locked.
 */
public class CheckLockStatusWork extends Worker {

    public CheckLockStatusWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // setPackage keeps the broadcast inside this app. Nothing happens unless the running
        // service has its receiver registered.
        getApplicationContext().sendBroadcast(new Intent("CHANGE_LOCK_STATUS").setPackage(getApplicationContext().getPackageName()));
        return Result.success();
    }
}
