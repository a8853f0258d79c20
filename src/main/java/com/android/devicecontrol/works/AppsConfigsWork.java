/*
 * Asks the repository for the app configurations and keeps the work running until the repository
 * answers through this object.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.Log;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Fetches the app configurations, so that the repository keeps the offline copy that
 * AppsUpdateConfigsService answers with.
 */
public class AppsConfigsWork extends ListenableWorker implements IRepositoryResponse {
    public static final String TAG = "AppsConfigsWork";
    /**
     * There is one future per worker instance, settled by whichever callback the repository calls.
     */
    private final SettableFuture<Result> future = SettableFuture.create();

    public AppsConfigsWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Repository.getInstance().getAppsConfigurations(this);
        // The future is returned unset; WorkManager treats the work as running until onSuccess or
        // onError settles it.
        return future;
    }

    @Override
    public void onSuccess(Object result) {
        Log.i(TAG, "App configs stored: " + result);
        // The result is only logged here.
        future.set(Result.success());
    }

    @Override
    public void onError(Error error) {
        Log.i(TAG, "App configs failed: " + error);
        // Failure is final for this run; no retry is asked.
        future.set(Result.failure());
    }
}
