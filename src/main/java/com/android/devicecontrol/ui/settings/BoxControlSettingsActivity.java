package com.android.devicecontrol.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.presenters.SettingsPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

/**
 * Settings example activity
 */
public class BoxControlSettingsActivity extends FragmentActivity
        implements SettingsContract.SettingsContractView {

    /**
     * Created in onCreate and never released here, so it lives as long as the activity.
     */
    SettingsContract.SettingsContractPresenter settingsContractPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_example);
        // The view must be set before loading, since the presenter reports back through
        // showDeviceInfo.
        settingsContractPresenter = new SettingsPresenter();
        settingsContractPresenter.setView(this);
        settingsContractPresenter.loadConfigurations();
    }

    @Override
    public void showDeviceInfo(BootstrapData result) {
        // Replace rather than add, so each new result swaps out the previous fragment instead of
        // stacking another. A result may arrive after the screen was left and its state saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsFragment,
                        BoxControlSettingsFragment.newInstance(result))
                .commitAllowingStateLoss();
    }

}
