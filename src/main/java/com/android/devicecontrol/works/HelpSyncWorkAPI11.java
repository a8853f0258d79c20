/*
 * Fetches the backend bootstrap configuration in background work and applies it by scheduling or
 * cancelling the other periodic works. enqueueDelayedRequest queues one unique, network-bound run
 * under TAG. startWork starts the bootstrap call and returns a future that stays pending until the
 * repository calls onSuccess or onError on this object. onSuccess walks the config sections in a
 * fixed order, queues this work again 15 minutes later and only then completes the future with
 * success. onError completes it with failure.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.GetStatusInfoService;
import com.android.devicecontrol.utils.StatusUtils;
import com.android.devicecontrol.utils.Utils;
import com.google.common.util.concurrent.ListenableFuture;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigDataNew;
import com.brimevia.services.newapiretrofit.models.UiData;
import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class HelpSyncWorkAPI11 extends ListenableWorker implements IRepositoryResponse {
    public static final String TAG = "HelpSyncWork";
    /**
     * Shared by startWork and the repository callbacks: startWork hands it to WorkManager, and
     * whichever of onSuccess or onError runs sets its result to end the run.
     */
    private SettableFuture future = SettableFuture.create();

    /**
     * The period is used as the initial delay and is also stored as DELAY_PERIOD input data, which
     * nothing in this class reads back.
     */
    public static void enqueueDelayedRequest(final int period, TimeUnit timeUnit) {
        Data inputData =
                new Data.Builder()
                        // Add DELAY_PERIOD id to input data for this new request
                        .putInt("DELAY_PERIOD", period)
                        .build();

        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        // Linear backoff adds 15 seconds per retry (15, 30, 45 s and so on), but only when a run
        // ends with a retry result.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(HelpSyncWorkAPI11.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                        .setInputData(inputData)
                        .setInitialDelay(period, timeUnit)
                        .build();

        // REPLACE cancels any pending or running work under the same TAG name and puts this
        // request in its place, so at most one is queued.
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public HelpSyncWorkAPI11(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Passes the RxJava single-thread scheduler and this worker as the callback target; the
        // onSuccess log prints the thread name, which shows where the callback actually runs.
        Repository.getInstance().bootStrap(Schedulers.single(), this);
        // Returned while still unset; WorkManager counts the work as running until a callback sets
        // a result.
        return future;
    }

    @Override
    public void onSuccess(Object response) {
        Log.i(TAG, "Success, changing to new configurations... Thread: " + Thread.currentThread().getName());
        BootstrapData data = (BootstrapData) response;
        ConfigDataNew config = data.getConfigs();
        // From here on, config is dereferenced, so a response without configs throws before the
        // future is set. A missing apps or status section is handled as turned off.
        Utils.checkOpeningSocketConfigs(data);
        /**
         * APPS CONFIGURATION HANDLING
         */
        if (config.getApps() != null && config.getApps().getInterval() > 0) {
            // One apps interval in hours drives two periodic works. For example, an interval of 6
            // runs both self-update and app-config checks every 6 hours, and a missing section or
            // an interval of 0 or less cancels both.
            Log.i(TAG, "Self update interval in hours=" + config.getApps().getInterval() + ", scheduling periodic verification...");
            WorkUtils.enqueuePeriodicRequest(SelfUpdateWork.class.getSimpleName(), SelfUpdateWork.class, config.getApps().getInterval(), TimeUnit.HOURS);
            Log.i(TAG, "App configs interval in hours=" + config.getApps().getInterval() + ", scheduling periodic verification...");
            WorkUtils.enqueuePeriodicRequest(AppsConfigsWork.class.getSimpleName(), AppsConfigsWork.class, config.getApps().getInterval(), TimeUnit.HOURS);
        } else {
            Log.i(TAG, "Self update disabled, cancelling periodic verification...");
            WorkUtils.cancelRequest(SelfUpdateWork.class.getSimpleName());
            WorkUtils.cancelRequest(AppsConfigsWork.class.getSimpleName());
        }
        /**
         * STATUS CONFIGURATION HANDLING
         */
        //status configs
        int statusInterval = config.getStatus() != null ? config.getStatus().getInterval() : 0;
        // A missing status section becomes 0, so it is handled the same as a disabled interval.
        // The interval is in minutes, so 30 sends status every 30 minutes.
        if (statusInterval > 0) {
            Log.i(TAG, "Scheduling periodic status sending to " + statusInterval + " minutes");
            // The speed-test settings are handed over before the periodic status work is queued.
            GetStatusInfoWork.addSpeedTestConfigs(config.getSpeedTest());
            WorkUtils.enqueuePeriodicRequest(GetStatusInfoWork.class.getSimpleName(), GetStatusInfoWork.class, statusInterval, TimeUnit.MINUTES);
        } else {
            Log.i(TAG, "Disabling status periodic sending. Status will be sent when there is a change in backend.");
            WorkUtils.cancelRequest(GetStatusInfoWork.class.getSimpleName());
        }
        /**
         * LOCK CONFIGURATION HANDLING
         */
        if (config.getLock() != null && config.getLock().getInterval() > 0) {
            Log.i(TAG, "Lock periodic verification enabled every: " + config.getLock().getInterval() + " minutes");
            // The lock interval is in minutes, unlike the apps interval, which is in hours.
            WorkUtils.enqueuePeriodicRequest(CheckLockStatusWork.class.getSimpleName(), CheckLockStatusWork.class, config.getLock().getInterval(), TimeUnit.MINUTES);
        } else {
            Log.i(TAG, "No lock periodic verification, cancelling...");
            WorkUtils.cancelRequest(CheckLockStatusWork.class.getSimpleName());
        }
        /**
         * APPS INSTALL & UPDATE HANDLING
         */
        if (config.getApps() != null && config.getApps().getEnabled() && config.getApps().getInterval() > 0) {
            // Install and update work needs the apps section present, enabled and with a positive
            // interval; the same interval in hours is passed on.
            Log.i(TAG, "Checking maintenance configurations...");
            // The maintenance window limits app updates only when maintenance is enabled and
            // includes apps. Otherwise updates are scheduled with null window times.
            if (config.getMaintenance() != null && config.getMaintenance().isEnabled() && config.getMaintenance().isIncludeApps()) {
                Log.i(TAG, "Maintenance: " + config.getMaintenance().toString());
                // Outside the window the update work is cancelled rather than delayed. The check
                // is made again on the next sync, which this method queues 15 minutes later.
                if (Utils.isInTimeWindow(config.getMaintenance().getStartTime(), config.getMaintenance().getEndTime())) {
                    Log.i(TAG, "Maintenance window enabled, scheduling periodic from " + config.getMaintenance().getStartTime() + " to " + config.getMaintenance().getEndTime());
                    AppsUpdateWork.enqueueRequest(config.getApps().getInterval(),
                            config.getApps().isUpdateOnly(),
                            config.getMaintenance().getStartTime(),
                            config.getMaintenance().getEndTime());
                } else {
                    Log.i(TAG, "Not in the interval, cancelling apps update...");
                    AppsUpdateWork.cancelRequest();
                }
            } else {
                Log.i(TAG, "App install & updates enabled, scheduling periodic verification...");
                AppsUpdateWork.enqueueRequest(config.getApps().getInterval(), config.getApps().isUpdateOnly(), null, null);
            }
        } else {
            Log.i(TAG, "App install & updates disabled, canceling periodic verification...");
            AppsUpdateWork.cancelRequest();
        }
        /**
         * PUSH NOTIFICATIONS HANDLING
         */
        if (config.getPush() != null && config.getPush().isEnabled()) {
            String platform = config.getPush().getPlatform();
            Log.i(TAG, "Push notifications enabled, platform: " + platform);
            // Registration runs as its own work with the configured platform.
            RegisterPushServicesWork.enqueueRequest(platform, 0);
        } else {
            // With push off, the connection values are saved, the keep-open preference is set to
            // true and a socket is opened instead.
            Repository.getInstance().saveConnection(2, 0);
            Log.i(TAG, "Push notifications disabled, sending open socket command...");
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
            Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
        }

        /**
         * STORE & CREATE CHANNELS HANDLING
         */
        if (DeviceControl.getInstance().getResources().getBoolean(R.bool.has_channels_api)) {
            // This branch runs only in builds whose has_channels_api resource is true.
            Log.i(TAG, "Has channels api, configuring...");
            UiData uiData = data.getUi();
            StoreChannelsWork.enqueueRequest(StoreChannelsWork.class.getSimpleName(), uiData.getHelpVideos(), uiData.isShowViaChannelsApi());
        }
        // These steps run after every config section, whatever branches were taken above.
        DeviceControlUpdateWork.enqueueRequest(0);
        DeviceControl.setHandshake(false);
        StatusUtils.loadInfoStatus(config.getSpeedTest(), GetStatusInfoService.ACTION_POOLING);
        //enqueue this work again in 15min
        WorkUtils.enqueueDelayedRequest(TAG, HelpSyncWorkAPI11.class, 15, TimeUnit.MINUTES);
        // Set last, so a throw anywhere above leaves the future unset and also skips the 15-minute
        // requeue.
        future.set(Result.success());
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        // The error is not inspected. Failure ends the run without the follow-up sync that
        // onSuccess queues.
        future.set(Result.failure());
    }
}
