/*
 * Asks the repository for self-update data and installs newer builds of this app and of the
 * package named by update_app_package through an App helper. doWork starts a private
 * HandlerThread, builds the App on its looper with this object as its callback, starts the
 * repository request and returns at once, so the rest happens in the callbacks. onSuccess collects
 * qualifying updates and hands them to the App. Releasing the thread and the App is done by
 * onError and by the sendDeviceStatus and sendResponse overloads. The other callback methods do
 * nothing or return false.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.DeviceStatusRequestId;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SelfUpdateWork extends Worker implements IRepositoryResponse, DeviceControlServiceCallback {
    public static final String TAG = "SelfUpdateWork";
    protected Handler mHandler;
    /**
     * A thread can be started only once; WorkManager builds a new worker instance for each run,
     * and doWork starts this one once.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("SelfUpdateWork");
    protected App mApp;

    public SelfUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The App gets this object as its callback and the handler for the private thread, so
        // release happens through the callback methods below.
        mApp = new App(this, mHandler).init();
        // The response arrives later in onSuccess or onError; doWork does not wait for it.
        Repository.getInstance().selfUpdate(this);
        // Success is reported right away, whatever happens to the update afterwards.
        return Result.success();
    }

    @Override
    public void onSuccess(Object response) {
        SelfUpdateData data = (SelfUpdateData) response;
        Log.i(TAG, "SelfUpdate onSuccess: " + response.toString());
        AppData deviceControl = data.getDeviceControl();
        List<AppData> updatesList = new ArrayList<>();
        // All four fields must be present. The version code is a string, so a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (deviceControl != null && deviceControl.getApkPath() != null && deviceControl.getVersionName() != null && deviceControl.getVersionCode() != null) {
            Log.i(TAG, "current version code: 1190 update version code: " + deviceControl.getVersionCode());
            // The hard-coded code 1190 is the threshold. An update code of "1190" or lower is
            // skipped, while "1191" is queued for install.
            if (Integer.parseInt(deviceControl.getVersionCode()) <= 1190) {
                Log.i(TAG, "New update is older or the same than current version, aborting installation...");
            } else
                //ensure the version code is above the current one
            {
                // The package name is overwritten with a fixed value before the entry joins the
                // install list.
                deviceControl.setPackageName("com.cloud.devicecontrol");
                updatesList.add(deviceControl);
            }
        } else {
            Log.i(TAG, "No update available for Device Control app.");
        }
        //gets from package manager the weupdate app version so it can check if there is an update available
        AppData updateApp = data.getOta();
        // The second entry has the same four-field check, but it is compared with the installed
        // package rather than a fixed code.
        if (updateApp != null && updateApp.getVersionCode() != null && updateApp.getVersionName() != null && updateApp.getApkPath() != null) {
            // If the target package is not installed, the loop finds no match and adds nothing.
            for (PackageInfo packageInfo : DeviceControl.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
                if (packageInfo.packageName.equals(DeviceControl.getInstance().getString(R.string.update_app_package))) {
                    // Only a strictly higher remote code qualifies. For example, installed 5 and
                    // remote "6" adds the entry, while remote "5" does not.
                    if (packageInfo.versionCode < Integer.parseInt(updateApp.getVersionCode())) {
                        Log.i(TAG, "Found update for ota update: current version: " + packageInfo.versionCode + " update version code: " + updateApp.getVersionCode());
                        // The entry takes the installed package name, and break stops the scan
                        // after the first addition.
                        updateApp.setPackageName(packageInfo.packageName);
                        updatesList.add(updateApp);
                        break;
                    }
                }
            }
        } else {
            Log.i(TAG, "No update available for WeUpdate app.");
        }
        // An empty list skips the install, and the handler thread and App are released at once.
        if (!updatesList.isEmpty()) {
            // The release steps are left to the App calling back into one of the methods that
            // release resources.
            mApp.installOrUpdate(updatesList);
        } else {
            // onError is reused purely as cleanup; null is harmless because the error argument is
            // never read.
            onError(null);
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        Log.i(TAG, "Finishing addons...");
        // mHandler is nulled after release, so a second cleanup call skips this block;
        // mHandlerThread is final and set at construction.
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            // Pending callbacks are removed first, so quitSafely has no queued work left to run
            // before the looper ends.
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        // Nulling mApp makes repeated cleanup calls no-ops, whichever callback arrives first.
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }

    @Override
    public boolean isRunning() {
        // Always reports not running. hasServerConnection below likewise always reports no
        // connection.
        return false;
    }

    /**
     * These empty overrides only satisfy the callback interface; calls the App makes to them have
     * no effect.
     */
    @Override
    public void addEvent(Event event) {

    }

    @Override
    public void sendEvent(Event event) {

    }

    @Override
    public void checkLockStatus() {

    }

    @Override
    public void checkOtaUpdate(boolean gmsPush) {

    }

    @Override
    public void installApp(String packageName, String url, String path) {

    }

    @Override
    public void installApps(List<AppData> packageList) {

    }

    @Override
    public void uninstallApp(String packageName, String path) {

    }

    @Override
    public void sendText(String text) {

    }

    @Override
    public void triggerVirtualKeypress(int command, String type, boolean caps) {

    }

    @Override
    public void showLockToast(String unlockEvent) {

    }

    @Override
    public void lockUnlockDevice(String unlockEvent, boolean updateStatus, boolean keepUnlocked) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void turnOnHdmiCec(boolean notifyBackend, boolean force, boolean keepUnlocked) {

    }

    @Override
    public void sendScreenshot(String storeOnlyLocally) {

    }

    @Override
    public void sendScreenshot(String storeOnlyLocally, String presignedUrl) {

    }

    @Override
    public void sendDelayedScreenshot(long screenshotDelay, String uploadToRequestId) {

    }

    @Override
    public void sendDelayedScreenshot(long screenshotDelay, String uploadToRequestId, String presignedUrl) {

    }

    @Override
    public boolean hasServerConnection() {
        return false;
    }

    @Override
    public void sendLogs(String isDetailedLog, int maxHours) {

    }

    @Override
    public void reboot(boolean beep, String expectedUri) {

    }

    @Override
    public void turnOffHdmiCec() {

    }

    @Override
    public void goHome() {

    }

    @Override
    public void displayOnOff(String action, String request_id) {

    }

    @Override
    public void lockUnlockAfterGracePeriod(boolean applyEnvironment) {

    }

    @Override
    public void doFactoryReset(String reason) {

    }

    @Override
    public void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId, String reason) {
        // Same release as onError; sendDeviceStatus and every sendResponse overload end the run's
        // thread and App this way.
        Log.i(TAG, "Finishing addons...");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }

    @Override
    public void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId) {
        Log.i(TAG, "Finishing addons...");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }

    @Override
    public void sendResponse(int result, String message) {
        Log.i(TAG, "Finishing addons...");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }

    @Override
    public void sendResponse(int result, String message, Object command) {
        Log.i(TAG, "Finishing addons...");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }

    @Override
    public void sendResponse(RemoteResponse remoteResponse) {
        Log.i(TAG, "Finishing addons...");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandler = null;
        }
        if (mApp != null) {
            mApp.destroy();
            mApp = null;
        }
    }
}
