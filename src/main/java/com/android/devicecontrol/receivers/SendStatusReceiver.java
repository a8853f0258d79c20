/*
 * Handles two actions registered through BaseReceiver and forwards them to the service callback: a
 * status send, either periodic or on behalf of a remote action, and a lock status change.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.DeviceStatusRequestId;

public class SendStatusReceiver extends BaseReceiver {
    private static final String TAG = "SendStatusReceiver";

    private DeviceControlServiceCallback callback;

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    public SendStatusReceiver(DeviceControlServiceCallback callback, Handler workerHandler) {
        super(callback, null, workerHandler, "SEND_DEVICE_STATUS_PERIODIC", "CHANGE_LOCK_STATUS");
        this.callback = callback;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or unmatched action falls through both branches and does nothing.
            if (intent.getAction() != null && intent.getAction().equals("SEND_DEVICE_STATUS_PERIODIC")) {
                Log.i(TAG, "received action: " + intent.getAction());

                // With REMOTE_ACTION_ID present the status is tagged as answering a socket command
                // and carries that id; otherwise it counts as automatic polling.
                if (intent.hasExtra("REMOTE_ACTION_ID")) {
                    callback.sendDeviceStatus(DeviceStatusRequestId.SOCKET_COMMAND_RECEIVED, intent.getStringExtra("REMOTE_ACTION_ID"));
                } else {
                    callback.sendDeviceStatus(DeviceStatusRequestId.AUTOMATIC_POLLING);
                }
            } else if (intent.getAction() != null && intent.getAction().equals("CHANGE_LOCK_STATUS")) {
                // The lock change is delegated with a null first argument and both flags false.
                callback.lockUnlockDevice(null, false, false);
            }
        }
    };


}
