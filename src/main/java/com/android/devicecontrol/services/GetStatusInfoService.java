/*
 * Gathers device status and stores each result in preferences: public location and ISP data, a
 * speed test, nearby wireless networks and, when the resource flag allows, Bluetooth devices.
 * Every check, whether it succeeds or fails, broadcasts ACTION_RECEIVED_INFO_STATUS with its own
 * tag. The service's receiver records each distinct tag, and once their number equals
 * totalVerifications it may request a periodic status send and then stops the service. The speed
 * test runs only after the location lookup returns. A static isRunning flag keeps a second start
 * from launching the checks again while a run is active.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.BluetoothUtils;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.utils.WifiUtils;
import com.google.gson.JsonObject;
import com.brimevia.services.SocketIoServices;
import com.brimevia.services.newapiretrofit.LocationService;
import com.brimevia.services.newapiretrofit.models.Bluetooth;
import com.brimevia.services.newapiretrofit.models.GeoLocation;
import com.brimevia.services.newapiretrofit.models.Isp;
import com.brimevia.services.newapiretrofit.models.Location;
import com.brimevia.services.newapiretrofit.models.Region;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.speedtestlibrary.core.Speedtest;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusInfoService extends Service {

    private static String TAG = "GetStatusInfoService";
    /**
     * Set once the checks are launched and cleared in onDestroy; it is shared by all instances and
     * read through isIsRunning.
     */
    private static boolean isRunning;
    private BroadcastReceiver receiverInfoStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("ACTION_RECEIVED_INFO_STATUS")) {
                if (intent.getExtras() != null && intent.hasExtra("EXTRA_INFO")) {
                    // The map is keyed by tag, so a check that reports twice still counts once
                    // toward the total.
                    verifiedMaps.put(intent.getStringExtra("EXTRA_INFO"), true);
                    Log.i(TAG, "Received extra: " + intent.getStringExtra("EXTRA_INFO"));
                }

                // With Bluetooth enabled four tags are expected (location, speed test, Bluetooth,
                // wireless); otherwise three.
                if (verifiedMaps.size() == totalVerifications) {
                    Log.i(TAG, "Finishing...");

                    // The follow-up broadcast is sent only if a start intent with extras supplied
                    // an action.
                    if (receivedAction != null) {
                        context.sendBroadcastAsUser(new Intent("SEND_DEVICE_STATUS_PERIODIC"), Process.myUserHandle());
                    }

                    stopSelf();
                }
            }
        }
    };
    public static final String ACTION_POOLING = "ACTION_POOLING";
    public static final String REMOTE_ACTION_ID = "REMOTE_ACTION_ID";
    /**
     * Taken from the action of the latest start intent that carried extras; a start without extras
     * leaves it unchanged.
     */
    String receivedAction;
    private Map<String, Boolean> verifiedMaps;
    /**
     * Fixed in onCreate from the Bluetooth resource flag and compared against the number of
     * distinct tags received.
     */
    private int totalVerifications;

    private SpeedTest speedTest;
    /**
     * Retry counter for speed tests that fail on missing response headers.
     */
    int count = 0;

    public static boolean isIsRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate isRunning= " + isRunning);

        if (!isRunning) {
            verifiedMaps = new HashMap<>();
            // The receiver is registered before any check starts, so no completion broadcast can
            // be missed.
            registerReceiver(receiverInfoStatus, new IntentFilter("ACTION_RECEIVED_INFO_STATUS"));

            WifiUtils.getInstance(this).registerReceiver(this);

            if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
                BluetoothUtils.getInstance().registerReceiver(this);
                // Bluetooth adds one expected tag, and its receiver is registered only in this
                // case; onDestroy repeats the same flag test to unregister it.
                totalVerifications = 4;
            } else {
                totalVerifications = 3;
            }

            Log.i(TAG, "Total verifications: " + totalVerifications);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        unregisterReceiver(receiverInfoStatus);
        receiverInfoStatus = null;
        verifiedMaps = null;

        WifiUtils.getInstance(this).unregisterReceiver(this);

        if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
            BluetoothUtils.getInstance().unregisterReceiver(this);
        }

        // Cleared last, so the next start of the service runs a fresh set of checks.
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand isRunning" + isRunning + " action: " + receivedAction);
        if (intent != null && intent.getExtras() != null) {
            receivedAction = intent.getAction();

            if (intent.hasExtra("EXTRA_SPEED_CONFIGS")) {
                // The speed test settings are stored before the checks start because
                // checkSpeedTest reads them later, after the location lookup returns.
                speedTest = intent.getParcelableExtra("EXTRA_SPEED_CONFIGS");
            }
        }

        // A start command that arrives during a run only updates receivedAction and the speed test
        // settings; the checks already in flight are not restarted.
        if (!isRunning) {
            checkLocation();

            if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
                checkBluetoothDevices();
            }

            checkWireless();

            isRunning = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void checkLocation() {
        SingleObserver<JsonObject> observer = new SingleObserver<JsonObject>() {

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onSuccess(JsonObject jsonObject) {
                Location location = parseLocationFromResponse(jsonObject);
                Log.i(TAG, "onSuccess location data" + location.toString());

                // The location is stored as an object, while the public IP from the "query" field
                // is stored as a string under PREF_ISP.
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_LOCATION", location);
                Log.i(TAG, "Public ip: " + jsonObject.get("query").getAsString());
                PreferenceUtils.saveString(DeviceControl.getInstance(), "PREF_ISP", jsonObject.get("query").getAsString());

                // Chaining the speed test here means it runs only after a successful lookup; the
                // error path reports it as done instead.
                checkSpeedTest();

                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_LOCATION");
                sendBroadcastAsUser(intent, Process.myUserHandle());
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed lookup still reports the location and speed checks so the service can
                // finish; the speed test is not run on this path.
                com.android.devicecontrol.utils.Log.e(TAG, throwable.getMessage());

                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_LOCATION");
                sendBroadcastAsUser(intent, Process.myUserHandle());
                Intent speedIntent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                speedIntent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
                sendBroadcastAsUser(speedIntent, Process.myUserHandle());
            }
        };

        LocationService.getInstance(DeviceControl.getInstance()).getLocationInfo(Schedulers.computation(), observer);
    }

    /**
     * Builds a Location from the response's isp, timezone, country, countryCode, region,
     * regionName, zip, lat and lon fields; every one of these keys is expected to be present.
     */
    public Location parseLocationFromResponse(JsonObject responseLocation) {
        Location location = new Location();

        Isp isp = new Isp();
        isp.setName(responseLocation.get("isp").getAsString());
        isp.setTimeZone(responseLocation.get("timezone").getAsString());
        location.setIsp(isp);

        Region region = new Region();
        region.setCountry(responseLocation.get("country").getAsString());
        region.setCountryCode(responseLocation.get("countryCode").getAsString());
        region.setRegion(responseLocation.get("region").getAsString());
        region.setRegionName(responseLocation.get("regionName").getAsString());
        region.setZip(responseLocation.get("zip").getAsString());
        location.setRegion(region);

        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLatitude(responseLocation.get("lat").getAsDouble());
        geoLocation.setLongitude(responseLocation.get("lon").getAsDouble());
        location.setGeoLocation(geoLocation);

        return location;
    }

    private void checkSpeedTest() {
        // A missing or disabled configuration clears any previous result, so stale speed data is
        // not kept, and the check is still reported.
        if (speedTest == null || !speedTest.getEnabled()) {
            PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1", null);

            Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
            intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
            sendBroadcastAsUser(intent, Process.myUserHandle());
        } else {
            // Declared final so the handler callbacks can fill it; later updates overwrite earlier
            // ones, so the last download and upload figures are the ones stored.
            final JSONObject jsonObject = new JSONObject();

            Utils.checkLibreSpeedTest(speedTest, new Speedtest.SpeedtestHandler() {
                @Override
                public void onTestIDReceived(String id, String shareURL) {

                }

                @Override
                public void onIPInfoUpdate(String ipInfo) {

                }

                @Override
                public void onPingJitterUpdate(double ping, double jitter, double progress) {

                }

                @Override
                public void onDownloadUpdate(double dl, double progress) {
                    try {
                        jsonObject.put("download", Utils.format(dl));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUploadUpdate(double ul, double progress) {
                    try {
                        jsonObject.put("upload", Utils.format(ul));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onEnd() {
                    Log.i(TAG, "onEnd: " + jsonObject.toString());

                    // Only a test that produced at least a download or upload value is stored; the
                    // check is reported either way, so the service can finish.
                    if (jsonObject.length() > 0) {
                        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1",
                                jsonObject.toString());
                    }
                    Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                    intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
                    sendBroadcastAsUser(intent, Process.myUserHandle());
                }

                @Override
                public void onCriticalFailure(String err) {
                    Log.e(TAG, "Failure: " + err);
                    Log.i(TAG, "Count: " + count);

                    // After more than 7 retries, or on a failure that is not retried, the stored
                    // result is cleared and the check is reported as done so the service can finish.
                    if (count > 7 || !err.contains("Failed to get response headers")) {
                        // Resetting the counter lets the next run start its retries from zero:
                        // retries stop once count has reached 8.
                        count = 0;

                        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1", null);

                        Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                        intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
                        sendBroadcastAsUser(intent, Process.myUserHandle());
                    } else {
                        // The server did not answer: the whole test is restarted.
                        count++;
                        checkSpeedTest();
                    }
                }
            });
        }
    }

    private void checkBluetoothDevices() {
        SingleObserver<Bluetooth> observer = new SingleObserver<Bluetooth>() {

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onSuccess(Bluetooth bluetooth) {
                Log.i(TAG, "onSuccess bluetooth" + bluetooth.toString());

                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BLUETOOTH", bluetooth);

                // Success and error send the same tag, so a failed scan still lets the run finish.
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_BLUETOOTH");
                sendBroadcastAsUser(intent, Process.myUserHandle());
            }

            @Override
            public void onError(Throwable throwable) {
                com.android.devicecontrol.utils.Log.e(TAG, throwable.getMessage());

                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_BLUETOOTH");
                sendBroadcastAsUser(intent, Process.myUserHandle());
            }
        };

        // The scan is subscribed on the computation scheduler and its result is delivered on the
        // single-thread scheduler.
        BluetoothUtils.getInstance().startScanningDevices()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.single())
                .subscribe(observer);
    }

    private void checkWireless() {
        SingleObserver<Wireless> observer = new SingleObserver<Wireless>() {

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onSuccess(Wireless wireless) {
                // The scanned result is passed through SocketIoServices, and the object it returns
                // replaces the scan result before it is logged and stored.
                wireless = SocketIoServices.getInstance(DeviceControl.getInstance()).getWirelessInfo(
                        DeviceControl.getInstance(), wireless);

                com.android.devicecontrol.utils.Log.i(TAG, "onSuccess wireless" + wireless.toString());
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_WIRELESS", wireless);

                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_WIRELESS");
                sendBroadcastAsUser(intent, Process.myUserHandle());
            }

            @Override
            public void onError(Throwable throwable) {
                com.android.devicecontrol.utils.Log.i(TAG, throwable.getMessage());

                // Reporting the tag on error as well keeps the distinct-tag count able to reach
                // the total.
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_WIRELESS");
                sendBroadcastAsUser(intent, Process.myUserHandle());
            }
        };

        WifiUtils.getInstance(DeviceControl.getInstance()).startScanning()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.single())
                .subscribe(observer);
    }
}
