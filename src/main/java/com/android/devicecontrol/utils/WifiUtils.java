/*
 * Wraps a Wi-Fi scan request in an RxJava Single. One process-wide instance keeps the WifiManager
 * and the emitter of the pending request. Each scan-results broadcast answers that emitter, if
 * there is one, with the SSIDs of the current results and the Wi-Fi enabled state, then drops it.
 */
package com.android.devicecontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.brimevia.services.newapiretrofit.models.Wireless;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scan: startScanning asks for a scan and answers with the networks in range once the
 * system reports the scan results (at once, from the last results, when no scan can start). The
 * receiver must be registered for the answer to come.
 */
public class WifiUtils {

    private static final String TAG = "WifiUtils";
    private static WifiUtils instance;

    private WifiManager wifiManager;
    private SingleEmitter<Wireless> pendingScan;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Scan results available");
            emitScanResults();
        }
    };

    /**
     * Only the context from the first getInstance call is used, and only through its application
     * context.
     */
    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(receiver);
    }

    public Single<Wireless> startScanning() {
        return Single.create(emitter -> {
            // This takes the same lock as emitScanResults, so the receiver cannot answer between
            // storing the emitter and starting the scan.
            synchronized (this) {
                pendingScan = emitter;
                // When the system refuses the scan, the answer comes at once from the results it
                // already holds.
                if (!wifiManager.startScan()) {
                    emitScanResults();
                }
            }
        });
    }

    private synchronized void emitScanResults() {
        // A broadcast with no pending request is ignored, for example one from a scan another app
        // started.
        if (pendingScan != null) {
            List<String> networks = new ArrayList<>();
            for (ScanResult result : wifiManager.getScanResults()) {
                // SSIDs are kept as reported, so duplicates and empty names stay in the list.
                networks.add(result.SSID);
            }
            Wireless wireless = new Wireless();
            wireless.setIsAvailable(wifiManager.isWifiEnabled());
            wireless.setNetworks(networks);
            pendingScan.onSuccess(wireless);
            pendingScan = null;
        }
    }
}
