/*
 * Runs a status collection in polling mode, using speed test settings held in a static field that
 * addSpeedTestConfigs replaces.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.services.GetStatusInfoService;
import com.android.devicecontrol.utils.StatusUtils;
import com.brimevia.services.newapiretrofit.models.SpeedTest;

/**
 * Periodically starts the status collection with the speed test settings of the last sync.
 */
public class GetStatusInfoWork extends Worker {
    /**
     * The field is shared by every run in the process; it is null until addSpeedTestConfigs is
     * called and is lost when the process ends.
     */
    private static SpeedTest speedTest;

    public static void addSpeedTestConfigs(SpeedTest speedTestConfigs) {
        speedTest = speedTestConfigs;
    }

    public GetStatusInfoWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        StatusUtils.loadInfoStatus(speedTest, GetStatusInfoService.ACTION_POOLING);
        return Result.success();
    }
}
