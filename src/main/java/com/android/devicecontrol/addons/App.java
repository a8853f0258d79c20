package com.android.devicecontrol.addons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.services.AppsUpdateService;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.brimevia.services.newapiretrofit.models.AppData;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Installs apps: downloads each APK and installs it through PackageManagerHelper, on the given
 * handler's thread, one app at a time, as every install's result broadcast carries the package name
 * of the latest install. Each result goes to AppsUpdateService as INSTALLATION_RESULT (0 = success),
 * and once every app of the batch has a result, the callback gets sendResponse(RESULT_OK or
 * RESULT_ERROR, message). Only the App of a running DeviceControlService takes the update app's
 * INSTALL_OR_UPDATE_APPS list.
 */
public class App {
    private static final String TAG = "App";
    private final DeviceControlServiceCallback callback;
    private final Handler handler;
    private final Context context = DeviceControl.getInstance();
    /** Apps of the current batch still to install. */
    private final Queue<AppData> batch = new ArrayDeque<>();
    /** The package whose result is awaited, or null. */
    private String installing;
    /**
     * Failed installs of the current batch. It is reset to 0 when the batch's response is sent.
     */
    private int failures;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same receiver takes both actions. Anything that is not an install list is
            // treated as an install result.
            if ("INSTALL_OR_UPDATE_APPS".equals(intent.getAction())) {
                // A list that arrives while the service is not running is dropped, not queued for
                // later.
                if (callback.isRunning()) {
                    List<AppData> apps = intent.getParcelableArrayListExtra("EXTRA_APK_URL");
                    installOrUpdate(apps);
                }
            } else {
                // The platform always puts the status; an installer that reports without one
                // (Robolectric's) reports a success.
                onResult(intent.getStringExtra("EXTRA_PACKAGE_NAME"),
                        intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            }
        }
    };

    public App(DeviceControlServiceCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Call once before installing; destroy() undoes it. Results arrive on the handler's thread,
     * the same thread installOrUpdate posts to, so batch, installing and failures are only touched
     * there.
     */
    public App init() {
        IntentFilter filter = new IntentFilter("INSTALL_OR_UPDATE_APPS");
        filter.addAction("SESSION_API_PACKAGE_INSTALLED");
        context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        return this;
    }

    public void installOrUpdate(List<AppData> apps) {
        // Posted so that the queue is touched only on the handler's thread, whatever thread calls
        // this.
        handler.post(() -> {
            batch.addAll(apps);
            // A list that arrives during an install joins the queue, and the running chain reaches
            // it through onResult().
            if (installing == null) {
                installNext();
            }
        });
    }

    private void installNext() {
        AppData app = batch.poll();
        if (app == null) {
            return;
        }
        // Set before the install starts, so the result broadcast that comes later can be matched
        // against it.
        installing = app.getPackageName();
        File apk = new File(context.getCacheDir(), app.getPackageName() + ".apk");
        try {
            Log.i(TAG, "Downloading " + app.getApkPath());
            FileUtils.copyURLToFile(new URL(app.getApkPath()), apk);
            new PackageManagerHelper().installPackage(apk.getPath(), app.getPackageName());
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot install " + app.getPackageName() + ": " + e);
            // A failed download or session is reported at once as a failure, so the chain goes on
            // to the next app as if a broadcast had come.
            onResult(app.getPackageName(), PackageInstaller.STATUS_FAILURE);
        } finally {
            apk.delete();
        }
    }

    private void onResult(String packageName, int status) {
        // Results for other packages are ignored, and so is a second result for the same package,
        // because installing is cleared on the first.
        if (installing == null || !installing.equals(packageName)) {
            return;
        }
        installing = null;
        Log.i(TAG, "Installation of " + packageName + " ended with status " + status);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            failures++;
        }
        context.startService(new Intent(context, AppsUpdateService.class).putExtra("INSTALLATION_RESULT", status));
        // The batch ends when the queue is empty. Example: 3 apps, 1 failed → RESULT_ERROR, "1
        // installation(s) failed".
        if (batch.isEmpty()) {
            int failed = failures;
            failures = 0;
            callback.sendResponse(failed == 0 ? RemoteResponse.RESULT_OK : RemoteResponse.RESULT_ERROR,
                    failed == 0 ? "Apps installed" : failed + " installation(s) failed");
        } else {
            installNext();
        }
    }

    public void destroy() {
        context.unregisterReceiver(receiver);
    }
}
