/*
 * Pairs a view and presenter: the presenter is given its view, loads configurations, and returns
 * the bootstrap result through showDeviceInfo.
 */
package com.android.devicecontrol.ui.settings;

import com.brimevia.services.newapiretrofit.models.BootstrapData;

/**
 * MVP Contract for settings fragments
 */

public class SettingsContract {
    public interface SettingsContractView {
        void showDeviceInfo(BootstrapData result);
    }
    public interface SettingsContractPresenter {
        void setView(SettingsContractView settingsContractView);
        void loadConfigurations();
    }

}
