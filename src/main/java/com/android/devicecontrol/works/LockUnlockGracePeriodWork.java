package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.DeviceControlService;
import com.android.devicecontrol.utils.Utils;

/**
 * One-shot worker that asks DeviceControlService to lock once a grace period has passed.
 */
public class LockUnlockGracePeriodWork extends Worker {
    public static final String TAG = "LUGracePeriodWork";
    private static final String DELAY_PERIOD = "DELAY_PERIOD";

    public LockUnlockGracePeriodWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Locking after grace period...");
        Intent intent = new Intent(DeviceControl.getInstance(), DeviceControlService.class);
        intent.setAction("LOCK_UNLOCK_GRACE_PERIOD");
        intent.putExtra("EXTRA_LOCK_UNLOCK", true);
        // If the service is not running, the intent starts it. If it is running, the same intent
        // is delivered to it by startService (a broadcast cannot reach a Service component).
        if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), DeviceControlService.class)) {
            DeviceControl.getInstance().startService(intent);
        } else {
            DeviceControl.getInstance().startService(intent);
        }
        return Result.success();
    }
}
