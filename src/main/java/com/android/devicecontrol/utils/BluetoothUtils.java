/*
 * Turns classic Bluetooth discovery into an RxJava Single. One process-wide instance holds the
 * address list and the emitter of the pending request. The receiver adds each device it is told
 * about and, at the end of discovery, builds a Bluetooth result from the adapter state and the
 * list, answers the emitter and drops it.
 */
package com.android.devicecontrol.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brimevia.services.newapiretrofit.models.Bluetooth;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth discovery: startScanningDevices starts a discovery and answers with the addresses of
 * the devices found once the system reports it finished (at once when no discovery can start).
 * The receiver must be registered for the answer to come.
 */
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";
    private static BluetoothUtils instance;

    private List<String> foundDevices = new ArrayList<>();
    private SingleEmitter<Bluetooth> pendingDiscovery;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_FOUND is taken as the end of discovery; besides
            // ACTION_FOUND, the filter registered below admits only ACTION_DISCOVERY_FINISHED.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device.getAddress());
            } else {
                Log.i(TAG, "Discovery finished");
                emitDiscovery();
            }
        }
    };

    public static BluetoothUtils getInstance() {
        if (instance == null) {
            instance = new BluetoothUtils();
        }
        return instance;
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(receiver);
    }

    public Single<Bluetooth> startScanningDevices() {
        return Single.create(emitter -> {
            // The lambda runs on subscribe and locks the same instance as addDevice and
            // emitDiscovery, so the receiver cannot answer between storing the emitter and
            // starting discovery.
            synchronized (this) {
                pendingDiscovery = emitter;
                foundDevices.clear();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter, or when the start is refused, the answer comes at once with the
                // list that was just cleared, so it is empty.
                if (adapter == null || !adapter.startDiscovery()) {
                    emitDiscovery();
                }
            }
        });
    }

    private synchronized void addDevice(String address) {
        // A device can be reported more than once per discovery, but its address is kept only
        // once.
        if (!foundDevices.contains(address)) {
            foundDevices.add(address);
        }
    }

    private synchronized void emitDiscovery() {
        if (pendingDiscovery != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Bluetooth bluetooth = new Bluetooth();
            bluetooth.setIsEnabled(adapter != null && adapter.isEnabled());
            // The copy keeps the answer unchanged when the next scan clears the list.
            bluetooth.setDevices(new ArrayList<>(foundDevices));
            pendingDiscovery.onSuccess(bluetooth);
            pendingDiscovery = null;
        }
    }
}
