/*
 * Declares the service operations its receivers and addons call: queuing and sending socket
 * events, lock and OTA checks, app installs and removals, text and key input, screenshots, logs,
 * reboot, home, display and HDMI-CEC control, factory reset, status reports and command responses.
 */
package com.android.devicecontrol.callbacks;

import com.android.devicecontrol.model.DeviceStatusRequestId;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemoteResponse;
import com.brimevia.services.newapiretrofit.models.AppData;

import java.util.List;

/**
 * What the device-control service offers to its receivers and addons (App reports through it).
 */
public interface DeviceControlServiceCallback {
    /**
     * App reads this before starting an install batch from its broadcast, so a list that arrives
     * while the service is not running is dropped.
     */
    boolean isRunning();

    void addEvent(Event event);

    void sendEvent(Event event);

    void checkLockStatus();

    void checkOtaUpdate(boolean gmsPush);

    void installApp(String packageName, String url, String path);

    void installApps(List<AppData> packageList);

    void uninstallApp(String packageName, String path);

    void sendText(String text);

    void triggerVirtualKeypress(int command, String type, boolean caps);

    void showLockToast(String unlockEvent);

    void lockUnlockDevice(String unlockEvent, boolean updateStatus, boolean keepUnlocked);

    void disconnect();

    void turnOnHdmiCec(boolean notifyBackend, boolean force, boolean keepUnlocked);

    void sendScreenshot(String storeOnlyLocally);

    void sendScreenshot(String storeOnlyLocally, String presignedUrl);

    void sendDelayedScreenshot(long delay, String uploadToRequestId);

    void sendDelayedScreenshot(long delay, String uploadToRequestId, String presignedUrl);

    boolean hasServerConnection();

    void sendLogs(String isDetailedLog, int maxHours);

    void reboot(boolean beep, String expectedUri);

    void turnOffHdmiCec();

    void goHome();

    void displayOnOff(String action, String request_id);

    void lockUnlockAfterGracePeriod(boolean applyEnvironment);

    void doFactoryReset(String reason);

    void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId, String reason);

    void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId);

    /**
     * App calls this once per finished batch, with RemoteResponse.RESULT_OK when no install failed
     * and RESULT_ERROR otherwise.
     */
    void sendResponse(int result, String message);

    void sendResponse(int result, String message, Object command);

    void sendResponse(RemoteResponse remoteResponse);
}
