/*
 * Gets a Firebase Cloud Messaging token and sends it to the backend inside a PushyData, keeping
 * the work open until a final answer. Every failure path, from an unsupported platform to a token
 * or upload error, goes through sendPushFailure. That method logs, reports the message to the
 * repository and fails the work.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.utils.Log;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

/**
 * Registers the device for push notifications on the configured platform: for firebase the token
 * is sent with push/set. Any other platform, or a failure, is reported as a push failure.
 */
public class RegisterPushServicesWork extends ListenableWorker implements IRepositoryResponse {
    public static final String TAG = "RegisterPushServicesWork";
    private static final String PLATFORM = "PLATFORM";
    private final SettableFuture<Result> future = SettableFuture.create();

    public static void enqueueRequest(String platform, int delaySeconds) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterPushServicesWork.class)
                .setInputData(new Data.Builder().putString(PLATFORM, platform).build())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
        // REPLACE cancels any pending or running registration of this name, so only the latest
        // platform and delay count.
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public RegisterPushServicesWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        String platform = getInputData().getString(PLATFORM);
        // The comparison ignores case; a missing platform reads as null and is reported as "null:
        // platform not supported".
        if (!"firebase".equalsIgnoreCase(platform)) {
            sendPushFailure(platform + ": platform not supported");
            return future;
        }
        // The try covers only getting the Firebase instance and starting the token request, and an
        // IllegalStateException there is reported as a push failure.
        try {
            // getToken answers asynchronously; the listener later either uploads the token, with
            // this work as the callback, or reports the failure.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    PushyData pushyData = new PushyData();
                    pushyData.setNotificationId(task.getResult());
                    Repository.getInstance().putPushyData(pushyData, this);
                } else {
                    sendPushFailure("firebase: token not available: " + task.getException());
                }
            });
        } catch (IllegalStateException e) {
            // FirebaseApp is not initialized
            sendPushFailure("firebase: " + e.getMessage());
        }
        // On the Firebase path the future is still unset here; the token listener or a repository
        // callback settles it.
        return future;
    }

    @Override
    public void onSuccess(Object result) {
        Log.i(TAG, "Push token registered");
        future.set(Result.success());
    }

    @Override
    public void onError(Error error) {
        sendPushFailure("firebase: token not sent: " + error);
    }

    private void sendPushFailure(String message) {
        Log.i(TAG, message);
        // The failure is also sent to the backend, separately from the worker result.
        Repository.getInstance().sendPushFailure(new ErrorFailure(message));
        future.set(Result.failure());
    }
}
