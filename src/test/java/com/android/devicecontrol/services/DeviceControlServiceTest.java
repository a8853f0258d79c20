/*
 * Tests DeviceControlService and DCFirebaseMessagingService against a MockWebServer backend. The
 * backend records "METHOD path body" and answers every path with a null data body, except "lock",
 * which gets whatever lockAnswer holds at that moment. Commands reach the code by broadcast, push
 * message, service intent, socket command or worker. Each test then waits for the backend request,
 * socket event, toast or preference it expects. setUp resets the clients and the connectivity
 * provider, takes the application's own service start, and waits for the connectivity check to
 * settle. tearDown destroys any service a test started and stops the backend.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.dispatcher;
import static com.android.devicecontrol.TestSupport.resetBackendClients;
import static com.android.devicecontrol.TestSupport.resetConnectivityProvider;
import static com.android.devicecontrol.TestSupport.saveBootstrap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.testing.TestWorkerBuilder;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.CheckLockStatusWork;
import com.android.devicecontrol.works.LockUnlockGracePeriodWork;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.socketio.SocketIoStandIn;

/**
 * Push commands, the remote-assistance socket, the status report and the lock, against a backend
 * on box_services_url's port and the socket.io stand-in on socket_url's port.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlServiceTest {
    private final Context context = DeviceControl.getInstance();
    private final MockWebServer backend = new MockWebServer();
    /** "METHOD path body" of each request the backend received. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read by the dispatcher thread on each lock request, so reassigning it between steps changes
     * the next lock answer.
     */
    private String lockAnswer = "{\"data\":{\"locked\":false,\"message\":\"\"}}";
    /**
     * Null until startService runs, and tearDown destroys it only when it is set.
     */
    private ServiceController<DeviceControlService> service;
    /** The application's start of DeviceControlService. */
    private Intent applicationStart;

    @Before
    public void setUp() throws Exception {
        resetBackendClients();
        resetConnectivityProvider();
        backend.setDispatcher(dispatcher(request -> {
            String path = request.getPath().substring(1);
            // Reading the body consumes it. A GET gives an empty body, as in "GET lock ", which
            // prefix matching still finds.
            requests.add(request.getMethod() + " " + path + " " + request.getBody().readUtf8());
            return new MockResponse().setBody(path.equals("lock") ? lockAnswer : "{\"data\":null}");
        }));
        backend.start(18080);
        // Shadow started-service intents are handed out oldest first. Taking this one here means
        // later nextStartedService calls return only starts the test caused.
        applicationStart = nextStartedService();
        // Network state settled before the service starts, so that only commands move the socket.
        ConnectivityProvider.getInstance(context);
        await(() -> !ConnectivityProvider.isChecking);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        backend.shutdown();
    }

    /**
     * Returns the first recorded request that begins with the given prefix, or null. The prefix
     * may include the body, as in "PUT socket/set {\"status\":1}".
     */
    private String request(String start) {
        for (String request : requests) {
            if (request.startsWith(start))
                return request;
        }
        return null;
    }

    private Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static RemotePushCommand command(Intent intent) {
        // The extra under which the service and the push paths carry the RemotePushCommand.
        return intent.getParcelableExtra("EXTRA_RECEIVED_NOTIFICATION");
    }

    private void startService(Intent intent) {
        // Creates the service and delivers the intent with start id 1. The grace-period test later
        // reuses the controller with start id 2.
        service = Robolectric.buildService(DeviceControlService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushBroadcastRunsItsCommandInTheService() throws Exception {
        Intent push = new Intent("com.android.devicecontrol.PUSH_COMMAND").setPackage(context.getPackageName())
                .putExtra("device_id", "box-1").putExtra("remote_action_type", DeviceControlService.ACTION_SEND_STATUS)
                .putExtra("remote_action", 7).putExtra("remote_session_id", "session-1");
        // The broadcast is restricted to the app's package, and idling the main looper runs the
        // receiver.
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStartedService();
        assertEquals(DeviceControlService.class.getName(), started.getComponent().getClassName());
        // The integer extra 7 arrives in the command as the string "7".
        assertEquals("7", command(started).getRemoteActionId());

        startService(started);
        await(() -> request("PUT status/set") != null);
        // Starting the service with that intent sends a status whose reason is the remote action
        // id.
        assertTrue(request("PUT status/set").contains("\"reason\":\"7\""));
    }

    @Test
    public void pushMessagesOfBothShapesReachTheService() {
        DCFirebaseMessagingService messaging = Robolectric.buildService(DCFirebaseMessagingService.class).get();
        Bundle json = new Bundle();
        // The JSON shape nests everything as a string under "data", with numbers for the action
        // fields. The flat shape carries the same keys as separate string extras.
        json.putString("data", "{\"device_id\":\"box-1\",\"remote_action_type\":25,\"remote_action\":3,\"remote_session_id\":\"s1\"}");
        Bundle flat = new Bundle();
        flat.putString("device_id", "box-2");
        flat.putString("remote_action_type", "2");
        flat.putString("remote_action", "4");
        flat.putString("remote_session_id", "s2");

        // Called directly on an unstarted service. Each message should produce one service start
        // carrying its command.
        messaging.onMessageReceived(new RemoteMessage(json));
        RemotePushCommand first = command(nextStartedService());
        assertEquals(25, first.getActionType());
        assertEquals("3", first.getRemoteActionId());

        messaging.onMessageReceived(new RemoteMessage(flat));
        RemotePushCommand second = command(nextStartedService());
        assertEquals(2, second.getActionType());
        assertEquals("4", second.getRemoteActionId());
    }

    @Test
    public void newTokenIsSentOnlyWhenTheSavedBootstrapEnablesFirebasePush() throws Exception {
        DCFirebaseMessagingService messaging = Robolectric.buildService(DCFirebaseMessagingService.class).get();
        // Four tokens against four saved states: no bootstrap, push disabled, another platform,
        // and "Firebase" with different letter case. Only the last is expected to be sent.
        messaging.onNewToken("token-without-bootstrap");
        saveBootstrap("{\"configs\":{\"push\":{\"enabled\":false,\"platform\":\"firebase\"}}}");
        messaging.onNewToken("token-push-disabled");
        saveBootstrap("{\"configs\":{\"push\":{\"enabled\":true,\"platform\":\"pushy\"}}}");
        messaging.onNewToken("token-other-platform");
        saveBootstrap("{\"configs\":{\"push\":{\"enabled\":true,\"platform\":\"Firebase\"}}}");
        messaging.onNewToken("token-firebase");

        await(() -> request("PUT push/set") != null);
        // Gives any push/set request for an earlier token time to arrive before the list is
        // filtered.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("PUT push/set {\"notificationId\":\"token-firebase\"}"),
                requests.stream().filter(request -> request.contains("push/set")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void socketOpensOnCommand25AndAnswersEachCommandWithItsRequestId() throws Exception {
        SocketIoStandIn socketServer = new SocketIoStandIn(18081).start();
        try {
            RemotePushCommand open = new RemotePushCommand();
            open.setActionType(DeviceControlService.ACTION_OPEN_SOCKET);
            startService(DeviceControlService.newIntent(context).putExtra("EXTRA_RECEIVED_NOTIFICATION", open));
            // The socket server is expected to see the connect event while the service reports the
            // socket as connected.
            await(() -> socketServer.received.contains("connect") && DeviceControlService.isSocketConnected());
            // Opening the socket is reported to the backend with status 1.
            await(() -> request("PUT socket/set {\"status\":1}") != null);
            await(() -> socketServer.received.stream().anyMatch(event -> event.startsWith("heartbeat")));

            // Action type 99 has no handler and is expected to be answered with result -1.
            socketServer.sendCommand(socketCommand("request-1", 99));
            socketServer.sendCommand(socketCommand("request-2", DeviceControlService.ACTION_CHECK_LOCK));
            Map<String, Object> install = socketCommand("request-3", DeviceControlService.ACTION_INSTALL_APP);
            install.put("package_name", "com.example.player");
            install.put("url", "http://127.0.0.1:18080/player.apk");
            socketServer.sendCommand(install);
            // Waits until the install has answered, which needs the player.apk download from the
            // backend, before the remaining commands are sent.
            await(() -> socketServer.received.contains("remote_assistance_command_response {request_id=request-3, result=0, message=Apps installed}"));
            Map<String, Object> uninstall = socketCommand("request-4", DeviceControlService.ACTION_UNINSTALL_APP);
            uninstall.put("package_name", "com.example.radio");
            socketServer.sendCommand(uninstall);
            socketServer.sendCommand(socketCommand("request-5", DeviceControlService.ACTION_CLOSE_SOCKET));
            await(() -> socketServer.received.contains("disconnect"));
            // Each remaining command must be answered under its own request_id with the result and
            // message shown.
            for (String response : new String[]{"request-1, result=-1, message=Unhandled action type 99",
                    "request-2, result=0, message=Done", "request-4, result=0, message=Done", "request-5, result=0, message=Closing socket"}) {
                assertTrue(socketServer.received.toString(), socketServer.received.contains(
                        "remote_assistance_command_response {request_id=" + response + "}"));
            }
            // The lock command fetched "lock" and the install command downloaded "player.apk",
            // both from the backend.
            assertTrue(requests.toString(), request("GET lock") != null && request("GET player.apk") != null);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // The install left exactly one package installer session, and the uninstall registered
            // a status receiver for its package.
            assertEquals(1, installer.getAllSessions().size());
            assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.radio"));
            // Closing the socket is reported with status 0 and clears the saved open flag.
            await(() -> request("PUT socket/set {\"status\":0}") != null);
            assertFalse(PreferenceUtils.getBoolean(context, "PREF_SOCKET_IS_OPEN"));
        } finally {
            socketServer.stop();
        }
    }

    private static Map<String, Object> socketCommand(String requestId, int actionType) {
        // A LinkedHashMap keeps request_id first and any keys added later in insertion order.
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("request_id", requestId);
        command.put("action_type", actionType);
        return command;
    }

    @Test
    public void periodicStatusIsSentWithItsIdentificationAndTheRemoteActionIdAsReason() throws Exception {
        // Started with the application's own intent, as at boot, before the periodic broadcast is
        // sent.
        startService(applicationStart);
        context.sendBroadcast(new Intent("SEND_DEVICE_STATUS_PERIODIC"));
        await(() -> request("PUT status/set") != null);
        String status = request("PUT status/set");
        assertTrue(status, status.contains("\"identification\":{") && status.contains("\"androidVersion\":"));
        // Without REMOTE_ACTION_ID the status carries no reason field.
        assertFalse(status, status.contains("\"reason\""));

        // Cleared so that request() finds the second status rather than the first.
        requests.clear();
        context.sendBroadcast(new Intent("SEND_DEVICE_STATUS_PERIODIC").putExtra("REMOTE_ACTION_ID", "42"));
        await(() -> request("PUT status/set") != null);
        assertTrue(request("PUT status/set").contains("\"reason\":\"42\""));
    }

    @Test
    public void lockCheckStoresTheMessageAndShowsItWhileLocked() throws Exception {
        lockAnswer = "{\"data\":{\"locked\":true,\"message\":\"Box locked: call support\"}}";
        startService(applicationStart);
        // doWork runs synchronously on the test thread. A locked answer should store the message
        // and show it as a toast.
        TestWorkerBuilder.from(context, CheckLockStatusWork.class, Executors.newSingleThreadExecutor()).build().doWork();
        await(() -> "Box locked: call support".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Box locked: call support", Preferences.getLockMessage());

        lockAnswer = "{\"data\":{\"locked\":false,\"message\":\"\"}}";
        ShadowToast.reset();
        TestWorkerBuilder.from(context, CheckLockStatusWork.class, Executors.newSingleThreadExecutor()).build().doWork();
        // An unlocked answer stores the empty message. After the looper idles, no toast may have
        // been shown since the reset.
        await(() -> "".equals(Preferences.getLockMessage()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void gracePeriodIntentReachesTheServiceWhetherOrNotItRuns() throws Exception {
        lockAnswer = "{\"data\":{\"locked\":true,\"message\":\"Grace period over\"}}";
        LockUnlockGracePeriodWork work = TestWorkerBuilder.from(context, LockUnlockGracePeriodWork.class, Executors.newSingleThreadExecutor()).build();
        // With no running service listed, the work starts the service with a
        // LOCK_UNLOCK_GRACE_PERIOD intent.
        work.doWork();
        Intent whileStopped = nextStartedService();
        assertEquals("LOCK_UNLOCK_GRACE_PERIOD", whileStopped.getAction());
        startService(whileStopped);
        await(() -> "Grace period over".equals(ShadowToast.getTextOfLatestToast()));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, DeviceControlService.class);
        // Lists DeviceControlService as running, so the second doWork runs against a service that
        // is up.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ShadowToast.reset();
        work.doWork();
        // The new intent is delivered to the existing controller with start id 2, rather than to a
        // new service.
        service.withIntent(nextStartedService()).startCommand(0, 2);
        await(() -> "Grace period over".equals(ShadowToast.getTextOfLatestToast()));
        // Each of the two runs fetched the lock state once.
        assertEquals(2, requests.stream().filter(request -> request.startsWith("GET lock")).count());
    }
}
