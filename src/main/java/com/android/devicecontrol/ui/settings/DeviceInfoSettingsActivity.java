/*
 * Hosts the device-info settings screen. On creation it makes a SettingsInfoPresenter, registers
 * itself as its view and asks for configs, and each showDeviceInfo call swaps in a fresh
 * DeviceInfoSettingsFragment. The fragment's Refresh option comes back through onConfigsLoad,
 * which reruns the same load, and onDestroy releases the presenter.
 */
package com.android.devicecontrol.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.devicecontrol.R;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.ui.presenters.SettingsInfoPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

public class DeviceInfoSettingsActivity extends FragmentActivity implements
        SettingsInfoContract.SettingsInfoContractView,
        DeviceInfoSettingsFragment.IConfigsLoader {

    SettingsInfoContract.SettingsInfoContractPresenter settingsContractPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_example);
        settingsContractPresenter = new SettingsInfoPresenter();
        // setView comes before loadConfigs so the presenter already has a view when results come
        // back.
        settingsContractPresenter.setView(this);
        settingsContractPresenter.loadConfigs();
    }

    /**
     * Each call rebuilds the fragment from scratch, so a refresh replaces the whole screen with
     * the new data and status. A result may arrive after the screen was left and its state saved.
     */
    @Override
    public void showDeviceInfo(BootstrapData result,
                               ConnectionInfo connectionInfo,
                               int status) {
        if(getSupportFragmentManager() != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsFragment,
                            DeviceInfoSettingsFragment.newInstance(result, connectionInfo, status))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigsLoad() {
        // Reached from the fragment's Refresh option; it repeats the load done in onCreate.
        settingsContractPresenter.loadConfigs();
    }

    @Override
    public void onDestroy() {
        settingsContractPresenter.onDestroy();
        // Cleared after the presenter is told to shut down, so this activity keeps no reference to
        // it.
        settingsContractPresenter = null;
        super.onDestroy();
    }
}
