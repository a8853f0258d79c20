/*
 * Turns a push broadcast's extras into a RemotePushCommand and hands it to DeviceControlService as
 * a started-service intent extra, logging the command on the way.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.services.DeviceControlService;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        RemotePushCommand remotePushCommand = new RemotePushCommand();
        remotePushCommand.setDeviceId(intent.getStringExtra("device_id"));
        // Missing integer extras fall back to -1; for remote_action that becomes the string "-1",
        // so the action id is never null, while the two string extras can be.
        remotePushCommand.setActionType(intent.getIntExtra("remote_action_type", -1));
        remotePushCommand.setRemoteActionId(String.valueOf(intent.getIntExtra("remote_action", -1)));
        remotePushCommand.setRemoteSessionId(intent.getStringExtra("remote_session_id"));

        Intent intentService = DeviceControlService.newIntent(context);
        intentService.putExtra("EXTRA_RECEIVED_NOTIFICATION", remotePushCommand);
        Log.i(TAG, remotePushCommand.toString());
        context.startService(intentService);
    }
}
