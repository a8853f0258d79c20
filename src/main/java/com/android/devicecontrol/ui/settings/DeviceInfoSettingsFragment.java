/*
 * Shows device and connection details on a settings screen with a single Refresh option. The
 * factory packs the bootstrap data, connection info and status into arguments, onCreate unpacks
 * them, and onCreateView fills the layout from them plus device-wide sources such as the serial
 * number, the eth0 MAC address and the build display string. Choosing Refresh shows the progress
 * bar and calls the host's onConfigsLoad, and the host then replaces this fragment with a new one,
 * so the screen is rebuilt rather than updated in place.
 */
package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.presenters.SettingsInfoPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfoSettingsFragment extends Fragment {

    private static final String ARG_BOOTSTRAP = "EXTRA_BOOTSTRAP";

    private static final String ARG_CONNECTION_INFO = "EXTRA_ARG_SUCCESS";
    /**
     * Key under which the host activity's launching intent may carry a Card; whether that Card is
     * present decides if the detail rows get filled.
     */
    public static final String EXTRA_CARD_ITEM = "EXTRA_CARD_ITEM";
    private static final String ARG_STATUS = "EXTRA_ARG_STATUS";

    View view;
    ListView lvItems;

    ImageView imBackEnd;
    ImageView imSocket;
    ImageView imPush;

    View infoPreference;
    View infoMacPreference;
    View infoBuildPreference;
    View releaseBuildPreference;
    View deviceControlInfo;

    ProgressBar progressBar;

    BootstrapData bootstrapData;
    ConnectionInfo connectionInfo;
    int connectionSocketStatus;
    TextView txStatusTitle;
    int status;

    public DeviceInfoSettingsFragment() {}

    /**
     * Puts all three inputs in the arguments bundle rather than only in fields, so the framework
     * can restore them when it recreates the fragment.
     */
    public static DeviceInfoSettingsFragment newInstance(BootstrapData bootstrapData,
                                                         ConnectionInfo connectionInfo,
                                                         int status) {
        DeviceInfoSettingsFragment fragment = new DeviceInfoSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BOOTSTRAP, bootstrapData);
        args.putParcelable(ARG_CONNECTION_INFO, connectionInfo);
        args.putInt(ARG_STATUS, status);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onAttach; Refresh clicks reach the host through it.
     */
    public IConfigsLoader mlistener;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The host must be a DeviceInfoSettingsActivity; attaching to any other context makes this
        // cast throw a ClassCastException.
        mlistener = (DeviceInfoSettingsActivity) context;
    }

    @Override
    public void onDetach () {
        super.onDetach();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields keep their defaults: null data, null connection info and
        // status 0.
        if (getArguments() != null) {
            bootstrapData = getArguments().getParcelable(ARG_BOOTSTRAP);
            connectionInfo = getArguments().getParcelable(ARG_CONNECTION_INFO);
            status = getArguments().getInt(ARG_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.device_info_settings, container, false);
        infoPreference = view.findViewById(R.id.serial_info);
        infoMacPreference =  view.findViewById(R.id.mac_info);
        infoBuildPreference =  view.findViewById(R.id.build_info);
        releaseBuildPreference =  view.findViewById(R.id.release_info);
        deviceControlInfo =  view.findViewById(R.id.dev_control_info);

        txStatusTitle = view.findViewById(R.id.status_title);

        lvItems = view.findViewById(R.id.lv_options);
        List<String> items = new ArrayList<>();
        // The list holds one entry, so any click on it is a refresh request.
        items.add(getString(R.string.refresh));
        OptionAdapter itemAdapter = new OptionAdapter(getActivity(),
                R.layout.custom_preference_item_info, items);
        lvItems.setAdapter(itemAdapter);

        progressBar = view.findViewById(R.id.progress);
        // The bar starts hidden and is shown only while a refresh is pending; the replacement
        // fragment starts with it hidden again.
        showProgress(false);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The bar is not hidden here; it clears when the host replaces this fragment with
                // a fresh one.
                showProgress(true);
                mlistener.onConfigsLoad();
            }
        });

        TextView txDate = view.findViewById(R.id.subtitle_1);
        // The time is taken when the view is built, so after a refresh it shows when the
        // replacement was created, e.g. 14:05:09.
        txDate.setText(getString(R.string.refreshed_at,
                new SimpleDateFormat("HH:mm:ss").format(new Date())));

        // Without a Card extra, the detail rows, status icons and status title keep their layout
        // defaults; only the date and the Refresh option are set.
        Card card =  getActivity().getIntent().getParcelableExtra(EXTRA_CARD_ITEM);
        if(card != null) {
            TextView txTitle = view.findViewById(R.id.title);
            txTitle.setText(getString(R.string.card_item_info_title).toUpperCase());

            TextView txSubTitle = view.findViewById(R.id.subtitle);
            txSubTitle.setText(card.subTitle);

            TextView txSerialTitle = infoPreference.findViewById(R.id.tx_info_title);
            txSerialTitle.setText(R.string.serial_label);
            TextView txSerialInfo = infoPreference.findViewById(R.id.tx_info);
            txSerialInfo.setText(Utils.getSerialNumber(DeviceControl.getInstance()));

            TextView txMacTitle = infoMacPreference.findViewById(R.id.tx_info_title);
            txMacTitle.setText(R.string.mac_label);
            TextView txMacInfo = infoMacPreference.findViewById(R.id.tx_info);
            txMacInfo.setText(NetworkUtils.getMacAddress("eth0"));

            TextView txBuildTitle = infoBuildPreference.findViewById(R.id.tx_info_title);
            txBuildTitle.setText(R.string.build_number_label);
            TextView txBuildInfo = infoBuildPreference.findViewById(R.id.tx_info);
            txBuildInfo.setText(Build.DISPLAY);

            TextView txControlTitle = deviceControlInfo.findViewById(R.id.tx_info_title);
            txControlTitle.setText(R.string.device_control_vn);
            TextView txControlInfo = deviceControlInfo.findViewById(R.id.tx_info);
            txControlInfo.setText("2.0.73.8");

            TextView txReleaseTitle = releaseBuildPreference.findViewById(R.id.tx_info_title);
            txReleaseTitle.setText(R.string.release_cycle);
            TextView txReleaseInfo = releaseBuildPreference.findViewById(R.id.tx_info);

            imBackEnd = view.findViewById(R.id.icon_backend);
            imSocket = view.findViewById(R.id.icon_socket);
            imPush = view.findViewById(R.id.icon_push);
            // Each of the three connection states picks its icon through getColorDrawable.
            imBackEnd.setImageDrawable(getColorDrawable(connectionInfo.getBackendConnection()));
            imSocket.setImageDrawable(getColorDrawable(connectionInfo.getSocketConnection()));
            imPush.setImageDrawable(getColorDrawable(connectionInfo.getPushNotifications()));

            // There is no default branch, so a status not listed here leaves the title text from
            // the layout.
            switch (status) {
                case SettingsInfoPresenter.OFFLINE:
                    txStatusTitle.setText(getString(R.string.status_offline).toUpperCase());
                    break;
                case SettingsInfoPresenter.GOOD:
                    txStatusTitle.setText(R.string.connected);
                    break;
                // Both server-side failures show the same message.
                case SettingsInfoPresenter.UNREACHABLE_SERVER:
                case SettingsInfoPresenter.HANDSHAKE_FAILED:
                    txStatusTitle.setText(R.string.support_unavailable);
                    break;
                case SettingsInfoPresenter.CONNECTED_NO_INTERNET:
                    txStatusTitle.setText(getString(R.string.status_no_internet));
                    break;
            }

            // The release row falls back to the not-available text when either the bootstrap data
            // or its release label is null.
            if(bootstrapData != null) {
                String version = bootstrapData.getDevice().getReleaseCycleLabel();
                if(version != null) {
                    txReleaseInfo.setText(version);
                } else {
                    txReleaseInfo.setText(getString(R.string.release_not_available));
                }
            } else {
                txReleaseInfo.setText(getString(R.string.release_not_available));
            }
        }
        // Focus goes to the option list so key navigation starts on the Refresh entry.
        lvItems.requestFocus();
        return view;
    }

    private void showProgress(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a connection state to an icon: -1 red, 0 yellow, 1 green, 3 grey; any other value, such
     * as 2, keeps the comm_mode default. The drawable is loaded with a null theme.
     */
    private Drawable getColorDrawable(int connectionState){
        int colorId = R.drawable.comm_mode;
        switch (connectionState) {
            case -1:
                colorId = R.drawable.comm_red;
                break;
            case 0:
                colorId = R.drawable.comm_yellow;
                break;
            case 1:
                colorId = R.drawable.comm_green;
                break;
            case 3:
                colorId = R.drawable.comm_grey;
                break;
        }

        return ResourcesCompat.getDrawable(getResources(), colorId, null);
    }

    /**
     * Implemented by the host activity; onConfigsLoad is the only way this fragment asks for fresh
     * data.
     */
    public interface IConfigsLoader {
        void onConfigsLoad();
    }

}
