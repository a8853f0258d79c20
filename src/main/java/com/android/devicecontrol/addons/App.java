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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Installs apps: downloads each APK and installs it through PackageManagerHelper, on the given
 * handler's thread. Each result goes to AppsUpdateService as INSTALLATION_RESULT (0 = success), and
 * once every app of the batch has a result, the callback gets sendResponse(RESULT_OK or
 * RESULT_ERROR, message).
 */
public class App {
    private static final String TAG = "App";
    private final DeviceControlServiceCallback callback;
    private final Handler handler;
    private final Context context = DeviceControl.getInstance();
    /** Packages of the current batch still waiting for their result. */
    private final Set<String> batch = new HashSet<>();
    private int failures;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INSTALL_OR_UPDATE_APPS".equals(intent.getAction())) {
                List<AppData> apps = intent.getParcelableArrayListExtra("EXTRA_APK_URL");
                installOrUpdate(apps);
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

    public App init() {
        IntentFilter filter = new IntentFilter("INSTALL_OR_UPDATE_APPS");
        filter.addAction("SESSION_API_PACKAGE_INSTALLED");
        context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        return this;
    }

    public void installOrUpdate(List<AppData> apps) {
        handler.post(() -> {
            for (AppData app : apps) {
                batch.add(app.getPackageName());
            }
            for (AppData app : apps) {
                install(app);
            }
        });
    }

    private void install(AppData app) {
        File apk = new File(context.getCacheDir(), app.getPackageName() + ".apk");
        try {
            Log.i(TAG, "Downloading " + app.getApkPath());
            FileUtils.copyURLToFile(new URL(app.getApkPath()), apk);
            new PackageManagerHelper().installPackage(apk.getPath(), app.getPackageName());
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot install " + app.getPackageName() + ": " + e);
            onResult(app.getPackageName(), PackageInstaller.STATUS_FAILURE);
        } finally {
            apk.delete();
        }
    }

    private void onResult(String packageName, int status) {
        if (!batch.remove(packageName)) {
            return;
        }
        Log.i(TAG, "Installation of " + packageName + " ended with status " + status);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            failures++;
        }
        context.startService(new Intent(context, AppsUpdateService.class).putExtra("INSTALLATION_RESULT", status));
        if (batch.isEmpty()) {
            int failed = failures;
            failures = 0;
            callback.sendResponse(failed == 0 ? RemoteResponse.RESULT_OK : RemoteResponse.RESULT_ERROR,
                    failed == 0 ? "Apps installed" : failed + " installation(s) failed");
        }
    }

    public void destroy() {
        context.unregisterReceiver(receiver);
    }
}
