/*
 * Lets a bound client ask which apps need installing or updating, starts those installs and then
 * streams install progress back. checkAppsToUpdate queries the repository, keeps the client's
 * callback in a field, broadcasts the APK list for installation and reports how many installs were
 * started. Each install outcome later arrives as a start command carrying an "INSTALLATION_RESULT"
 * extra. onStartCommand turns that outcome into a progress or error call on the kept callback. The
 * binding flag and the success counter are static, so they are shared by every instance of the
 * service.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.wbcotalibrary.aidl.IResponseUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCAppUpdatesService;

import java.util.ArrayList;
import java.util.List;

public class AppsUpdateService extends Service {

    private static final String TAG = "AppsUpdateService";
    /**
     * Set in onBind and cleared in onUnbind; results that arrive while no client is bound are
     * dropped and the service stops itself.
     */
    private static boolean isBound;
    private static int progress; // The number of successfully installed apps

    private IResponseUpdateCallback iResponseUpdate;
    private IWBCAppUpdatesService.Stub binder = new IWBCAppUpdatesService.Stub() {

        @Override
        public void checkAppsToUpdate(final IResponseUpdateCallback iResponseUpdateCallback) throws RemoteException {
            // While a handshake is in progress no check is made, and the caller gets the generic
            // null-error reply from proceedErrorResponse instead.
            if (!DeviceControl.isIsHandshake()) {
                Log.i(TAG, "Checking apps to update...");

                Repository.getInstance().checkAppsToInstallOrUpdate(new IRepositoryResponse() {
                    @Override
                    public void onSuccess(Object object) {
                        List apps = (List) object;
                        Log.i(TAG, "Found " + (apps != null ? apps.size() : 0) + " apps");

                        // The callback is kept even when nothing needs installing, so later
                        // install results still have a target.
                        iResponseUpdate = iResponseUpdateCallback;

                        if (apps != null && !apps.isEmpty()) {

                            ArrayList installList =
                                    Utils.extractApkUrlsToInstall(apps, true);

                            Log.i(TAG, "Apps to install: " + installList.size());

                            if (!installList.isEmpty()) {
                                // Reset only when a new batch starts, so onProgress counts from 1
                                // for each batch: with three APKs, three successful results report
                                // 1, 2, 3.
                                progress = 0;

                                Log.i(TAG, "Sending broadcast installation...");
                                Intent intent = new Intent("INSTALL_OR_UPDATE_APPS");
                                intent.putParcelableArrayListExtra("EXTRA_APK_URL", installList);
                                sendBroadcast(intent);
                            }

                            Log.i(TAG, "Sending result...");
                            try {
                                iResponseUpdateCallback.onUpdateResult(installList.size());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.i(TAG, "Empty list to send...");

                            try {
                                iResponseUpdateCallback.onUpdateResult(0);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Error error) {
                        proceedErrorResponse(error, iResponseUpdateCallback);
                    }
                });
            } else {
                proceedErrorResponse(null, iResponseUpdateCallback);
            }
        }

        @Override
        public void checkConfigurations(IResponseUpdateCallback iResponseUpdateCallback) throws RemoteException {

        }

    };

    private void proceedErrorResponse(Error error, IResponseUpdateCallback iResponseUpdateCallback) {
        try {
            if (error != null) {
                Log.i(TAG, "Error is not null, sending response...");
                // The API status string is parsed into the integer error code.
                iResponseUpdateCallback.onError(error.getTitle(), Integer.parseInt(error.getStatus()));
            } else {
                Log.i(TAG, "Error is null, sending response...");
                // Code 0 with a fixed message marks a reply that has no API error behind it, such
                // as a check refused during a handshake.
                iResponseUpdateCallback.onError("Error is null from API", 0);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started thread: ");

        // Either no client is listening or the intent is not an install result, so there is
        // nothing to report.
        if (!isBound || !intent.hasExtra("INSTALLATION_RESULT")) {
            stopSelf();
        } else {
            Log.i(TAG, "Received installation result: " + intent.getIntExtra("INSTALLATION_RESULT", 0));

            if (iResponseUpdate != null) {
                // A result of 0 counts as a success; any other value is reported as an
                // installation error with code 0 and leaves progress unchanged.
                if (intent.getIntExtra("INSTALLATION_RESULT", 0) == 0) {
                    progress++;
                    try {
                        iResponseUpdate.onProgress(progress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        iResponseUpdate.onError("Installation error", 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        // Dropping the callback keeps later results from reaching a client through a destroyed
        // instance.
        iResponseUpdate = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        isBound = false;
        return super.onUnbind(intent);
    }
}
