/*
 * Turns incoming push messages into remote commands for the device control service, and registers
 * refreshed push tokens with the backend. A message's fields come either from a JSON object under
 * the "data" key or from flat keys in the payload. The resulting RemotePushCommand is sent to
 * DeviceControlService as an intent extra. A new token is forwarded only when the cached bootstrap
 * configuration enables push and names firebase as the platform.
 */
package com.android.devicecontrol.services;

import android.content.Intent;
import android.util.Log;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.FirebaseMessage1;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.repository.Repository;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.utils.GsonInstance;

import java.util.Map;

public class DCFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "DCMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        // Messages with an empty data payload are ignored and start nothing.
        if (data.size() > 0) {
            RemotePushCommand remotePushCommand = new RemotePushCommand();

            Log.i(TAG, "Message data payload: " + data);

            String json = data.get("data");

            if (json != null) {
                Log.i(TAG, "data: " + json);
                Gson gson = GsonInstance.getInstance().getGson();
                FirebaseMessage1 firebaseMessage = gson.fromJson(json, FirebaseMessage1.class);

                remotePushCommand.setDeviceId(firebaseMessage.getDevice_id());
                remotePushCommand.setActionType(firebaseMessage.getRemote_action_type());
                // Concatenating with "" turns the action into a string; in the flat-key branch a
                // missing key yields the text "null" rather than a null value.
                remotePushCommand.setRemoteActionId("" + firebaseMessage.getRemote_action());
                remotePushCommand.setRemoteSessionId(firebaseMessage.getRemote_session_id());
            } else {
                remotePushCommand.setDeviceId(data.get("device_id"));
                // A missing action type becomes -1; a present one must be a decimal integer string
                // to parse.
                remotePushCommand.setActionType(data.get("remote_action_type") != null ?
                        Integer.parseInt(data.get("remote_action_type")) : -1);
                remotePushCommand.setRemoteActionId("" + data.get("remote_action"));
                remotePushCommand.setRemoteSessionId(data.get("remote_session_id"));
            }

            Log.i(TAG, "Notification to send: " + remotePushCommand.toString());

            // The service intent is built from the application instance, not from this service.
            Intent intentService = DeviceControlService.newIntent(DeviceControl.getInstance());
            intentService.putExtra("EXTRA_RECEIVED_NOTIFICATION", remotePushCommand);
            Log.i(TAG, remotePushCommand.toString());
            startService(intentService);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token: " + token);

        BootstrapData bootstrapData = Repository.getInstance().loadOfflineBootstrap();

        // Each step of the chain is null-checked before use, so a missing bootstrap, configs or
        // push section simply skips registration; the platform match ignores case, so "Firebase"
        // also passes.
        if (bootstrapData != null && bootstrapData.getConfigs() != null &&
                bootstrapData.getConfigs().getPush() != null &&
                bootstrapData.getConfigs().getPush().isEnabled() &&
                bootstrapData.getConfigs().getPush().getPlatform() != null &&
                bootstrapData.getConfigs().getPush().getPlatform().equalsIgnoreCase("firebase")) {

            PushyData pushyData = new PushyData();
            pushyData.setNotificationId(token);
            // Passing null as the callback means the outcome of the upload is not observed here.
            Repository.getInstance().putPushyData(pushyData, null);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.i(TAG, "On deleted messages...");
    }
}
