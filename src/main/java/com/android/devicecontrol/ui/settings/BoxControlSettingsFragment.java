/*
 * Builds a one-column list of device values from the BootstrapData passed at creation. newInstance
 * stores the bootstrap in the fragment arguments, and onCreateView reads it back, turns it into
 * display strings and hands them to an OptionAdapter over the list view. With no bootstrap the
 * list holds a single no-data row; otherwise it holds exactly three rows: release cycle, locked
 * and debugging.
 */
package com.android.devicecontrol.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.R;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device values of a bootstrap, or that none came.
 */
public class BoxControlSettingsFragment extends Fragment {

    private static final String ARG_BOOTSTRAP = "EXTRA_BOOTSTRAP";

    /**
     * Keeping the bootstrap in the arguments rather than in a field lets the framework restore it
     * when it recreates the fragment.
     */
    public static BoxControlSettingsFragment newInstance(BootstrapData bootstrapData) {
        BoxControlSettingsFragment fragment = new BoxControlSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BOOTSTRAP, bootstrapData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.box_control_settings, container, false);
        // getArguments() is only set by newInstance, so the fragment must be built through it.
        BootstrapData bootstrapData = getArguments().getParcelable(ARG_BOOTSTRAP);
        List<String> items = new ArrayList<>();
        if (bootstrapData == null) {
            items.add(getString(R.string.no_device_data));
        } else {
            Device device = bootstrapData.getDevice();
            String release = device.getReleaseCycleLabel();
            // Each row fills device_value with a label and its value, and a null release label
            // shows release_not_available instead.
            items.add(getString(R.string.device_value, getString(R.string.release_cycle),
                    release != null ? release : getString(R.string.release_not_available)));
            items.add(getString(R.string.device_value, getString(R.string.locked_label),
                    getString(device.isLocked() ? R.string.yes : R.string.no)));
            items.add(getString(R.string.device_value, getString(R.string.debugging_label),
                    getString(device.isDebugging() ? R.string.yes : R.string.no)));
        }
        ListView lvValues = view.findViewById(R.id.lv_device_values);
        lvValues.setAdapter(new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, items));
        return view;
    }
}
