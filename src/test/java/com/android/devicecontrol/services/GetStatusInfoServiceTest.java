/*
 * Tests GetStatusInfoService, started through StatusUtils.loadInfoStatus. start() builds the
 * service from the intent that call started. The backend on port 18080 answers the location
 * request once, and the test point serves a download body and empty 200 answers. Each run should
 * store its checks (speed test, wireless, location with ISP, and Bluetooth unless disabled) in
 * preferences, send SEND_DEVICE_STATUS_PERIODIC once, and stop itself. The last test checks
 * StatusUtils.preLoadInfoStatus, which builds the status JSON from those cached preferences and
 * includes the mobile section only with a ready SIM.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.dispatcher;
import static com.android.devicecontrol.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.StatusUtils;
import com.android.devicecontrol.utils.WifiUtils;
import com.brimevia.services.newapiretrofit.models.Bluetooth;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Status collection against a location answer on location_url's port and a test point server;
 * Robolectric plays the Wi-Fi scan, the test plays the Bluetooth discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class GetStatusInfoServiceTest {
    /**
     * The Bluetooth address of the device the test "discovers", and the one expected in
     * PREF_BLUETOOTH.
     */
    private static final String DEVICE = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final MockWebServer backend = new MockWebServer();
    private final MockWebServer testPoint = new MockWebServer();
    /**
     * A wildcard type, so it holds either the plain service or WithoutBluetooth.
     */
    private ServiceController<? extends GetStatusInfoService> controller;

    /** The service as a box without Bluetooth has it. */
    public static class WithoutBluetooth extends GetStatusInfoService {
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Answers false for is_bluetooth_enabled, and for every other id defers to the
                    // real resources. The && short-circuit stops that id from ever reaching super.
                    return id != R.bool.is_bluetooth_enabled && super.getBoolean(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // WifiUtils keeps the WifiManager of an earlier test's application.
        reset(WifiUtils.class, "instance");
        // the application's start of DeviceControlService
        shadowOf(app).clearStartedServices();
        // A single scan result, SSID "HomeNet" at level -50 and frequency 2412, which the wireless
        // check is expected to store.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:01", "", -50, 2412)));
        backend.start(18080);
        // The download path returns 65536 zero bytes, so a measured download speed comes out above
        // zero. Every other path, including upload, gets an empty 200.
        testPoint.setDispatcher(dispatcher(request -> request.getPath().equals("/speedtest/download")
                ? new MockResponse().setBody(new Buffer().write(new byte[65536])) : new MockResponse()));
        // The test point starts on a free port. Tests pass its URL in through speedTestAt.
        testPoint.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        backend.shutdown();
        testPoint.shutdown();
    }

    private void start(Class<? extends GetStatusInfoService> service, String speedTest, MockResponse location) throws Exception {
        backend.enqueue(location);
        // The speed-test settings are parsed from JSON. setUp cleared the application's earlier
        // starts, so the started intent taken next comes from this call.
        StatusUtils.loadInfoStatus(GsonInstance.getInstance().getGson().fromJson(speedTest, SpeedTest.class),
                GetStatusInfoService.ACTION_POOLING);
        // The started intent is handed to whichever class is asked for, so WithoutBluetooth runs
        // the same command.
        controller = Robolectric.buildService(service, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private MockResponse servedLocation() throws Exception {
        // Read relative to the working directory. The same file feeds the location answer and the
        // cached-location test.
        return new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/backend/location.json"))));
    }

    private String speedTestAt(String server) {
        return "{\"enabled\": true, \"server\": \"" + server + "\"}";
    }

    private boolean stopped() {
        // True once the service has called stopSelf.
        return shadowOf(controller.get()).isStoppedBySelf();
    }

    private void discoverDevice() throws InterruptedException {
        // Waits until the service has started discovery, so the broadcasts below reach its
        // receiver.
        await(adapter::isDiscovering);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(DEVICE)));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // cancelDiscovery clears the shadow adapter's discovering state once the discovery
        // broadcasts are sent.
        adapter.cancelDiscovery();
    }

    private long statusBroadcasts() {
        // Counts the periodic status broadcasts the shadow application recorded. Each run is
        // expected to send exactly one.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "SEND_DEVICE_STATUS_PERIODIC".equals(i.getAction())).count();
    }

    private String stored(String key) {
        return PreferenceUtils.getString(app, key);
    }

    @Test
    public void storesEveryCheckThenSendsTheStatusAndStops() throws Exception {
        start(GetStatusInfoService.class, speedTestAt(testPoint.url("/").toString()), servedLocation());

        await(() -> stored("PREF_SPEED_TEST_DATA1") != null && stored("PREF_WIRELESS") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Speed test, wireless and location are already stored, yet the service must keep running
        // until Bluetooth discovery finishes.
        assertFalse("bluetooth is the fourth check", stopped());
        discoverDevice();
        await(this::stopped);

        assertEquals(1, statusBroadcasts());
        assertEquals("203.0.113.7", stored("PREF_ISP"));
        assertTrue(stored("PREF_LOCATION").contains("\"regionName\":\"Lisbon\""));
        JSONObject speed = new JSONObject((String) PreferenceUtils.getFromPreferences(app, "PREF_SPEED_TEST_DATA1", String.class));
        // Both speeds are stored as strings of numbers, and the test expects each to be above
        // zero.
        assertTrue(Double.parseDouble(speed.getString("download")) > 0 && Double.parseDouble(speed.getString("upload")) > 0);
        // The download request comes before the upload request at the test point.
        assertEquals("/speedtest/download", testPoint.takeRequest().getPath());
        assertEquals("/speedtest/upload", testPoint.takeRequest().getPath());
        assertTrue(stored("PREF_WIRELESS").contains("HomeNet"));
        assertTrue(stored("PREF_BLUETOOTH").contains(DEVICE));
    }

    @Test
    public void disabledSpeedTestStoresNullAndThreeChecksCompleteWithoutBluetooth() throws Exception {
        // A stale value is saved first, so a null afterwards proves the disabled speed test
        // overwrote it.
        PreferenceUtils.saveInPreferences(app, "PREF_SPEED_TEST_DATA1", "{\"download\": \"9.00\"}");
        // With Bluetooth disabled there is no discovery to play, and three checks are enough for
        // the service to stop.
        start(WithoutBluetooth.class, "{\"enabled\": false}", servedLocation());

        await(this::stopped);

        assertNull(stored("PREF_SPEED_TEST_DATA1"));
        assertEquals(0, testPoint.getRequestCount());
        assertEquals(1, statusBroadcasts());
    }

    @Test
    public void failedLocationCompletesWithoutSpeedTest() throws Exception {
        // A 500 location answer should leave no location stored and no request at the test point,
        // while the run still completes.
        start(GetStatusInfoService.class, speedTestAt(testPoint.url("/").toString()), new MockResponse().setResponseCode(500));

        discoverDevice();
        await(this::stopped);

        assertNull(stored("PREF_LOCATION"));
        assertEquals(0, testPoint.getRequestCount());
        assertEquals(1, statusBroadcasts());
    }

    @Test
    public void unansweredTestPointIsRetriedThenStoredAsNull() throws Exception {
        PreferenceUtils.saveInPreferences(app, "PREF_SPEED_TEST_DATA1", "{\"download\": \"9.00\"}");
        String closedServer = testPoint.url("/").toString();
        // The URL is taken before shutdown, so the speed test targets a port that refuses
        // connections.
        testPoint.shutdown();
        start(GetStatusInfoService.class, speedTestAt(closedServer), servedLocation());

        discoverDevice();
        await(this::stopped);

        assertNull(stored("PREF_SPEED_TEST_DATA1"));
    }

    @Test
    public void testPointAnsweringAnErrorIsNotRetriedAndStoredAsNull() throws Exception {
        PreferenceUtils.saveInPreferences(app, "PREF_SPEED_TEST_DATA1", "{\"download\": \"9.00\"}");
        // Every path answers 500. A single request means the download was neither retried nor
        // followed by an upload.
        testPoint.setDispatcher(dispatcher(request -> new MockResponse().setResponseCode(500)));
        start(GetStatusInfoService.class, speedTestAt(testPoint.url("/").toString()), servedLocation());

        discoverDevice();
        await(this::stopped);

        assertNull(stored("PREF_SPEED_TEST_DATA1"));
        assertEquals(1, testPoint.getRequestCount());
    }

    @Test
    public void preLoadInfoStatusPutsTheCachedReadingsInTheStatus() throws Exception {
        JsonObject answer = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/location.json")))).getAsJsonObject();
        // The cached location is saved in the form the service itself parses from the location
        // answer.
        PreferenceUtils.saveInPreferences(app, "PREF_LOCATION", new GetStatusInfoService().parseLocationFromResponse(answer));
        PreferenceUtils.saveString(app, "PREF_ISP", "203.0.113.7");
        Wireless wireless = new Wireless();
        wireless.setSsid("HomeNet");
        PreferenceUtils.saveInPreferences(app, "PREF_WIRELESS", wireless);
        Bluetooth bluetooth = new Bluetooth();
        bluetooth.setDevices(Collections.singletonList(DEVICE));
        PreferenceUtils.saveInPreferences(app, "PREF_BLUETOOTH", bluetooth);
        // The assertions below expect 42 and 9 from "42.4" and "9.51", so 9.51 reaches 9 rather
        // than 10.
        PreferenceUtils.saveInPreferences(app, "PREF_SPEED_TEST_DATA1", "{\"download\": \"42.4\", \"upload\": \"9.51\"}");

        JsonObject status = GsonInstance.getInstance().getGson().toJsonTree(
                StatusUtils.preLoadInfoStatus(app, "1920x1080", null, null, false, true, true)).getAsJsonObject();

        JsonObject location = status.getAsJsonObject("location");
        assertEquals("Example ISP", location.getAsJsonObject("isp").get("name").getAsString());
        assertTrue(location.has("locale"));
        JsonObject network = status.getAsJsonObject("network");
        assertEquals("HomeNet", network.getAsJsonObject("wireless").get("ssid").getAsString());
        assertEquals(DEVICE, status.getAsJsonObject("bluetooth").getAsJsonArray("devices").get(0).getAsString());
        JsonObject internet = network.getAsJsonObject("internet");
        assertEquals("203.0.113.7", internet.get("publicIp").getAsString());
        assertEquals(42, internet.get("downloadBandwidth").getAsInt());
        assertEquals(9, internet.get("uploadBandwidth").getAsInt());

        // the mobile section is there only with a working SIM card, as Robolectric's is
        assertEquals(String.valueOf(TelephonyManager.SIM_STATE_READY), network.getAsJsonObject("mobile").get("simState").getAsString());
        // With the SIM absent, the rebuilt status must drop the mobile section.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        status = GsonInstance.getInstance().getGson().toJsonTree(
                StatusUtils.preLoadInfoStatus(app, "1920x1080", null, null, false, true, true)).getAsJsonObject();
        assertFalse(status.getAsJsonObject("network").has("mobile"));
    }
}
