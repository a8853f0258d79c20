/*
 * Runs the repository handshake on RxJava's single scheduler and keeps the work open until the
 * repository calls back; on success it enqueues the help sync with no delay.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.google.common.util.concurrent.ListenableFuture;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.Log;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Registers the device with the backend (handshake); once it is done, the sync runs. A failed
 * handshake is retried with WorkManager's backoff.
 */
public class HandshakeWork extends ListenableWorker implements IRepositoryResponse {
    private static final String TAG = "HandshakeWork";
    private final SettableFuture<Result> future = SettableFuture.create();

    public HandshakeWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Repository.getInstance().handShake(this, Schedulers.single());
        return future;
    }

    @Override
    public void onSuccess(Object result) {
        Log.i(TAG, "Handshake done, starting the sync...");
        // The sync is enqueued before the future is set, so it is queued whenever this work ends
        // as success.
        HelpSyncWorkAPI11.enqueueDelayedRequest(0, TimeUnit.SECONDS);
        future.set(Result.success());
    }

    @Override
    public void onError(Error error) {
        Log.i(TAG, "Handshake failed: " + error);
        // retry makes WorkManager run startWork again later on a new worker instance, using the
        // request's backoff settings.
        future.set(Result.retry());
    }
}
