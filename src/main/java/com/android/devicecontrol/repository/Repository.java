/*
 * Singleton gateway to the backend. Each public call hands a WBCRetroService4 request, or a
 * WBCRetroService2 request for the socket status, a SingleObserver built by observer() or
 * afterHandshake(). That observer reduces the NewResponse to the payload the callback receives
 * and, for bootstrap, configs, app configs and refresh, stores data first. Bootstrap and pairing
 * go through afterHandshake, which reissues the call once when the answer is not yet of the
 * expected type. toError turns every failure into a backend Error. The offline loaders read back
 * the values the online calls stored under the same PREF_ keys.
 */
package com.android.devicecontrol.repository;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.ConnectionInfo;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
import com.brimevia.services.newapiretrofit.WBCRetroService4;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.DataPairing;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.SocketStatus;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.responses.NewResponse;
import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

import java.util.function.Function;

/**
 * The app's access to the backend (through WBCRetroService4, and WBCRetroService2 for what only it
 * has) and to the offline copies of its answers. Each callback gets its result on the scheduler the
 * caller gives, on the main thread where it gives none.
 */
public class Repository implements IRepository {
    private static final String TAG = "Repository";
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static Repository instance;
    /**
     * DeviceControl.getInstance() is read when the Repository is first built, so the first
     * getInstance() call must come after the application's onCreate has run.
     */
    private final WBCRetroService4 service = WBCRetroService4.getInstance(DeviceControl.getInstance());
    private final WBCRetroService2 service2 = WBCRetroService2.getInstance(DeviceControl.getInstance());

    public static synchronized Repository getInstance() {
        if (instance == null)
            instance = new Repository();
        return instance;
    }

    /**
     * The backend's error in a failed call, or one made from the failure: the HTTP status, or "0"
     * when no answer came.
     */
    private static Error toError(Throwable throwable) {
        // The backend's own error is used when the failure carries a parsable response. Otherwise
        // an Error is built: a 503 without a usable body gives ("503", "503", message), and a
        // timeout with no HTTP answer gives "0"; a null message becomes the text "null".
        NewResponse response = NewResponse.extractFromError(throwable);
        if (response != null)
            return response.error;
        String status = throwable instanceof HttpException ? String.valueOf(((HttpException) throwable).code()) : "0";
        return new Error(status, status, String.valueOf(throwable.getMessage()));
    }

