/*
 * Serves app configuration to bound clients through an AIDL binder. A request first reads the
 * configs cached by the repository, and only when none are cached does it ask the repository to
 * fetch them from the API asynchronously. Either way the configs are turned into text and passed
 * to the caller's callback in a Bundle. An API error goes back as its title plus a numeric code.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;
import com.brimevia.wbcotalibrary.aidl.IWBCAppConfigsService;

public class AppsUpdateConfigsService extends Service {

    private static final String TAG = "AUConfigsService";

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Every binding gets this same stub instance, so all clients share one request handler.
        return binder;
    }

    private IWBCAppConfigsService.Stub binder = new IWBCAppConfigsService.Stub() {

        @Override
        public void getAppConfigurations(final IResponseAppConfigs iResponseAppConfigs) throws RemoteException {

            AppConfigs appConfig = Repository.getInstance().loadOfflineAppsConfigs();

            // A null cache result is the only trigger for a network fetch; a cached copy is
            // returned as is, without a refresh.
            if (appConfig == null) {
                Log.i(TAG, "No cached app configs, getting from api...");
                Repository.getInstance().getAppsConfigurations(new IRepositoryResponse() {
                    @Override
                    public void onSuccess(Object object) {
                        // The text sent is the model's toString output, the same form the cached
                        // branch sends, so the caller gets one format on both paths.
                        String json = ((AppConfigs) object).toString();

                        Log.i(TAG, "Received app configs: " + json);

                        processResponse(json, iResponseAppConfigs);
                    }

                    @Override
                    public void onError(Error error) {
                        try {
                            // The error code arrives as a string and is parsed into the integer
                            // the callback takes.
                            iResponseAppConfigs.onError(error.getTitle(), Integer.parseInt(error.getCode()));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                String json = appConfig.toString();

                Log.i(TAG, "Cached configs: " + json);

                processResponse(json, iResponseAppConfigs);
            }
        }

        private void processResponse(String json, IResponseAppConfigs iResponseAppConfigs) {
            Bundle bundle = new Bundle();
            // The caller reads the configs from the Bundle under the "JSON_RESPONSE" key.
            bundle.putString("JSON_RESPONSE", json);

            try {
                iResponseAppConfigs.onAppConfigurationsResult(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
    };
}
