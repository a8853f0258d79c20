/*
 * Declares the app's repository operations, nearly all asynchronous: results arrive through an
 * IRepositoryResponse whose onSuccess takes a plain Object, so callers must cast it to the type
 * each operation delivers. Failure reports, ROM registration, socket status and status info take
 * no callback, so callers cannot learn their outcome through this interface. Only
 * loadOfflineConfigs and isHandshake return values directly.
 */
package com.android.devicecontrol.repository;

import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.Status;

import io.reactivex.Scheduler;

public interface IRepository {
    /**
     * Takes the Scheduler before the callback, the reverse of handShake and refresh; these three
     * are the only operations that let the caller choose the Scheduler.
     */
    void bootStrap(Scheduler scheduler, IRepositoryResponse responseCallback);

    void handShake(IRepositoryResponse responseCallback, Scheduler scheduler);

    void refresh(IRepositoryResponse responseCallback, Scheduler scheduler);

    void loadOnlineConfigurations(IRepositoryResponse responseCallback);

    void loadConfigurations(IRepositoryResponse responseCallback);

    void loadConfigurationsWithRelease(IRepositoryResponse responseCallback);

    void selfUpdate(IRepositoryResponse responseCallback);

    void checkLockStatus(IRepositoryResponse responseCallback);

    void unregisterRom();

    void registerRom(RomRegister romRegister);

    void deviceControlUpdate(DeviceControlData deviceControlData, IRepositoryResponse responseCallback);

    void getOTAUpdate(IRepositoryResponse responseCallback);

    void checkReboot(IRepositoryResponse responseCallback);

    void checkAppsToInstallOrUpdate(IRepositoryResponse responseCallback);

    void isDeviceLocked(IRepositoryResponse responseCallback);

    void isDebugModeEnabled(IRepositoryResponse responseCallback);

    void getRelease(IRepositoryResponse responseCallback);

    void getAppsConfigurations(IRepositoryResponse responseCallback);

    void setSocketStatus(int connectionStatus);

    void sendPushFailure(ErrorFailure errorFailure);

    void sendSocketFailure(ErrorFailure failure);

    void sendInstallFailure(ErrorFailure errorFailure);

    void sendOTAFailure(ErrorFailure errorFailure);

    void sendSpeedTestFailure(ErrorFailure errorFailure);

    void loadPersistentApps(IRepositoryResponse responseCallback);

    void putPushyData(PushyData pushyData, IRepositoryResponse responseCallback);

    void putEasyAccessItem(ReleaseData releaseData, IRepositoryResponse responseCallback);

    void sendStatusInfo(Status status);

    /**
     * Returns synchronously, unlike the callback-based loads.
     */
    ConfigData2 loadOfflineConfigs();

    boolean isHandshake();

    void getPairingCode(IRepositoryResponse responseCallback);

}
