package com.android.devicecontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
import com.brimevia.services.newapiretrofit.WBCRetroService4;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * What the Robolectric tests share: singletons reset between tests, the main looper run while
 * other threads answer, the backend's dispatcher and the network state.
 */
public class TestSupport {

    /**
     * Each named field must be static, or set(null, ...) throws NullPointerException. Names must
     * match the declarations exactly.
     */
    public static void reset(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The backend client singletons keep the context and token of an earlier test's application. */
    public static void resetBackendClients() throws Exception {
        reset(Repository.class, "instance");
        // These names must match the declared fields; a rename there makes getDeclaredField throw
        // NoSuchFieldException.
        reset(WBCRetroService4.class, "mInstance", "authData", "retrofit", "token");
        reset(WBCRetroService2.class, "mInstance", "authData", "retrofit");
    }

    /** ConnectivityProvider keeps the application and the network state of an earlier test. */
    public static void resetConnectivityProvider() throws Exception {
        reset(ConnectivityProvider.class, "instance");
        // reset() can't null an int, so the state is put back to -1 by hand.
        ConnectivityProvider.currentNetworkStatus = -1;
    }

    /** The bootstrap that the sync saves, as the backend sends it. */
    public static void saveBootstrap(String json) {
        // The JSON passes through BootstrapData first, so keys the model doesn't declare are
        // dropped before saving.
        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP",
                GsonInstance.getInstance().getGson().fromJson(json, BootstrapData.class));
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms. The looper's clock advances while real time passes for
        // background threads.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A last check, so a condition met on the final round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A backend that answers each request with what answer gives for it. */
    public static Dispatcher dispatcher(Function<RecordedRequest, MockResponse> answer) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // answer runs on the mock server's thread, not the test thread.
                return answer.apply(request);
            }
        };
    }

    /** The active network reaches the internet. */
    public static void markNetworkValidated(ConnectivityManager connectivityManager) {
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        // Without VALIDATED, the network counts as not reaching the internet.
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), validated);
    }

    /** The active network goes away and the network callbacks hear that it is lost. */
    public static void loseNetwork(ConnectivityManager connectivityManager) {
        Network network = connectivityManager.getActiveNetwork();
        // This is cleared before the callbacks run, so a callback that asks sees no active
        // network.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // Only callbacks registered by now hear the loss.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks())
            callback.onLost(network);
    }
}
