/*
 * Runs the help, device info and box control settings screens under Robolectric against a
 * MockWebServer on port 18080, on a network marked validated. The dispatcher records every request
 * as "METHOD path body". It answers first from the per-test `answers` map, echoes any non-GET body
 * wrapped in a `data` object, and serves each GET from a JSON file under stubs/backend. Offline
 * cases shut the server or drop the network mid-test, and tests then poll with `await` for
 * asynchronous loads. Helpers find cards by their title text, read text views, count recorded
 * requests by prefix and compare the solid colours of GradientDrawables.
 */
package com.android.devicecontrol.ui;

import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.dispatcher;
import static com.android.devicecontrol.TestSupport.loseNetwork;
import static com.android.devicecontrol.TestSupport.markNetworkValidated;
import static com.android.devicecontrol.TestSupport.resetBackendClients;
import static com.android.devicecontrol.TestSupport.resetConnectivityProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.helpscreen.MainHelpSupportActivity;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.settings.BoxControlSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsFragment;
import com.android.devicecontrol.ui.videosection.VideoPlayerActivity;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import io.reactivex.schedulers.Schedulers;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The help, device info and settings screens against a backend serving the stand-in's files
 * (stubs/backend) on box_services_url's port, on a validated network.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final MockWebServer server = new MockWebServer();
    /** Answers that replace the stand-in's, by path. */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Written on the server's dispatcher thread and read by the test thread in `count`, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Context context = DeviceControl.getInstance();
    /**
     * Kept so a test can drop the network partway through.
     */
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() throws Exception {
        resetBackendClients();
        resetConnectivityProvider();
        // Gives WorkManager a test configuration, so code under test that reaches WorkManager does
        // not fail for lack of initialization.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        server.setDispatcher(dispatcher(request -> {
            // Drops the leading slash and any query. For example, `/help/pairing?x=1` becomes
            // `help/pairing`, the key used in `answers` and in the file name.
            String path = request.getPath().substring(1).split("\\?")[0];
            // A GET has an empty body, so its record ends in a space, as in "GET bootstrap ".
            // `count` matches by prefix, so this does not matter.
            String body = request.getBody().readUtf8();
            requests.add(request.getMethod() + " " + path + " " + body);
            // Per-test overrides win over both the echo and the files, including for PUT requests.
            if (answers.containsKey(path))
                return answers.get(path);
            // Echo rule: a PUT of `{"releaseCycle":2}` is answered with
            // `{"data":{"releaseCycle":2}}`.
            if (!"GET".equals(request.getMethod()))
                return new MockResponse().setBody("{\"data\":" + body + "}");
            try {
                // The path is resolved against the working directory. A missing file gives 404,
                // and a read failure gives 500.
                File file = new File("stubs/backend/" + path + ".json");
                return file.isFile() ? new MockResponse().setBody(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : new MockResponse().setResponseCode(404);
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500);
            }
        }));
        // The port is fixed because asserted URLs, such as the video URI, carry it.
        server.start(18080);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Screens start online. Tests that need an offline state call `loseNetwork` themselves.
        markNetworkValidated(connectivityManager);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The card (or the first card) whose title is this text. */
    private static View card(View root, String title) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at that point.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The rows load asynchronously, so this waits for all three (release cycle, support, channel)
     * before returning.
     */
    private MainHelpSupportActivity openHelpScreen() throws InterruptedException {
        MainHelpSupportActivity activity = Robolectric.setupActivity(MainHelpSupportActivity.class);
        View rows = activity.findViewById(R.id.rows);
        await(() -> ((android.view.ViewGroup) rows).getChildCount() == 3);
        return activity;
    }

    @Test
    public void helpScreenShowsTheBackendRowsOnlineAndTheSavedOnesOffline() throws Exception {
        MainHelpSupportActivity online = openHelpScreen();
        android.view.ViewGroup rows = online.findViewById(R.id.rows);
        assertEquals("Release cycle", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("Support", text(rows.getChildAt(1), R.id.row_title));
        // The third row's title comes from a string resource, not from the backend.
        assertEquals(context.getString(R.string.channel_title), text(rows.getChildAt(2), R.id.row_title));
        assertEquals("Tested updates", text(card(rows, "Stable"), R.id.card_subtitle));
        assertTrue(card(rows, "Stable").isActivated());
        assertFalse(card(rows, "Beta").isActivated());
        assertEquals(View.GONE, online.findViewById(R.id.network_info).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.info_message).getVisibility());
        online.finish();

        // With the server gone and the network lost, the rows must come from the saved copy.
        server.shutdown();
        loseNetwork(connectivityManager);
        // Waits for the provider to see the loss before opening the screen, so the screen starts
        // in the offline state.
        await(() -> ConnectivityProvider.currentNetworkStatus == 1);
        MainHelpSupportActivity offline = openHelpScreen();
        // Advances the main looper so delayed UI work, such as showing the network notice, has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(card(offline.findViewById(R.id.rows), "Stable").isActivated());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.network_info).getVisibility());
        assertEquals("No network connection.", text(offline.getWindow().getDecorView(), R.id.network_info));
    }

    @Test
    public void helpScreenKeepsTheSavedRowsWhenTheNetworkDropsWhileItsRequestIsPending() throws Exception {
        // A first full load saves the rows, so the later screen has something to fall back on.
        openHelpScreen().finish();
        // The server accepts bootstrap requests but never answers them, leaving the screen's
        // request pending.
        answers.put("bootstrap", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        int bootstraps = count("GET bootstrap");
        MainHelpSupportActivity activity = Robolectric.setupActivity(MainHelpSupportActivity.class);
        // Makes sure the pending request was actually sent before the network drops.
        await(() -> count("GET bootstrap") > bootstraps);
        loseNetwork(connectivityManager);
        android.view.ViewGroup rows = activity.findViewById(R.id.rows);
        await(() -> rows.getChildCount() == 3);
        // the pending request's ten-second timeout
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertEquals(3, rows.getChildCount());
        // Once the timeout has fired, neither the rows nor the message view may change.
        assertEquals(View.GONE, activity.findViewById(R.id.info_message).getVisibility());
    }

    @Test
    public void eachCardReachesItsScreen() throws Exception {
        // Inserts an extra card after the entry titled "Early updates" by text replacement. If the
        // file's text differs, nothing is inserted and the "Own choice" lookup fails.
        String bootstrap = new String(Files.readAllBytes(new File("stubs/backend/bootstrap.json").toPath()), StandardCharsets.UTF_8);
        answers.put("bootstrap", new MockResponse().setBody(bootstrap.replace("\"Early updates\"}",
                "\"Early updates\"}, {\"id\": -1, \"cardType\": 1, \"category\": 1, \"title\": \"Own choice\"}")));
        MainHelpSupportActivity activity = openHelpScreen();
        View rows = activity.findViewById(R.id.rows);
        // The backend stand-in answers with the body it received: the release cycle, no label.
        card(rows, "Beta").performClick();
        // The Beta card becomes active only after the PUT round trip, hence the wait.
        await(() -> card(rows, "Beta").isActivated());
        assertFalse(card(rows, "Stable").isActivated());
        assertTrue(requests.toString(), requests.contains("PUT release/set {\"releaseCycle\":2}"));
        // The extra card activates at once and sends no request, so exactly one `PUT release/set`
        // is recorded.
        card(rows, "Own choice").performClick();
        assertTrue(card(rows, "Own choice").isActivated());
        assertFalse(card(rows, "Beta").isActivated());
        assertEquals(1, count("PUT release/set"));

        card(rows, "Getting started").performClick();
        // Each click starts an activity. `getNextStartedActivity` takes them in order, so every
        // click is checked right after it.
        Intent video = shadowOf(activity).getNextStartedActivity();
        VideoView videoView = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get().findViewById(R.id.video_view);
        assertEquals("http://127.0.0.1:18080/videos/start.mp4", shadowOf(videoView).getVideoURIString());

        card(rows, "Device info").performClick();
        Intent deviceInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceInfoSettingsActivity.class.getName(), deviceInfo.getComponent().getClassName());
        // The tapped card's data travels to the device info screen as a Parcelable extra.
        Card card = deviceInfo.getParcelableExtra(DeviceInfoSettingsFragment.EXTRA_CARD_ITEM);
        assertEquals("Serial, MAC, versions", card.subTitle);

        card(rows, "Settings").performClick();
        assertEquals(BoxControlSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        card(rows, "Pairing code").performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pairing code", shadowOf(dialog).getTitle().toString());
        assertEquals("Pairing code: 123456", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // With the pairing endpoint failing, the dialog still opens but shows "Not found" in place
        // of the code.
        answers.put("help/pairing", new MockResponse().setResponseCode(500));
        card(rows, "Pairing code").performClick();
        // Waits for a new dialog, since the dismissed one is still the latest until another
        // appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("Pairing code: Not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deviceInfoScreenShowsTheDeviceAndRefreshReloads() throws Exception {
        // A handshake is stored at boot (HandshakeWork).
        Repository.getInstance().handShake(null, Schedulers.single());
        // The screen reads the stored handshake, so it must be present before the activity starts.
        await(() -> Repository.getInstance().isHandshake());
        Card card = new Card();
        card.subTitle = "Serial, MAC, versions";
        Intent intent = new Intent(context, DeviceInfoSettingsActivity.class).putExtra(DeviceInfoSettingsFragment.EXTRA_CARD_ITEM, card);
        FragmentActivity activity = Robolectric.buildActivity(DeviceInfoSettingsActivity.class, intent).setup().get();
        // The fragment and its status arrive asynchronously, so both the view and the "Connected"
        // text are awaited.
        await(() -> activity.findViewById(R.id.status_title) != null && "Connected".equals(text(activity.findViewById(R.id.settingsFragment), R.id.status_title)));
        View screen = activity.findViewById(R.id.settingsFragment);
        assertEquals("DEVICE INFO", text(screen, R.id.title));
        assertEquals("Serial, MAC, versions", text(screen, R.id.subtitle));
        // Expected values are read from the same sources the screen uses. `rows` and `ids` are
        // parallel arrays, so entry i of each describes one row.
        String[][] rows = {{"Serial", Utils.getSerialNumber(context)}, {"MAC", NetworkUtils.getMacAddress("eth0")},
                {"Build", Build.DISPLAY}, {"Device Control version", "2.0.73.8"}, {"Release cycle", "Stable"}};
        int[] ids = {R.id.serial_info, R.id.mac_info, R.id.build_info, R.id.dev_control_info, R.id.release_info};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(rows[i][0], text(screen.findViewById(ids[i]), R.id.tx_info_title));
            assertEquals(rows[i][1], text(screen.findViewById(ids[i]), R.id.tx_info));
        }
        // Backend answered (1), push enabled (1), socket closed and not async: kept at 0.
        assertEquals(color(R.drawable.comm_green), color(screen, R.id.icon_backend));
        assertEquals(color(R.drawable.comm_yellow), color(screen, R.id.icon_socket));
        assertEquals(color(R.drawable.comm_green), color(screen, R.id.icon_push));

        // Kept to tell whether the refresh replaced the fragment with a new instance.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        int bootstraps = count("GET bootstrap");
        ListView options = screen.findViewById(R.id.lv_options);
        assertEquals("Refresh", options.getAdapter().getItem(0));
        // Item 0 is Refresh. It shows the progress view at once, then sends a new bootstrap
        // request and swaps in a new fragment.
        options.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        await(() -> count("GET bootstrap") > bootstraps
                && activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment) != shown);
    }

    /**
     * Counts by prefix, so "PUT release/set" matches that request with any body.
     */
    private int count(String request) {
        int count = 0;
        for (String line : requests)
            if (line.startsWith(request)) count++;
        return count;
    }

    /**
     * Reads the default colour of a drawable resource's solid fill, so an icon can be compared by
     * colour and not by instance.
     */
    private int color(int drawable) {
        return ((GradientDrawable) context.getDrawable(drawable)).getColor().getDefaultColor();
    }

    /**
     * Same colour read for the drawable currently shown by an ImageView.
     */
    private static int color(View root, int id) {
        return ((GradientDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void settingsThatArriveAfterTheScreenWasLeftAreShownOnReturn() throws Exception {
        // The device answer is held back half a second, so it arrives while the screen is stopped.
        answers.put("device", new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                .setBody(new String(Files.readAllBytes(new File("stubs/backend/device.json").toPath()), StandardCharsets.UTF_8)));
        ActivityController<BoxControlSettingsActivity> screen = Robolectric.buildActivity(BoxControlSettingsActivity.class).setup();
        // Pausing, saving state and stopping before the answer arrives means the values land on a
        // screen that was left.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // The fragment is attached even while the activity is stopped. Resuming must then show the
        // values that arrived.
        await(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.settingsFragment) != null);
        screen.start().resume();
        assertEquals("Release cycle: Stable", ((ListView) screen.get().findViewById(R.id.lv_device_values)).getAdapter().getItem(0));
    }

    @Test
    public void settingsScreenShowsTheDeviceValuesOrThatNoneCame() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(BoxControlSettingsActivity.class);
        await(() -> activity.findViewById(R.id.lv_device_values) != null);
        ListView values = activity.findViewById(R.id.lv_device_values);
        // Values from the device file, one "Label: value" line each.
        assertEquals("Release cycle: Stable", values.getAdapter().getItem(0));
        assertEquals("Locked: No", values.getAdapter().getItem(1));
        assertEquals("Debugging: No", values.getAdapter().getItem(2));

        // With no server, the list holds exactly one line saying no data came.
        server.shutdown();
        FragmentActivity failed = Robolectric.setupActivity(BoxControlSettingsActivity.class);
        await(() -> failed.findViewById(R.id.lv_device_values) != null);
        ListView none = failed.findViewById(R.id.lv_device_values);
        assertEquals(1, none.getAdapter().getCount());
        assertEquals("No device data received.", none.getAdapter().getItem(0));
    }
}
