/*
 * Runs as a started Android service that turns remote commands into device actions and answers
 * them over a socket connection. Commands arrive as push intents through onStartCommand or from
 * the socket through onReceivedRemoteCommand. Both kinds are posted to one worker thread, so
 * runCommand calls run one at a time in arrival order. Answers go back as RemoteResponse objects
 * through the socket connection, lock checks and status reports go through the Repository
 * singleton, and installs go to App, whose end of batch calls back into sendResponse(int, String).
 * Toasts are posted to the main looper because the commands run on the worker thread.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.android.devicecontrol.R;
import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.DeviceStatusRequestId;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.model.RemoteRequestCommand;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.receivers.SendStatusReceiver;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.server.IServerConnectionCallback;
import com.android.devicecontrol.server.socketio.SocketIoServerConnectionImpl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.StatusUtils;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.utils.PreferenceUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import io.socket.client.IO;

/**
 * Runs remote commands, from push (start intents) and from the remote-assistance socket, keeps
 * that socket, reports the device status and checks the lock.
 */
public class DeviceControlService extends Service implements DeviceControlServiceCallback, IServerConnectionCallback {
    private static final String TAG = "DeviceControlService";

    // Remote action types, of push commands and socket commands alike
    public static final int ACTION_SEND_STATUS = 1;
    public static final int ACTION_CHECK_LOCK = 2;
    public static final int ACTION_INSTALL_APP = 3;
    public static final int ACTION_UNINSTALL_APP = 4;
    public static final int ACTION_OPEN_SOCKET = 25;
    public static final int ACTION_CLOSE_SOCKET = 26;

    /**
     * Static flag, true from onCreate until onDestroy; isRunning reports it.
     */
    private static boolean running;
    /**
     * Used only to show toasts, which need a looper thread; the commands themselves run on the
     * worker.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerThread;
    /**
     * Handler on mWorkerThread's looper; push and socket commands are posted here, and it is also
     * handed to SendStatusReceiver and App.
     */
    private Handler mWorkerHandler;
    private IServerConnection mServerConnection;
    private SendStatusReceiver mSendStatusReceiver;
    private App mApp;
    private AndroidSystem mAndroidSystem;
    /** The socket command whose install App is running; answered when App reports the end. */
    private RemoteRequestCommand mInstallCommand;

    public static Intent newIntent(Context context) {
        return new Intent(context, DeviceControlService.class);
    }

