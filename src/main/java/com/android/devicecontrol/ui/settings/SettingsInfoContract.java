/*
 * Pairs the device-info view with its presenter, which loads configs and reports bootstrap data,
 * connection info and an int status back to the view; onDestroy lets the host release it.
 */
package com.android.devicecontrol.ui.settings;

import com.android.devicecontrol.model.ConnectionInfo;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

public class SettingsInfoContract {
    public interface SettingsInfoContractView {
        void showDeviceInfo(BootstrapData result, ConnectionInfo connectionInfo, int status);
    }
    public interface SettingsInfoContractPresenter {
        void setView(SettingsInfoContractView settingsContractView);
        void loadConfigs();
        void saveStatus(int status);
        void onDestroy();
    }
}
