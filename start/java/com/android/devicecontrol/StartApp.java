/*
 * Runs the app end to end under Robolectric as a scripted session. It starts a socket.io server on
 * port 18081, sets up a validated network and one Wi-Fi scan result, and installs a WorkManager
 * that records which workers run. It then sends BOOT_COMPLETED and keeps pumping the main looper,
 * started services and enqueued work in real-time loops, forcing delayed and periodic work to run
 * once after the "15 minutes later" step. A socket command follows, and then the launcher and card
 * screens are opened and rendered to PNG files. State shared between loop passes lives in the
 * service controller map, the set of workers seen and the set of workers whose delay was already
 * forced.
 */
package com.android.devicecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.services.DeviceControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.socketio.SocketIoStandIn;

/**
 * The app's start (README, scripts/start.sh): Robolectric is the host. It runs the app as Android
 * would against the stand-ins (the backend that start.sh runs on port 18080, the socket.io
 * stand-in started here on 18081): the application, BOOT_COMPLETED, the work and the services that
 * follow (each once), a remote-assistance command over the socket, then the launcher screen and
 * the screens its cards open. Each screen is saved as a PNG under target/screens and the log is
 * printed. It is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    private final Context app = DeviceControl.getInstance();
    /**
     * One controller per service component, reused so that later start intents reach the same
     * service instance.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A concurrent set, because the factory is called on WorkManager's executor thread while
     * runDelayedWork reads the set on the test thread.
     */
    private final Set<String> workersRun = ConcurrentHashMap.newKeySet();
    /**
     * Workers whose delay has already been forced; add returning false stops a second forcing.
     */
    private final Set<String> delaysMet = new HashSet<>();
    /**
     * False until the "15 minutes later" step; until then constraints are met but no delays are.
     */
    private boolean delaysPassed;

    @Test
    public void start() throws Exception {
        // Robolectric's log goes to stdout so the session log is printed.
        ShadowLog.stream = System.out;
        SocketIoStandIn socket = new SocketIoStandIn(18081).start();
        setUpNetworkAndWifi();
        WorkerFactory recordingFactory = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(@NonNull Context context, @NonNull String workerClassName, @NonNull WorkerParameters parameters) {
                // Records the class name and returns null so the default factory builds the real
                // worker.
                workersRun.add(workerClassName);
                return null; // the default factory makes the worker
            }
        };
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setWorkerFactory(recordingFactory)
                .build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);

        step("BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 20 real seconds, in which only work with no pending delay runs.
        runFor(20);
        step("15 minutes later");
        // From here on, runDelayedWork forces each delayed or periodic work once, provided its
        // worker has not run yet.
        delaysPassed = true;
        runFor(10);

        step("remote-assistance command (send status) from the socket.io stand-in");
        Map<String, Object> command = new HashMap<>();
        command.put("request_id", "start-1");
        command.put("action_type", DeviceControlService.ACTION_SEND_STATUS);
        // The command is broadcast to every connected client, so it reaches the app only if the
        // app connected during the earlier loops.
        socket.sendCommand(command);
        runFor(5);
        System.out.println("socket.io stand-in received: " + socket.received);

        step("launcher screen");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent for this package gives the first screen, whose cards are clicked
        // below.
        Activity help = open(launch);
        runFor(3);
        save(help.getWindow().getDecorView(), "help");
        for (String card : new String[]{"Device info", "Settings", "Getting started"}) {
            step("card " + card);
            click(help, card);
            // Each card's click starts an activity that Robolectric only records; it is taken from
            // the shadow and built here.
            Intent next = shadowOf(help).getNextStartedActivity();
            Activity screen = open(next);
            runFor(3);
            save(screen.getWindow().getDecorView(), card.toLowerCase().replace(' ', '_'));
        }
        step("card Pairing code");
        click(help, "Pairing code");
        runFor(3);
        // Pairing code shows a dialog rather than a screen, and the dialog is saved only if one
        // appeared.
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            save(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "pairing_code");
        socket.stop();
    }

    /** A validated network and one Wi-Fi network in range. */
    private void setUpNetworkAndWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        // The active network gets the VALIDATED capability.
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:01", "", -50, 2412)));
    }

    /** Runs the main looper, the services started and the work enqueued, for that many seconds. */
    private void runFor(int seconds) throws Exception {
        // Runs on wall-clock time, not the looper's virtual clock. Each pass idles the main looper
        // for 100 ms of virtual time, then sleeps 50 ms of real time so background threads make
        // progress.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            startServices();
            runDelayedWork();
            // Discovery is ended at once with a finished broadcast, so code waiting for it gets
            // its result without a real scan.
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            Thread.sleep(50);
        }
    }

    private void startServices() {
        Intent intent;
        // Drains every service intent started since the last pass.
        while ((intent = shadowOf(DeviceControl.getInstance()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent());
            // A new service is built when the component has no controller yet, or when the stored
            // service's getApplication() returns null.
            if (controller == null || controller.get().getApplication() == null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    controller = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent(), controller);
            }
            // Every start uses flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * The network is there for work that waits for it; once delaysPassed, work waiting for its
     * delay or period runs once, if its worker has not run yet.
     */
    private void runDelayedWork() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Only ENQUEUED work is considered; running or finished work is left alone.
        List<WorkInfo> waiting = WorkManager.getInstance(app)
                .getWorkInfos(WorkQuery.fromStates(Collections.singletonList(WorkInfo.State.ENQUEUED))).get();
        for (WorkInfo work : new ArrayList<>(waiting)) {
            // The worker name is the first tag containing a dot, since WorkManager tags each
            // request with its worker's class name. Work with no such tag gets "".
            String worker = work.getTags().stream().filter(tag -> tag.contains(".")).findFirst().orElse("");
            // Constraints are marked met on every pass for every waiting work, before the delay
            // check.
            driver.setAllConstraintsMet(work.getId());
            // Example: a periodic work whose worker already ran gets its constraints met but no
            // period forced, so it waits for its real period.
            if (!delaysPassed || workersRun.contains(worker) || !delaysMet.add(worker))
                continue;
            // Periodic work needs its period marked met; one-time work needs its initial delay
            // marked met.
            if (work.getPeriodicityInfo() != null)
                driver.setPeriodDelayMet(work.getId());
            else
                driver.setInitialDelayMet(work.getId());
        }
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The parent of the first matching view is clicked, as the text sits inside the clickable
        // card; if nothing matches, nothing happens.
        if (!found.isEmpty())
            ((View) found.get(0).getParent()).performClick();
    }

    private static void save(View view, String name) throws Exception {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // Width is exact and height is at most the screen height, so content taller than the
        // screen is cut to it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        // The bitmap uses the measured height, which may be less than the screen's.
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use; a PNG of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved: " + file);
    }

    private static void step(String what) {
        System.out.println("\n== start: " + what);
    }
}
