/*
 * Exercises two bound services in-process under Robolectric. The app-updates service takes an app
 * list from the mocked backend, downloads and installs each APK, and reports through a callback.
 * The configs service answers from an offline copy kept by AppsConfigsWork, and otherwise from the
 * backend. Callback events are recorded as strings in the shared `calls` list and asserted in
 * order. `serve` registers the backend answers that both services read.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.resetConnectivityProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.testing.TestWorkerBuilder;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.works.AppsConfigsWork;
import com.android.devicecontrol.works.SelfUpdateWork;
import com.android.devicecontrol.works.WorkTestSupport;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;
import com.brimevia.wbcotalibrary.aidl.IResponseUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCAppConfigsService;
import com.brimevia.wbcotalibrary.aidl.IWBCAppUpdatesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class UpdateAppServicesTest extends WorkTestSupport {
    /**
     * The binder callbacks append here while the test thread polls it in `await`, so the list must
     * tolerate concurrent reads and writes.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    public void appsFromTheBackendAreInstalledOneByOneByTheRunningServiceAndReportedToTheUpdateApp() throws Exception {
        DeviceControl.setHandshake(false);
        resetConnectivityProvider();
        // Two apps, so the expected trace is one `onUpdateResult 2` followed by one `onProgress`
        // per installed app.
        serve("update/apps", "{'data':{'apps':[{'packageName':'com.example.player','versionCode':'3','apkPath':'http://127.0.0.1:18080/player.apk'},"
                + "{'packageName':'com.example.radio','versionCode':'2','apkPath':'http://127.0.0.1:18080/radio.apk'}]}}");
        serve("player.apk", "APK");
        serve("radio.apk", "APK");
        // The service is built from the same intent the application queued at start and then given
        // a start command, so the running service exists during the update.
        Intent applicationStart = shadowOf((Application) context).getNextStartedService();
        ServiceController<DeviceControlService> deviceControl = Robolectric.buildService(DeviceControlService.class, applicationStart).create().startCommand(0, 1);
        // A work's App: its callback is not running
        App workApp = new App(TestWorkerBuilder.from(context, SelfUpdateWork.class, Executors.newSingleThreadExecutor()).build(),
                new Handler(Looper.getMainLooper())).init();
        ServiceController<AppsUpdateService> controller = Robolectric.buildService(AppsUpdateService.class).create();
        // `asInterface` on a local binder returns the stub object itself, so calls run directly
        // rather than through real IPC.
        IWBCAppUpdatesService service = IWBCAppUpdatesService.Stub.asInterface(controller.get().onBind(new Intent()));

        service.checkAppsToUpdate(updateCallback());
        // Each APK is downloaded and committed in turn; the host's installer reports each session.
        await(() -> installationResults().size() == 2);
        // Each recorded result must report code 0. It is then handed back to the update service as
        // a start command, which is how the installer's outcome reaches it.
        for (Intent result : installationResults()) {
            assertEquals(0, result.getIntExtra("INSTALLATION_RESULT", -1));
            controller.get().onStartCommand(result, 0, 1);
        }
        // The count comes before any progress, and progress counts up by one for each app.
        assertEquals(Arrays.asList("onUpdateResult 2", "onProgress 1", "onProgress 2"), calls);
        assertEquals(2, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The error round below runs with the work's App and the running service both gone.
        workApp.destroy();
        deviceControl.destroy();

        // The HTTP status is 500, but the callback expects 503, the status given inside the error
        // body, along with its title.
        serve("update/apps", 500, "{'error':{'status':'503','code':'7','title':'Backend down'}}");
        service.checkAppsToUpdate(updateCallback());
        await(() -> calls.contains("onError Backend down 503"));
    }

    /**
     * Started-service intents accumulate, so this returns every session reported so far. Intents
     * without the `INSTALLATION_RESULT` extra are ignored.
     */
    private List<Intent> installationResults() {
        return shadowOf((Application) context).getAllStartedServices().stream()
                .filter(intent -> intent.hasExtra("INSTALLATION_RESULT")).collect(Collectors.toList());
    }

    private IResponseUpdateCallback updateCallback() {
        // Each callback method turns its event into one string, such as `onProgress 2`, so a whole
        // run can be compared as a list.
        return new IResponseUpdateCallback.Stub() {
            @Override
            public void onUpdateResult(int count) {
                calls.add("onUpdateResult " + count);
            }

            @Override
            public void onError(String message, int code) {
                calls.add("onError " + message + " " + code);
            }

            @Override
            public void onProgress(int done) {
                calls.add("onProgress " + done);
            }
        };
    }

    @Test
    public void configsComeFromTheOfflineCopyThatAppsConfigsWorkKeepsElseFromTheBackend() throws Exception {
        IWBCAppConfigsService service = IWBCAppConfigsService.Stub.asInterface(
                Robolectric.buildService(AppsUpdateConfigsService.class).create().get().onBind(new Intent()));
        serve("update/apps/configs", "{'data':{'apps':[{'packageName':'first'}]}}");
        // The first call has no offline copy yet, so the answer comes from the backend.
        assertTrue(configs(service).contains("first"));

        // The backend now answers differently, yet the service still returns `first`. It keeps
        // answering from its copy until AppsConfigsWork refreshes it.
        serve("update/apps/configs", "{'data':{'apps':[{'packageName':'second'}]}}");
        assertTrue(configs(service).contains("first"));
        realWorkers.add(AppsConfigsWork.class.getName());
        WorkUtils.enqueuePeriodicRequest(AppsConfigsWork.class.getSimpleName(), AppsConfigsWork.class, 6, TimeUnit.HOURS);
        // `String.valueOf` turns a null copy into the text "null", so polling does not fail before
        // the work has saved anything.
        await(() -> String.valueOf(Repository.getInstance().loadOfflineAppsConfigs()).contains("second"));
        assertTrue(configs(service).contains("second"));
    }

    /**
     * Blocks until the first answer arrives. That answer is either the bundle's `JSON_RESPONSE`
     * text or `error` followed by the title, so failures show up in the returned string.
     */
    private String configs(IWBCAppConfigsService service) throws Exception {
        List<String> answer = new CopyOnWriteArrayList<>();
        service.getAppConfigurations(new IResponseAppConfigs.Stub() {
            @Override
            public void onError(String title, int code) {
                answer.add("error " + title);
            }

            @Override
            public void onAppConfigurationsResult(Bundle bundle) {
                answer.add(bundle.getString("JSON_RESPONSE"));
            }
        });
        await(() -> !answer.isEmpty());
        return answer.get(0);
    }
}
