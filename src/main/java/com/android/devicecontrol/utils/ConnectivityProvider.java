/*
 * Keeps one process-wide connectivity state and pushes its changes to registered callbacks. Each
 * network event calls check, which queues readStatus on a single background thread and posts the
 * result to the main thread, where it replaces currentNetworkStatus and callbacks are told. A
 * counter of queued checks keeps isChecking true until the last queued result is applied.
 * Callbacks are keyed by string, and the same key replaces the earlier callback.
 */
package com.android.devicecontrol.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.brimevia.services.newapiretrofit.WBCRetroService2;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Watches the default network and, off the main thread, whether it reaches the internet and the
 * backend. Each change of state is told to every callback on the main thread.
 */
public class ConnectivityProvider {
    /**
     * True while a check runs; currentNetworkStatus then still holds the last state.
     */
    public static volatile boolean isChecking;
    /**
     * 0 valid and connected, 1 no network, 2 connected without internet, 3 server not reachable
     * (-1 before the first check).
     */
    public static volatile int currentNetworkStatus = -1;

    private static ConnectivityProvider instance;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Map<String, INetworkCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Callbacks added while a check ran: they are told its result even when the state is unchanged.
     */
    private final Map<String, INetworkCallback> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger pendingChecks = new AtomicInteger();
    private final ExecutorService checker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface INetworkCallback {
        void onValidAndConnected();

        void onConnectedNoInternet();

        void onServerNotReachable();

        void onNoInternet();
    }

    /**
     * Only the application context is kept, so the singleton holds no activity; the context from
     * the first call is the only one used.
     */
    public static synchronized ConnectivityProvider getInstance(Context context) {
        if (instance == null)
            instance = new ConnectivityProvider(context.getApplicationContext());
        return instance;
    }

    private ConnectivityProvider(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One check runs before the network callback exists, so a first state is read even if no
        // event fires.
        check();
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                check();
            }

            @Override
            public void onLost(Network network) {
                check();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                check();
            }
        });
    }

    public void addCallback(INetworkCallback callback, String key) {
        callbacks.put(key, callback);
        // When no check runs, nothing is sent now: the new callback hears only the next change,
        // and currentNetworkStatus already holds the current state.
        if (isChecking)
            waiting.put(key, callback);
    }

    public void removeCallback(String key) {
        callbacks.remove(key);
        waiting.remove(key);
    }

    private void check() {
        pendingChecks.incrementAndGet();
        isChecking = true;
        checker.execute(() -> {
            int status = readStatus();
            mainHandler.post(() -> {
                // Results are applied in the order the checks were queued, because the executor
                // has one thread. Example: two checks are queued from -1 and both read 0. The
                // first marks a change and tells every callback, leaving one pending. The second
                // finds no change and, being the last, tells only the waiting callbacks; then
                // waiting is cleared.
                boolean changed = status != currentNetworkStatus;
                currentNetworkStatus = status;
                isChecking = pendingChecks.decrementAndGet() > 0;
                if (changed)
                    notifyCallbacks(status, callbacks);
                else if (!isChecking)
                    notifyCallbacks(status, waiting);
                if (!isChecking)
                    waiting.clear();
            });
        });
    }

    private int readStatus() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null)
            return 1;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // A network without the validated capability is reported as connected without internet,
        // and the backend is not tried.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            return 2;
        return WBCRetroService2.getInstance(context).isServerReachable(context) ? 0 : 3;
    }

    private void notifyCallbacks(int status, Map<String, INetworkCallback> targets) {
        // Iterating over a copy lets callbacks add or remove callbacks while they are being told;
        // a status outside 0 to 3 calls nothing.
        for (INetworkCallback callback : new ArrayList<>(targets.values())) {
            switch (status) {
                case 0:
                    callback.onValidAndConnected();
                    break;
                case 1:
                    callback.onNoInternet();
                    break;
                case 2:
                    callback.onConnectedNoInternet();
                    break;
                case 3:
                    callback.onServerNotReachable();
            }
        }
    }
}
