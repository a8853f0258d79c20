/*
 * Builds a connection summary for the settings info screen and shows it with bootstrap data and a
 * status constant; the summary is made of backend, socket and push codes held in a ConnectionInfo.
 * Network states from the connectivity provider pass through saveStatus: offline states save fixed
 * codes and show the stored offline bootstrap, while GOOD requests a bootstrap, after a handshake
 * if none has been done. Bootstrap results reach onSuccess and failures reach onError, and both
 * derive the codes in setConnectionInfo from the data and the socket status. The presenter
 * registers under the key SIP at construction and is released by onDestroy.
 */
package com.android.devicecontrol.ui.presenters;

import android.util.Log;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.server.socketio.SocketIoServerConnectionImpl;
import com.android.devicecontrol.ui.settings.SettingsInfoContract;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class SettingsInfoPresenter implements SettingsInfoContract.SettingsInfoContractPresenter, IRepositoryResponse, ConnectivityProvider.INetworkCallback {
    SettingsInfoContract.SettingsInfoContractView view;
    private static final String TAG = "SettingsPresenter";
    private BootstrapData bootstrapData;
    ConnectivityProvider connectivityProvider;
    /**
     * Status sent to the view from setConnectionInfo. Only onSuccess (GOOD) and onError
     * (HANDSHAKE_FAILED) set it, so it is 0 before either runs.
     */
    int status;
    private ConnectionInfo connectionInfo;

    public static final int OFFLINE = 1;
    public static final int CONNECTED_NO_INTERNET = 2;
    public static final int UNREACHABLE_SERVER = 3;
    public static final int HANDSHAKE_FAILED = 4;
    public static final int GOOD = 5;
    public static final int LOADING = 6;

    public SettingsInfoPresenter() {
        connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
        connectivityProvider.addCallback(this, "SIP");
    }

    @Override
    public void setView(SettingsInfoContract.SettingsInfoContractView view) {
        this.view = view;
    }

    @Override
    public void saveStatus(int status) {
        // The info is reloaded on every call, falling back to a new object. The GOOD branch sets
        // no codes itself, but its handshake error callback later writes into this same field.
        connectionInfo = Repository.getInstance().getConnectionInfo();
        if (connectionInfo == null)
            connectionInfo = new ConnectionInfo();
        switch (status) {
            // LOADING shares the offline codes, so all three codes become 3 for loading, offline
            // and connected-without-internet. The view gets the status passed in, not the status
            // field.
            case LOADING:
            case OFFLINE:
            case CONNECTED_NO_INTERNET: {
                connectionInfo.setBackendConnection(3);
                connectionInfo.setSocketConnection(3);
                connectionInfo.setPushNotifications(3);
                Repository.getInstance().saveConnectionInfo(connectionInfo);
                bootstrapData = Repository.getInstance().loadOfflineBootstrap();
                view.showDeviceInfo(bootstrapData, connectionInfo, status);
                break;
            }
            case UNREACHABLE_SERVER: {
                // An unreachable server is recorded as -1 for all three codes, unlike the 3 used
                // for the offline states.
                connectionInfo.setBackendConnection(-1);
                connectionInfo.setSocketConnection(-1);
                connectionInfo.setPushNotifications(-1);
                Repository.getInstance().saveConnectionInfo(connectionInfo);
                bootstrapData = Repository.getInstance().loadOfflineBootstrap();
                view.showDeviceInfo(bootstrapData, connectionInfo, status);
                break;
            }
            case GOOD: {
                // The handshake callback here is separate from this presenter. Its success starts
                // the bootstrap with this presenter as callback, while its failure shows offline
                // data under HANDSHAKE_FAILED without going through onError.
                if (Repository.getInstance().isHandshake())
                    Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
                else
                    Repository.getInstance().handShake(new IRepositoryResponse() {
                        @Override
                        public void onSuccess(Object o) {
                            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), SettingsInfoPresenter.this);
                        }

                        @Override
                        public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                            connectionInfo.setBackendConnection(0);
                            connectionInfo.setSocketConnection(-1);
                            connectionInfo.setPushNotifications(-1);
                            Repository.getInstance().saveConnectionInfo(connectionInfo);
                            bootstrapData = Repository.getInstance().loadOfflineBootstrap();
                            view.showDeviceInfo(bootstrapData, connectionInfo, HANDSHAKE_FAILED);
                        }
                    }, AndroidSchedulers.mainThread());
                break;
            }
        }

    }

    @Override
    public void loadConfigs() {
        // The offline bootstrap is loaded first so that onError, which rebuilds from the held
        // data, has something to show if the online request fails.
        if (!ConnectivityProvider.isChecking) {
            bootstrapData = Repository.getInstance().loadOfflineBootstrap();

            switch (ConnectivityProvider.currentNetworkStatus) {
                case 1:
                    onNoInternet();
                    break;
                case 2:
                    onConnectedNoInternet();
                    break;
                case 3:
                    onServerNotReachable();
                    break;
                case 0:
                    onValidAndConnected();
                    // onValidAndConnected has already run saveStatus(GOOD) with its own request;
                    // this branch then sends another bootstrap or handshake with this presenter as
                    // the callback.
                    if (Repository.getInstance().isHandshake())
                        Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
                    else
                        Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        connectivityProvider.removeCallback("SIP");
        connectivityProvider = null;
    }

    private void setConnectionInfo(BootstrapData bootstrapData) {
        connectionInfo = Repository.getInstance().getConnectionInfo();
        if (connectionInfo == null)
            connectionInfo = new ConnectionInfo();

        if (bootstrapData != null) {
            if (bootstrapData.getDevice().isDebugging())
                connectionInfo.setBackendConnection(2);
            else
                connectionInfo.setBackendConnection(1);
            if (bootstrapData.getConfigs().getPush() != null && bootstrapData.getConfigs().getPush().isEnabled())
                connectionInfo.setPushNotifications(1);
            else
                connectionInfo.setPushNotifications(0);
            // Socket codes follow the live socket status. Open gives 1 when the remote config is
            // async and 2 otherwise. Closed gives 0 when async, -1 when not async and the network
            // is down, and otherwise keeps the stored value. Failed gives -1, and any other status
            // keeps the stored value.
            switch (SocketIoServerConnectionImpl.getSocketConnectionStatus()) {
                case IServerConnection.STATUS_OPEN: {
                    if (bootstrapData.getConfigs().getRemote() != null && bootstrapData.getConfigs().getRemote().isAsync())
                        connectionInfo.setSocketConnection(1);
                    else
                        connectionInfo.setSocketConnection(2);
                    break;
                }
                case IServerConnection.STATUS_CLOSED: {
                    if (bootstrapData.getConfigs().getRemote() != null && bootstrapData.getConfigs().getRemote().isAsync())
                        connectionInfo.setSocketConnection(0);
                    else
                    if (!Utils.isNetworkAvailableAndConnected())
                        connectionInfo.setSocketConnection(-1);
                    break;
                }

                case IServerConnection.STATUS_FAILED: {
                    connectionInfo.setSocketConnection(-1);
                    break;
                }

            }
        } else {
            // Without bootstrap data all three codes are -1, the same as for an unreachable
            // server.
            connectionInfo.setBackendConnection(-1);
            connectionInfo.setSocketConnection(-1);
            connectionInfo.setPushNotifications(-1);
        }
        Repository.getInstance().saveConnectionInfo(connectionInfo);
        // The view gets the status field, so this call shows 0 until onSuccess or onError has set
        // it.
        view.showDeviceInfo(bootstrapData, connectionInfo, status);
    }

    @Override
    public void onSuccess(Object o) {
        if (o instanceof BootstrapData) {
            status = GOOD;
            bootstrapData = (BootstrapData) o;
            setConnectionInfo(bootstrapData);
            view.showDeviceInfo(bootstrapData, connectionInfo, status);
        } else {
            // Any other payload is taken as a handshake result and followed by a bootstrap with
            // this presenter as callback.
            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        if (error != null)
            Log.e(TAG, "error: " + error.toString());
        // An error builds the codes from whatever bootstrap data was last held, which may be
        // offline data or null, but shows the backend as failed (0) and the support as unavailable.
        status = HANDSHAKE_FAILED;
        setConnectionInfo(bootstrapData);
        connectionInfo.setBackendConnection(0);
        view.showDeviceInfo(bootstrapData, connectionInfo, status);
    }

    @Override
    public void onValidAndConnected() {
        saveStatus(GOOD);
    }

    @Override
    public void onConnectedNoInternet() {
        saveStatus(CONNECTED_NO_INTERNET);
    }

    @Override
    public void onServerNotReachable() {
        saveStatus(UNREACHABLE_SERVER);
    }

    @Override
    public void onNoInternet() {
        saveStatus(OFFLINE);

    }
}