    /**
     * Passes payload(answer) to the callback, or the error; a null callback only logs a failure.
     */
    private <T> SingleObserver<T> observer(IRepositoryResponse callback, Function<T, Object> payload) {
        // onSubscribe ignores the Disposable, so the request cannot be cancelled through this
        // observer.
        return new SingleObserver<T>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(T value) {
                // The payload function runs before the null check, so its preference saves happen
                // even for the calls made with no callback.
                Object result = payload.apply(value);
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable) {
                // Every failure is logged; it reaches a caller only when a callback was given.
                Error error = toError(throwable);
                Log.i(TAG, "onError: " + error);
                if (callback != null)
                    callback.onError(error);
            }
        };
    }

    /**
     * For the calls that WBCRetroService4 answers with a handshake instead, when no handshake is
     * stored or the backend answered 401: the call is made once more after that handshake, so the
     * callback gets the call's own payload (or an error) exactly once.
     */
    private SingleObserver<NewResponse> afterHandshake(IRepositoryResponse callback, Class<?> type, Runnable again, boolean retried,
                                                       Function<Object, Object> payload) {
        // Unlike observer(), this callback is used without a null check, so callers must pass one.
        return new SingleObserver<NewResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(NewResponse response) {
                // Example: bootstrap with no stored handshake. The first answer's data is not
                // BootstrapData, so again.run() reissues the call with retried = true. If the
                // second answer is BootstrapData, its payload reaches the callback; if it is still
                // another type, the callback gets "No BootstrapData after handshake".
                if (type.isInstance(response.data))
                    callback.onSuccess(payload.apply(response.data));
                else if (!retried)
                    again.run();
                else
                    callback.onError(new Error("0", "0", "No " + type.getSimpleName() + " after handshake"));
            }

            @Override
            public void onError(Throwable throwable) {
                // Transport and HTTP failures are not retried; only an answer of the wrong type
                // leads to the single reissue.
                callback.onError(toError(throwable));
            }
        };
    }

    @Override
    public void bootStrap(Scheduler scheduler, IRepositoryResponse responseCallback) {
        // The public entry starts with retried = false, which allows exactly one reissue.
        bootStrap(scheduler, responseCallback, false);
    }

    private void bootStrap(Scheduler scheduler, IRepositoryResponse responseCallback, boolean retried) {
        // The save runs inside the payload, which is applied only to a BootstrapData answer, so a
        // handshake reply never overwrites PREF_BOOTSTRAP.
        service.getUIConfigs(scheduler, afterHandshake(responseCallback, BootstrapData.class,
                () -> bootStrap(scheduler, responseCallback, true), retried, data -> {
                    save("PREF_BOOTSTRAP", data);
                    return data;
                }));
    }

    @Override
    public void handShake(IRepositoryResponse responseCallback, Scheduler scheduler) {
        // The application instance is passed to the service along with the caller's scheduler; the
        // callback gets the answer's data.
        service.handShake(DeviceControl.getInstance(), scheduler, observer(responseCallback, (NewResponse response) -> response.data));
    }

    @Override
    public void refresh(IRepositoryResponse responseCallback, Scheduler scheduler) {
        service.refresh(scheduler, observer(responseCallback, response -> {
            // The refreshed answer is handed to the service to store before the callback receives
            // its data.
            service.saveHandshakeData(DeviceControl.getInstance(), response);
            return response.data;
        }));
    }

    @Override
    public void loadOnlineConfigurations(IRepositoryResponse responseCallback) {
        // This call and the next two all store their answer under PREF_CONFIGS, so
        // loadOfflineConfigs returns whichever of them succeeded last.
        service.getCompleteConfigs(AndroidSchedulers.mainThread(), observer(responseCallback, this::saveConfigs));
    }

    @Override
    public void loadConfigurations(IRepositoryResponse responseCallback) {
        service.syncWithRelease(AndroidSchedulers.mainThread(), observer(responseCallback, this::saveConfigs));
    }

    @Override
    public void loadConfigurationsWithRelease(IRepositoryResponse responseCallback) {
        service.syncConfigsWithRelease(AndroidSchedulers.mainThread(), observer(responseCallback, this::saveConfigs));
    }

    /**
     * Shared payload of the three configuration loads: it stores the data and then passes it on.
     */
    private Object saveConfigs(NewResponse<ConfigData2> response) {
        save("PREF_CONFIGS", response.data);
        return response.data;
    }

    @Override
    public void selfUpdate(IRepositoryResponse responseCallback) {
        service.selfUpdate(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void checkLockStatus(IRepositoryResponse responseCallback) {
        // Passes the raw lock data; isDeviceLocked makes the same request but reduces the answer
        // to a Boolean.
        service.checkLockStatus(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void unregisterRom() {
        // No callback is given, and the answer is handled on the io scheduler, so a failure is
        // only logged.
        service.unregisterRom(Schedulers.io(), observer(null, body -> body));
    }

    @Override
    public void registerRom(RomRegister romRegister) {
        // Fire-and-forget on the io scheduler, like unregisterRom; the ROM data is sent as given.
        service.registerRom(Schedulers.io(), romRegister, observer(null, response -> response));
    }

    @Override
    public void deviceControlUpdate(DeviceControlData deviceControlData, IRepositoryResponse responseCallback) {
        // The callback receives the whole response body, not just its data, unlike most calls
        // here.
        service.updateDeviceControlData(AndroidSchedulers.mainThread(), deviceControlData, observer(responseCallback, body -> body));
    }

    @Override
    public void getOTAUpdate(IRepositoryResponse responseCallback) {
        service.checkRomUpdates(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void checkReboot(IRepositoryResponse responseCallback) {
        service.rebootCheck(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    /**
     * The payload is the list of apps (AppData) the backend wants on this device, or null.
     */
    @Override
    public void checkAppsToInstallOrUpdate(IRepositoryResponse responseCallback) {
        // A response without data gives null rather than an empty list, so the callback must
        // handle null.
        service.checkAppsToInstall(AndroidSchedulers.mainThread(), observer(responseCallback,
                (NewResponse<AppsUpdateData> response) -> response.data == null ? null : response.data.getApps()));
    }

    /**
     * The payload is a Boolean: locked or not.
     */
    @Override
    public void isDeviceLocked(IRepositoryResponse responseCallback) {
        // A missing Locked object counts as unlocked: the payload is true only when data is
        // present and reports locked.
        service.checkLockStatus(AndroidSchedulers.mainThread(), observer(responseCallback,
                (NewResponse<Locked> response) -> response.data != null && response.data.isLocked()));
    }

    @Override
    public void isDebugModeEnabled(IRepositoryResponse responseCallback) {
        service.getIsDebugging(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void getRelease(IRepositoryResponse responseCallback) {
        service.getRelease(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void getAppsConfigurations(IRepositoryResponse responseCallback) {
        service.getAppConfigs(AndroidSchedulers.mainThread(), observer(responseCallback, response -> {
            // Stored under PREF_APPS_CONFIGS before the callback runs; loadOfflineAppsConfigs
            // reads it back.
            save("PREF_APPS_CONFIGS", response.data);
            return response.data;
        }));
    }

    @Override
    public void setSocketStatus(int connectionStatus) {
        // The only call that goes through WBCRetroService2; the int code is wrapped in a
        // SocketStatus.
        service2.socketSet(Schedulers.io(), new SocketStatus(connectionStatus), observer(null, response -> response));
    }

    @Override
    public void sendPushFailure(ErrorFailure errorFailure) {
        // These failure reports, like the status and ROM calls, run on the io scheduler with no
        // callback, so a report that cannot be sent is only logged.
        service.sendPushFailure(Schedulers.io(), errorFailure, observer(null, response -> response));
    }

    @Override
    public void sendSocketFailure(ErrorFailure failure) {
        service.sendSocketFailure(Schedulers.io(), failure, observer(null, response -> response));
    }

    @Override
    public void sendInstallFailure(ErrorFailure errorFailure) {
        service.sendInstallFailure(Schedulers.io(), errorFailure, observer(null, response -> response));
    }

    @Override
    public void sendOTAFailure(ErrorFailure errorFailure) {
        service.sendOtaFailure(Schedulers.io(), errorFailure, observer(null, response -> response));
    }

    @Override
    public void sendSpeedTestFailure(ErrorFailure errorFailure) {
        service.sendSpeedTestFailure(Schedulers.io(), errorFailure, observer(null, response -> response));
    }

    @Override
    public void loadPersistentApps(IRepositoryResponse responseCallback) {
        service.getPersistentApps(AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void putPushyData(PushyData pushyData, IRepositoryResponse responseCallback) {
        service.updatePushyData(AndroidSchedulers.mainThread(), pushyData, observer(responseCallback, response -> response.data));
    }

    @Override
    public void putEasyAccessItem(ReleaseData releaseData, IRepositoryResponse responseCallback) {
        service.putRelease(releaseData, AndroidSchedulers.mainThread(), observer(responseCallback, response -> response.data));
    }

    @Override
    public void sendStatusInfo(Status status) {
        // Status reports are fire-and-forget as well: nothing is returned to the sender.
        service.updateStatus(Schedulers.io(), status, observer(null, response -> response));
    }

    @Override
    public ConfigData2 loadOfflineConfigs() {
        // PreferenceUtils returns an Object, so the value is cast to ConfigData2.
        return (ConfigData2) PreferenceUtils.getFromPreferences(DeviceControl.getInstance(), "PREF_CONFIGS", ConfigData2.class);
    }

    @Override
    public boolean isHandshake() {
        // Depends on the handshake data held by the service, not on DeviceControl's in-progress
        // flag, which is a separate value.
        return service.getHandshakeData() != null;
    }

    /**
     * The payload is the pairing code (a String).
     */
    @Override
    public void getPairingCode(IRepositoryResponse responseCallback) {
        // Starts with retried = false, so pairing gets the same single reissue after a handshake
        // as bootstrap does.
        getPairingCode(responseCallback, false);
    }

    private void getPairingCode(IRepositoryResponse responseCallback, boolean retried) {
        // The payload reduces the DataPairing to its code string before the callback sees it.
        service.pairing(AndroidSchedulers.mainThread(), afterHandshake(responseCallback, DataPairing.class,
                () -> getPairingCode(responseCallback, true), retried, data -> ((DataPairing) data).getCode()));
    }

    public BootstrapData loadOfflineBootstrap() {
        // Returns what the last successful bootStrap stored under PREF_BOOTSTRAP.
        return (BootstrapData) PreferenceUtils.getFromPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP", BootstrapData.class);
    }

    public AppConfigs loadOfflineAppsConfigs() {
        return (AppConfigs) PreferenceUtils.getFromPreferences(DeviceControl.getInstance(), "PREF_APPS_CONFIGS", AppConfigs.class);
    }

    public ConnectionInfo getConnectionInfo() {
        return (ConnectionInfo) PreferenceUtils.getFromPreferences(DeviceControl.getInstance(), "PREF_CONNECTION_INFO", ConnectionInfo.class);
    }

    public void saveConnectionInfo(ConnectionInfo connectionInfo) {
        save("PREF_CONNECTION_INFO", connectionInfo);
    }

    /**
     * Stores the socket and push codes of the connection info (as SettingsInfoPresenter reads
     * them: socket 2 = kept open, push 0 = off).
     */
    public void saveConnection(int socketConnection, int pushNotifications) {
        // Read-modify-write that keeps the stored backend code. Example: stored (backend 1, socket
        // 0, push 1) and saveConnection(2, 0) gives (backend 1, socket 2, push 0).
        ConnectionInfo connectionInfo = getConnectionInfo();
        if (connectionInfo == null)
            connectionInfo = new ConnectionInfo();
        connectionInfo.setSocketConnection(socketConnection);
        connectionInfo.setPushNotifications(pushNotifications);
        saveConnectionInfo(connectionInfo);
    }

    private void save(String key, Object value) {
        // Every key is stored through PreferenceUtils against the application instance, the same
        // one the offline loaders read from.
        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), key, value);
    }
}
