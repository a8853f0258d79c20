/*
 * Logs device identity, raises the handshake flag and resets background work on every broadcast it
 * gets, whatever the action. The setup-wizard-complete action also stores a flag for starting the
 * apps job and asks the update app to schedule periodic verification.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.CheckConnectivtyWork;
import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceControlBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Device booted device: " + Build.DEVICE);
        // Raised on every delivery, not only at boot, and before the work requests below are
        // enqueued.
        DeviceControl.setHandshake(true);
        Log.i(TAG, "Serial: " + Utils.getSerialNumber(DeviceControl.getInstance()));
        Log.i(TAG, "Mac address: " + NetworkUtils.getMacAddress("eth0"));

        if(intent.getAction() != null) {
            Log.i(TAG, "Received action: " + intent.getAction());
            if(intent.getAction().equals("com.brimevia.action.SETUP_WIZARD_COMPLETE")) {
                Preferences.saveBooleanPreference("START_APPS_JOB", true);
                Intent intentUpdate = new Intent("com.android.devicecontrol.TRIGGER_OTA_UPDATE");
                intentUpdate.putExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", true);
                intentUpdate.setPackage(DeviceControl.getInstance().getString(R.string.update_app_package));
                // The receiver permission equals the action name and the target is limited to the
                // package named in resources, so only that app, holding that permission, receives
                // it.
                DeviceControl.getInstance().sendBroadcast(intentUpdate, "com.android.devicecontrol.TRIGGER_OTA_UPDATE");
            }
        }

        // The cancel comes before the two enqueues so it cannot remove them; the connectivity
        // check is requested with a 15-minute delay.
        WorkUtils.cancelAll();
        WorkUtils.enqueueRequest("HandshakeWork", HandshakeWork.class);
        WorkUtils.enqueueDelayedRequest("CheckConnectivtyWork", CheckConnectivtyWork.class, 15, TimeUnit.MINUTES);
    }
}
