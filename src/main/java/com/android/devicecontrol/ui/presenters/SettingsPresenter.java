/*
 * Loads bootstrap data for the settings screen and passes it to the view. If the repository has no
 * handshake yet, a handshake runs first and then the bootstrap, with both answering through
 * onSuccess.
 */
package com.android.devicecontrol.ui.presenters;

import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.settings.SettingsContract;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class SettingsPresenter implements SettingsContract.SettingsContractPresenter, IRepositoryResponse {
    SettingsContract.SettingsContractView view;
    private static final String TAG = "SettingsPresenter";

    private BootstrapData bootstrapData;

    @Override
    public void setView(SettingsContract.SettingsContractView view) {
        this.view = view;
    }

    @Override
    public void loadConfigurations() {
        if (Repository.getInstance().isHandshake())
            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        else
            Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
    }

    @Override
    public void onSuccess(Object o) {
        if (o instanceof BootstrapData) {
            bootstrapData = (BootstrapData) o;
            view.showDeviceInfo(bootstrapData);
        } else {
            // A non-bootstrap payload, such as the handshake result, triggers the bootstrap
            // request with this presenter as callback again.
            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        if (error != null)
            Log.e(TAG, "error: " + error.toString());
        // On failure the view gets the last bootstrap held, which is null if none has arrived yet.
        view.showDeviceInfo(bootstrapData);
    }


}
