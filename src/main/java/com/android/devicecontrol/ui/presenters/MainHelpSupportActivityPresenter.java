/*
 * Loads the bootstrap configuration for the help and support screen and hands it to the view,
 * choosing an online or offline path from the connectivity provider's current status. Online, a
 * handshake (if needed) is followed by a bootstrap request. Both answer through onSuccess and
 * onError under a shared 10 second CountDownTimer that ends in the error path. Offline, the stored
 * bootstrap goes straight to performSuccess. The presenter registers with the provider under the
 * key MHAP in its constructor and is released in onDestroy; setView must come first, since the
 * result paths call the view.
 */
package com.android.devicecontrol.ui.presenters;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivityContract;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.RegisterPushServicesWork;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class MainHelpSupportActivityPresenter implements MainHelpAndSupportActivityContract.IMainHelpSupportActivityPresenter,
        IRepositoryResponse, ConnectivityProvider.INetworkCallback {
    MainHelpAndSupportActivityContract.IMainHelpSupportActivityView view;
    ConnectivityProvider connectivityProvider;
    private static final String TAG = "MainHelpSupportPresenter";

    private BootstrapData bootstrapData;

    public MainHelpSupportActivityPresenter() {
        connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
        connectivityProvider.addCallback(this, "MHAP");
    }

    @Override
    public void setView(MainHelpAndSupportActivityContract.IMainHelpSupportActivityView view) {
        this.view = view;
    }

    @Override
    public void loadConfigurations() {
        // While the provider is still checking, nothing happens here. Status values 1, 2 and 3 go
        // to the offline handlers, 0 starts the online request, and any other value is ignored.
        if(!ConnectivityProvider.isChecking) {
            switch (ConnectivityProvider.currentNetworkStatus) {
                case 1:
                    onNoInternet();
                    break;
                case 2:
                    onConnectedNoInternet();
                    break;
                case 3:
                    onServerNotReachable();
                    break;
                case 0:
                    onValidAndConnected();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the registration by the same key used in the constructor, then cancels the timer
        // so a pending timeout cannot reach the view after teardown.
        connectivityProvider.removeCallback("MHAP");
        connectivityProvider = null;
        timer.cancel();
    }


    private void performSuccess(BootstrapData bootstrapData) {
        // Offline data shown while an online request is pending is not overwritten by its timeout.
        timer.cancel();
        if (bootstrapData == null) { // nothing saved yet: shown as a failed load
            onError(null);
            return;
        }
        this.bootstrapData = bootstrapData;
        Utils.checkOpeningSocketConfigs(bootstrapData);
        // Push registration is queued with the configured platform and 0 as the second argument
        // only when a push config exists and is enabled; a missing push config skips it.
        if (bootstrapData.getConfigs().getPush() != null && bootstrapData.getConfigs().getPush().isEnabled()) {
            String platform = bootstrapData.getConfigs().getPush().getPlatform();
            Log.i(TAG, "Push notifications enabled, platform: " + platform);
            RegisterPushServicesWork.enqueueRequest(platform, 0);
        }
        // getConfigs() and getDevice() are dereferenced without checks, so a non-null bootstrap
        // must carry both.
        view.showConfigs(bootstrapData.getUi(), bootstrapData.getDevice(), bootstrapData.getConfigs().getHelp(), bootstrapData.getDevice().isLocked());
        // onNoInternet already shows this same text before calling here; the post on the main
        // looper shows it again 2000 ms later, after showConfigs has run.
        if(!Utils.isNetworkAvailableAndConnected()){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.showNetworkInfo("No network connection.");
                }
            }, 2000L);
        }
    }

    // Falls back to the error path if no response arrives within 10 seconds.
    private CountDownTimer timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(1)) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // When 10 seconds pass without a cancel, the timeout goes through onError(null), which
            // leaves an empty config view with the info message.
            onError(null);
        }
    };

    @Override
    public void onSuccess(Object o) {
        // Cancelling before the type check means the timer restarted in the else branch counts a
        // fresh 10 seconds for the bootstrap request.
        timer.cancel();
        if (o instanceof BootstrapData) {
            performSuccess((BootstrapData) o);
        } else {
            // Any other payload, such as a handshake result, is followed by the bootstrap request
            // with this presenter as the callback again, under a new timeout.
            timer.start();
            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error  error) {
        timer.cancel();
        // Null arguments clear the configs, and the lock flag is shown as false.
        view.showConfigs(null, null, null, false);
        view.showInfoMessageView();
        if (!Utils.isNetworkAvailableAndConnected()) {
            view.showNetworkInfo("No network connection.");
        }
    }


    @Override
    public void onValidAndConnected() {
        view.showNetworkInfo(null);
        timer.start();
        // Without a completed handshake the handshake runs first; its non-bootstrap result reaches
        // onSuccess, which then issues the bootstrap.
        if (Repository.getInstance().isHandshake())
            Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        else
            Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
    }

    @Override
    public void onConnectedNoInternet() {
        view.showNetworkInfo("No internet connection.");
        // loadOfflineBootstrap may return null, in which case performSuccess falls back to
        // onError.
        performSuccess( Repository.getInstance().loadOfflineBootstrap());
    }

    @Override
    public void onServerNotReachable() {
        view.showNetworkInfo("Unreachable server.");
        performSuccess( Repository.getInstance().loadOfflineBootstrap());
    }

    @Override
    public void onNoInternet() {
        view.showNetworkInfo("No network connection.");
        performSuccess( Repository.getInstance().loadOfflineBootstrap());
    }
}