    /**
     * Reads the socket state kept statically by SocketIoServerConnectionImpl, so it needs no
     * service instance; hasServerConnection asks this service's own connection instead.
     */
    public static boolean isSocketConnected() {
        return SocketIoServerConnectionImpl.getSocketConnectionStatus() == IServerConnection.STATUS_OPEN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The thread must be started before getLooper is called, and the handler must exist before
        // the receiver and App are built, since both take it.
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        // The URL comes from resources; in this class connect is called only when an open-socket
        // push command arrives.
        mServerConnection = new SocketIoServerConnectionImpl(this, IO.socket(URI.create(getString(R.string.socket_url))));
        mServerConnection.onCreate();
        mServerConnection.setCallback(this);
        mSendStatusReceiver = new SendStatusReceiver(this, mWorkerHandler);
        mSendStatusReceiver.register();
        mApp = new App(this, mWorkerHandler).init();
        mAndroidSystem = new AndroidSystem(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed and pass a null
        // intent, hence this check.
        if (intent != null) {
            if ("LOCK_UNLOCK_GRACE_PERIOD".equals(intent.getAction())) {
                // A missing extra reads as false, which makes keepUnlocked true, so no lock toast
                // is shown.
                lockUnlockAfterGracePeriod(intent.getBooleanExtra("EXTRA_LOCK_UNLOCK", false));
            }
            // Checked for every intent, the grace-period one included, so one intent can carry
            // both.
            final RemotePushCommand command = intent.getParcelableExtra("EXTRA_RECEIVED_NOTIFICATION");
            if (command != null) {
                // Posted so the push command runs on the worker thread, in order with socket
                // commands.
                mWorkerHandler.post(() -> onPushCommand(command));
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The receiver, App and connection are shut down before the worker quits; quitSafely lets
        // messages already due run, then drops later posts.
        mSendStatusReceiver.unregister();
        mApp.destroy();
        mServerConnection.onDestroy();
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null, so the service can only be started, not bound.
        return null;
    }

    /**
     * An open-socket push only stores the flag and connects, with no response. Every other action
     * runs as a socket command whose request id is the push's remote action id.
     */
    private void onPushCommand(RemotePushCommand command) {
        Log.i(TAG, "Push command: " + command);
        if (command.getActionType() == ACTION_OPEN_SOCKET) {
            PreferenceUtils.saveBoolean(this, "PREF_SOCKET_IS_OPEN", true);
            mServerConnection.connect();
        } else {
            runCommand(new RemoteRequestCommand(command.getRemoteActionId(), command.getActionType()));
        }
    }

    @Override
    public void onReceivedRemoteCommand(final RemoteRequestCommand command) {
        mWorkerHandler.post(() -> runCommand(command));
    }

    /**
     * Actions that end with break reach the single OK "Done" response; the others return after
     * answering on their own or, for installs, later. There is no case for ACTION_OPEN_SOCKET, so
     * action 25 arriving here gets the error "Unhandled action type 25".
     */
    private void runCommand(RemoteRequestCommand command) {
        Log.i(TAG, "Action " + command.getActionType() + " of request " + command.getRequestId());
        switch (command.getActionType()) {
            case ACTION_SEND_STATUS:
                // The request id travels as the status reason.
                sendDeviceStatus(DeviceStatusRequestId.SOCKET_COMMAND_RECEIVED, command.getRequestId());
                break;
            case ACTION_CHECK_LOCK:
                checkLockStatus();
                break;
            case ACTION_INSTALL_APP:
                // No response yet: App's end of batch reaches sendResponse(int, String), which
                // answers this stored command.
                mInstallCommand = command;
                installApp(command.getPackageName(), command.getUrl(), null);
                return;
            case ACTION_UNINSTALL_APP:
                uninstallApp(command.getPackageName(), null);
                break;
            case ACTION_CLOSE_SOCKET:
                PreferenceUtils.saveBoolean(this, "PREF_SOCKET_IS_OPEN", false);
                // Answered before disconnect, while the socket can still carry the response.
                sendResponse(RemoteResponse.RESULT_OK, "Closing socket", command);
                disconnect();
                return;
            default:
                sendResponse(RemoteResponse.RESULT_ERROR, "Unhandled action type " + command.getActionType(), command);
                return;
        }
        sendResponse(RemoteResponse.RESULT_OK, "Done", command);
    }

    @Override
    public void onConnected() {
        // Records the open state in the Repository singleton; onDisconnected records the closed
        // one.
        Repository.getInstance().setSocketStatus(IServerConnection.STATUS_OPEN);
    }

    @Override
    public void onDisconnected() {
        Repository.getInstance().setSocketStatus(IServerConnection.STATUS_CLOSED);
    }

    @Override
    public void onConnectError() {
        // Only logged; the socket status in Repository is left as it was.
        Log.i(TAG, "Socket connection failed");
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void addEvent(Event event) {
        // Events go straight to the socket connection; nothing is queued here.
        sendEvent(event);
    }

    @Override
    public void sendEvent(Event event) {
        mServerConnection.sendEvent(event);
    }

    @Override
    public void checkLockStatus() {
        // keepUnlocked is false here, so a locked answer shows the toast.
        lockUnlockDevice(null, false, false);
    }

    @Override
    public void checkOtaUpdate(boolean gmsPush) {
        notHandled("checkOtaUpdate");
    }

    @Override
    public void installApp(String packageName, String url, String path) {
        // The URL is stored as the APK path of a single AppData, so one install becomes a one-item
        // batch for App.
        AppData app = new AppData();
        app.setPackageName(packageName);
        app.setApkPath(url);
        installApps(Collections.singletonList(app));
    }

    @Override
    public void installApps(List<AppData> packageList) {
        mApp.installOrUpdate(packageList);
    }

    @Override
    public void uninstallApp(String packageName, String path) {
        new PackageManagerHelper().deletePackage(packageName);
    }

    @Override
    public void sendText(String text) {
        notHandled("sendText");
    }

    @Override
    public void triggerVirtualKeypress(int command, String type, boolean caps) {
        notHandled("triggerVirtualKeypress");
    }

    @Override
    public void showLockToast(String unlockEvent) {
        // Posted to the main looper because callers run on the worker thread; the text is the lock
        // message last stored in Preferences.
        mMainHandler.post(() -> Toast.makeText(this, Preferences.getLockMessage(), Toast.LENGTH_LONG).show());
    }

    /**
     * Asks the backend for the lock state and stores its message; while locked (and unless kept
     * unlocked) the message is shown.
     */
    @Override
    public void lockUnlockDevice(final String unlockEvent, boolean updateStatus, final boolean keepUnlocked) {
        Repository.getInstance().checkLockStatus(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object result) {
                Locked locked = (Locked) result;
                Log.i(TAG, "Lock status: " + locked);
                // Stored before showLockToast, which reads the message back from Preferences when
                // the toast is made.
                Preferences.setLockMessage(locked.getMessage());
                // Example: a locked answer from checkLockStatus (keepUnlocked false) shows the
                // toast; the grace-period path with applyEnvironment false passes keepUnlocked
                // true, so only the message is stored.
                if (locked.isLocked() && !keepUnlocked) {
                    showLockToast(unlockEvent);
                }
            }

            @Override
            public void onError(Error error) {
                // The stored lock message is left unchanged on error.
                Log.i(TAG, "Lock status not received: " + error);
            }
        });
    }

    @Override
    public void disconnect() {
        mServerConnection.disconnect();
    }

    @Override
    public void turnOnHdmiCec(boolean notifyBackend, boolean force, boolean keepUnlocked) {
        notHandled("turnOnHdmiCec");
    }

    @Override
    public void sendScreenshot(String storeOnlyLocally) {
        notHandled("sendScreenshot");
    }

    @Override
    public void sendScreenshot(String storeOnlyLocally, String presignedUrl) {
        notHandled("sendScreenshot");
    }

    @Override
    public void sendDelayedScreenshot(long delay, String uploadToRequestId) {
        notHandled("sendDelayedScreenshot");
    }

    @Override
    public void sendDelayedScreenshot(long delay, String uploadToRequestId, String presignedUrl) {
        notHandled("sendDelayedScreenshot");
    }

    @Override
    public boolean hasServerConnection() {
        return mServerConnection.isConnected();
    }

    @Override
    public void sendLogs(String isDetailedLog, int maxHours) {
        notHandled("sendLogs");
    }

    @Override
    public void reboot(boolean beep, String expectedUri) {
        notHandled("reboot");
    }

    @Override
    public void turnOffHdmiCec() {
        notHandled("turnOffHdmiCec");
    }

    @Override
    public void goHome() {
        notHandled("goHome");
    }

    @Override
    public void displayOnOff(String action, String request_id) {
        notHandled("displayOnOff");
    }

    @Override
    public void lockUnlockAfterGracePeriod(boolean applyEnvironment) {
        // Inverts the flag: applyEnvironment true gives keepUnlocked false, so a locked device
        // shows the toast.
        lockUnlockDevice(null, false, !applyEnvironment);
    }

    @Override
    public void doFactoryReset(String reason) {
        notHandled("doFactoryReset");
    }

    /**
     * Builds the status with what the device reports (resolution, volume, HDMI plug state and CEC
     * support) and sends it to the backend.
     */
    @Override
    public void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId, String reason) {
        Log.i(TAG, "Sending status: " + deviceStatusRequestId + ", reason: " + reason);
        // With a null receiver this returns the last sticky HDMI audio plug broadcast without
        // registering anything, or null if none was sent.
        Intent hdmiPlug = registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        // Counts as plugged only when the state extra is 1; no broadcast, or no extra (default 0),
        // counts as unplugged.
        boolean hdmiConnected = hdmiPlug != null && hdmiPlug.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
        boolean cecSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_HDMI_CEC);
        Status status = StatusUtils.preLoadInfoStatus(this, Utils.getDisplayResolution(), mAndroidSystem, null, true, hdmiConnected, cecSupported);
        // deviceStatusRequestId is only logged; the reason, such as a socket request id, is what
        // the status carries.
        status.setReason(reason);
        Repository.getInstance().sendStatusInfo(status);
    }

    @Override
    public void sendDeviceStatus(DeviceStatusRequestId deviceStatusRequestId) {
        sendDeviceStatus(deviceStatusRequestId, null);
    }

    /**
     * The end of App's install batch: answers the socket command that asked for it, if any.
     */
    @Override
    public void sendResponse(int result, String message) {
        // Cleared after answering, so a later batch end with no pending socket command sends
        // nothing. Example: an install command with request id r ends, r is answered once and the
        // field becomes null.
        if (mInstallCommand != null) {
            sendResponse(result, message, mInstallCommand);
            mInstallCommand = null;
        }
    }

    @Override
    public void sendResponse(int result, String message, Object command) {
        // The command must be a RemoteRequestCommand; the cast throws for any other type.
        sendResponse(new RemoteResponse(((RemoteRequestCommand) command).getRequestId(), result, message));
    }

    @Override
    public void sendResponse(RemoteResponse remoteResponse) {
        mServerConnection.sendResponse(remoteResponse);
    }

    /**
     * Logs the name and does nothing else; the callback methods with no work on this device route
     * here.
     */
    private void notHandled(String command) {
        Log.i(TAG, command + " is not handled on this device");
    }
}
