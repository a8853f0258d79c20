/*
 * Wraps the box services REST API in a process-wide singleton, with one method per endpoint that
 * runs a Retrofit call on the io scheduler and hands the result to a caller-supplied observer on
 * the caller's scheduler. Three Retrofit instances live in static fields: one rebuilt on each
 * handshake with no token, one cached whose OkHttp client adds a Bearer token, and one cached on
 * the second base URL for the version check. Handshake data is saved to preferences through
 * saveHandshakeData and reloaded into the static authData before each authenticated call. The
 * token is copied into the client only when the cached Retrofit is rebuilt, which handShake forces
 * by clearing it. Some endpoints are combined with Single.zip and merge functions that pack their
 * parts into one ConfigData2 or BootstrapData response.
 */
package com.brimevia.services.newapiretrofit;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brimevia.services.R;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsPersistentData;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigData;
import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.Data;
import com.brimevia.services.newapiretrofit.models.DataPairing;
import com.brimevia.services.newapiretrofit.models.DataSync;
import com.brimevia.services.newapiretrofit.models.Debugging;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.RebootResponse;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.RomResponse;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.newapiretrofit.models.SocketStatus;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.responses.NewResponse;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.services.utils.Utils;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class WBCRetroService2 {

    /**
     * Set once by getInstance and returned from then on, so the Context passed to the first call
     * is the one used for preferences by every later call.
     */
    private static WBCRetroService2 mInstance;
    private static Retrofit retroAuth;  //Auth = true
    private static Retrofit retrofit;

    /**
     * Built lazily on host2 with no interceptor, so the version check carries no Authorization
     * header.
     */
    private static Retrofit retrofitCheck;

    private Context context;
    /**
     * Last handshake payload read from preferences; getHandshakeData keeps the previous value when
     * the preference is missing or has no data, so it only goes back to null if it was never
     * loaded.
     */
    private static Data authData;
    private static String host, host2;
    /**
     * Read by the interceptor on every request, but assigned only inside getClient, so it changes
     * only when the cached authenticated Retrofit is rebuilt.
     */
    private static String token;

    private static String TAG = WBCRetroService2.class.getSimpleName();

    /**
     * Writes the static host fields, so no Retrofit can be built until an instance exists; every
     * builder below reads host or host2.
     */
    protected WBCRetroService2(Context context) {
        host = context.getString(R.string.box_services_url);
        host2 = context.getString(R.string.box_services_url2);
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument is
     * ignored once the instance exists.
     */
    public static synchronized WBCRetroService2 getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WBCRetroService2(context);
        }
        return mInstance;
    }

    /**
     * Deserializes the stored NewResponse<Data> under the key "PREF_HANDSHAKE" with a TypeToken so
     * Gson keeps the generic Data type, then caches it in the static authData.
     */
    public Data getHandshakeData() {
        Type type = new TypeToken<NewResponse<Data>>() {
        }.getType();
        NewResponse<Data> response = (NewResponse<Data>) PreferenceUtils.getFromPreferences(context, "PREF_HANDSHAKE", type);

        // A missing preference or a response without data leaves authData unchanged instead of
        // clearing it.
        if (response != null) {
            if (response.data != null)
                authData = response.data;
        }

        return authData;
    }


    /**
     * Builds the client used by the cached authenticated Retrofit; called only when that Retrofit
     * is null.
     */
    private static OkHttpClient getClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Copies the access token now; with no handshake data the field keeps its earlier value,
        // which is null on first use, giving the header "Bearer null".
        if (authData != null) {
            token = authData.getAccessToken();
        }
        // Replaces any existing Authorization header on each outgoing request with the current
        // value of the static token field.
        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                request = request.newBuilder()
                        .header("Authorization", "Bearer " + token)  //Add the Authorization header
                        .build();
                return chain.proceed(request);
            }
        });
        return builder.build();
    }

    /**
     * Created once and reused for every version check; host2 must already be set by the
     * constructor.
     */
    private static Retrofit getRetrofitCheck() {

        if (retrofitCheck == null) {

            Gson gson = GsonInstance.getInstance().getGson();
            gson.serializeNulls();

            retrofitCheck = new Retrofit.Builder()
                    .baseUrl(host2)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofitCheck;
    }

    /**
     * With isAuth true a new Retrofit without the token client is built on every call; with false
     * the token-bearing Retrofit is built once and reused until something sets retrofit back to
     * null.
     */
    private static Retrofit getRetrofitInstance(boolean isAuth) {

        // The handshake path needs no token, so it uses Retrofit's default client and adds no
        // interceptor.
        if (isAuth) {

            Gson gson = GsonInstance.getInstance().getGson();
            gson.serializeNulls();

            retroAuth = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();

            return retroAuth;
        } else {

            // The isAuth check is always true here, so only the null test decides whether the
            // client is rebuilt.
            if (retrofit == null && isAuth == false) {

                Gson gson = GsonInstance.getInstance().getGson();
                gson.serializeNulls();

                retrofit = new Retrofit.Builder()
                        .baseUrl(host)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(getClient())
                        .build();

                // Drops the handshake Retrofit once the token-bearing one exists, since later
                // calls build a new handshake Retrofit anyway.
                retroAuth = null;

            }

            return retrofit;
        }
    }

    /**
     * For authenticated calls the handshake data is reloaded first, so a rebuilt client picks up
     * the token most recently saved to preferences.
     */
    private IWBCService getAPIService(boolean isAuth) {
        if (isAuth == false) {
            // Loads authData before getRetrofitInstance, because getClient reads it only when the
            // cached Retrofit is null.
            getHandshakeData();
        }
        return WBCRetroService2.getRetrofitInstance(isAuth).create(IWBCService.class);
    }

    /**
     * Builds the device identity headers sent with the handshake, taken from the network
     * interfaces and device resources.
     */
    private Map<String, String> getHeaders(Context context) {

        Map<String, String> headers = new HashMap<>();

        // Only this address is normalized: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", while the
        // wlan0 and rmnet0 addresses are sent as returned.
        final String macBoxStr = NetworkUtils.getMacAddress(context.getString(R.string.mac_network_interface))
                .replace(":", "").toUpperCase(Locale.getDefault());

        // The mobile interface address is appended only when non-empty, so a box with no rmnet0
        // sends just two comma-separated addresses.
        final String mac3G = NetworkUtils.getMacAddress("rmnet0");
        final String macWifi = NetworkUtils.getMacAddress("wlan0");
        final StringBuilder macExtraAddresses = new StringBuilder();
        macExtraAddresses.append(macBoxStr).append(",")
                .append(macWifi);
        // Example: the result is "AABBCCDDEEFF,<wlan0 address>" without a mobile interface, or
        // with ",<rmnet0 address>" added after it when one is present.
        if (!mac3G.isEmpty()) {
            macExtraAddresses.append(",").append(mac3G);
        }

        headers.put("device-mac-address", macBoxStr);
        headers.put("device-serial-number", Utils.getSerialNumber(context));
        headers.put("device-extra-mac-addresses", macExtraAddresses.toString());
        headers.put("device-handshake-key", context.getString(R.string.device_handshake_key));

        return headers;

    }

    /**
     * Starts the token flow: the subscriber is expected to store the result with saveHandshakeData
     * so later authenticated calls can load it.
     */
    public void handShake(Context context,
                          Scheduler worker,
                          SingleObserver<NewResponse<Data>> subscriber) {
        Log.i(TAG, "Executing url: " + host + "handshake");
        // Clearing the cached Retrofit forces the next authenticated call to build a new client,
        // which copies in the token saved after this handshake.
        retrofit = null;
        getAPIService(true).performHandshake(getHeaders(context)).subscribeOn(Schedulers.io()).observeOn(worker).subscribe(subscriber);
    }

    /**
     * Blocking check that returns true only on HTTP 200 from the version endpoint; it must run off
     * the Android main thread.
     */
    public boolean isServerReachable(Context context) {
        boolean isResponse;

        try {
            URL url = new URL(context.getString(R.string.box_services_url2) + "api/check/version");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "ConnectionTest");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect phase is limited to one second; no read timeout is set, so a server
            // that accepts but does not answer can block longer.
            urlc.setConnectTimeout(1000);
            urlc.connect();
            // Any other status, such as a redirect or a 500, counts as unreachable.
            isResponse = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            urlc.disconnect();
        } catch (IOException e) {

            // Any IOException, including a connect timeout or DNS failure, is treated as
            // unreachable rather than rethrown.
            e.printStackTrace();
            isResponse = false;
        }

        return isResponse;
    }

    /*
     * Merge two calls together
     * */
    private BiFunction<ConfigData, DataSync, ConfigData2> mergeConfigItems() {
        // Wraps the two unwrapped payloads in a new ConfigData2 without the NewResponse envelope.
        return new BiFunction<ConfigData, DataSync, ConfigData2>() {
            @Override
            public ConfigData2 apply(ConfigData configData, DataSync dataSync) throws Exception {
                ConfigData2 configData2 = new ConfigData2();
                configData2.setDataSync(dataSync);
                configData2.setConfigData(configData);
                return configData2;
            }
        };


    }

    /**
     * Used by getCompleteConfigs; keeps only the data fields of both responses, so any other
     * envelope fields from either reply are not carried into the merged response.
     */
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ConfigData2>> mergeConfigItems1() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ConfigData2>>() {
            @Override
            public NewResponse<ConfigData2> apply(NewResponse<ConfigData> configData,
                                                  NewResponse<DataSync> dataSync) throws Exception {

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setConfigData(configData.data);
                cnf.data.setDataSync(dataSync.data);

                return cnf;
            }
        };
    }

    /**
     * Same merge as mergeConfigItems1 but with a raw NewResponse return type.
     */
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse> mergeConfigItems3() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse>() {
            @Override
            public NewResponse apply(NewResponse<ConfigData> configData,
                                     NewResponse<DataSync> dataSync) throws Exception {

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setConfigData(configData.data);
                cnf.data.setDataSync(dataSync.data);

                return cnf;
            }
        };
    }

    /**
     * Used by syncWithRelease; copies the sync and release payloads into one ConfigData2 and
     * leaves its config part unset.
     */
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>> mergeConfigItems2() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>>() {
            @Override
            public NewResponse<ConfigData2> apply(NewResponse<DataSync> dataSyncRes,
                                                  NewResponse<ReleaseData> releaseDataRes) throws Exception {

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setDataSync(dataSyncRes.data);
                cnf.data.setReleaseData(releaseDataRes.data);

                return cnf;
            }
        };
    }

    /**
     * Mutates and returns the bootstrap response itself instead of building a new envelope, so its
     * other fields pass through; its data must be non-null or the NullPointerException reaches the
     * subscriber as an error.
     */
    private BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>> mergeBootstrapItems() {
        return new BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>>() {
            @Override
            public NewResponse<BootstrapData> apply(NewResponse<BootstrapData> bootstrapRes,
                                                    NewResponse<Device> deviceRes) throws Exception {

                // Attaches the device payload to the bootstrap data, so callers get both endpoints
                // in one object.
                bootstrapRes.data.setDevice(deviceRes.data);

                return bootstrapRes;
            }
        };
    }

    /**
     * Three-way merge for syncConfigsWithRelease; it runs only after all three calls succeed,
     * filling every part of ConfigData2.
     */
    private Function3<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>> mergeFunction2() {

        return new Function3<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>>() {
            @Override
            public NewResponse<ConfigData2> apply(NewResponse<ConfigData> configData,
                                                  NewResponse<DataSync> dataSyncRes,
                                                  NewResponse<ReleaseData> releaseDataRes) throws Exception {

                Log.i(TAG, "apply");

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setDataSync(dataSyncRes.data);
                cnf.data.setReleaseData(releaseDataRes.data);
                cnf.data.setConfigData(configData.data);

                Log.i(TAG, "Applied: " + cnf.toString());
                return cnf;
            }
        };
    }

    /**
     * Keeps only the second body, from the ROM version call; the first body is used only to make
     * zip wait for both calls.
     */
    private BiFunction<ResponseBody, ResponseBody, ResponseBody> mergeConfigItems6() {
        return new BiFunction<ResponseBody, ResponseBody, ResponseBody>() {
            @Override
            public ResponseBody apply(ResponseBody responseBodyRes1,
                                      ResponseBody responseBodyRes2) throws Exception {

                return responseBodyRes2;
            }
        };
    }

    /**
     * Same merge as mergeConfigItems2 but with a raw NewResponse return type.
     */
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse> mergeConfigItems4() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse>() {
            @Override
            public NewResponse apply(NewResponse<DataSync> dataSyncRes,
                                     NewResponse<ReleaseData> releaseDataRes) throws Exception {

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setDataSync(dataSyncRes.data);
                cnf.data.setReleaseData(releaseDataRes.data);

                return cnf;
            }
        };
    }

    /**
     * Same merge as mergeConfigItems1, with a raw NewResponse return type.
     */
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse> mergeConfigItems5() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse>() {
            @Override
            public NewResponse apply(NewResponse<ConfigData> configData,
                                     NewResponse<DataSync> dataSyncRes) throws Exception {

                NewResponse<ConfigData2> cnf = new NewResponse<>();
                cnf.data = new ConfigData2();
                cnf.data.setConfigData(configData.data);
                cnf.data.setDataSync(dataSyncRes.data);

                return cnf;
            }
        };

    }

    /*
     * Get complete configurations from the server
     * */
    public void getCompleteConfigs(Scheduler worker,
                                   SingleObserver<NewResponse<ConfigData2>> subscriber) {

        Log.i(TAG, "request url: " + host + "configs " + " " + host + "help/sync");
        // Single.zip emits only when both calls succeed; if either fails the subscriber gets
        // onError and no partial result.
        Single.zip(getAPIService(false).configs(),
                getAPIService(false).sync(), mergeConfigItems1())
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Combines the sync and release endpoints; the subscriber receives a ConfigData2 with no
     * config part.
     */
    public void syncWithRelease(Scheduler worker,
                                SingleObserver<NewResponse<ConfigData2>> subscriber) {

        Log.i(TAG, "request url: " + host + "help/sync" + "  " + host + "release");
        Single.zip(getAPIService(false).sync(),
                getAPIService(false).getRelease(), mergeConfigItems2())
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Fetches configs, sync and release together and delivers them as one ConfigData2 through
     * mergeFunction2.
     */
    public void syncConfigsWithRelease(Scheduler worker,
                                       SingleObserver<NewResponse<ConfigData2>> subscriber) {

        Log.i(TAG, "request url: " + host + "configs " + " " + host + "help/sync" + "  " + host + "release");
        // Each getAPIService(false) call reloads handshake data from preferences, so three
        // services are created here on the same cached Retrofit.
        Single.zip(getAPIService(false).configs(),
                getAPIService(false).sync(),
                getAPIService(false).getRelease(), mergeFunction2())
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Single authenticated call; the result is observed on the caller's scheduler while the
     * network work stays on Schedulers.io.
     */
    public void getRelease(Scheduler worker,
                           SingleObserver<NewResponse<ReleaseData>> subscriber) {

        Log.i(TAG, "request url: " + host + "release");
        getAPIService(false).getRelease()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Sends the release object as the request body and returns the server's echo of ReleaseData.
     */
    public void putRelease(ReleaseData obj,
                           Scheduler worker,
                           SingleObserver<NewResponse<ReleaseData>> subscriber) {
        Log.i(TAG, "request url: " + host + "release/set");
        getAPIService(false).putRelease(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Exchanges the stored refresh token for new auth data; with no stored handshake the empty
     * string is sent as the token.
     */
    public void refresh(Scheduler worker, SingleObserver<NewResponse<Data>> subscriber) {
        Log.i(TAG, "request url: " + host + "refresh");

        // Reloads from preferences so the refresh token is the one most recently saved, not one
        // left over from an earlier handshake.
        authData = getHandshakeData();

        String refreshToken = "";

        if (authData != null) {
            refreshToken = authData.getRefreshToken();
        }
        getAPIService(false).refresh(refreshToken)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribeWith(subscriber);
    }

    /**
     * Stores the whole response, not just its data, because getHandshakeData reads it back as a
     * NewResponse<Data> under the same key.
     */
    public void saveHandshakeData(Context context, NewResponse<Data> dataSyncRes) {
        Log.i(TAG, "Save handshake data...");
        PreferenceUtils.saveInPreferences(context, "PREF_HANDSHAKE", dataSyncRes);
    }

    /**
     * Get pairing code from server
     */
    public void pairing(Scheduler worker,
                        SingleObserver<NewResponse<DataPairing>> subscriber) {
        Log.i(TAG, "request url: " + host + "help/pairing");
        // Authenticated call; the Bearer token is whatever was copied when the cached client was
        // last built.
        getAPIService(false).pairing()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Asks the server whether this service itself has an update, answered as SelfUpdateData.
     */
    public void selfUpdate(Scheduler worker,
                           SingleObserver<NewResponse<SelfUpdateData>> subscriber) {
        Log.i(TAG, "request url: " + host + "update/self");
        getAPIService(false).selfUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Returns the list of apps the server wants installed or updated on the device.
     */
    public void checkAppsToInstall(Scheduler worker,
                                   SingleObserver<NewResponse<AppsUpdateData>> subscriber) {
        Log.i(TAG, "request url: " + host + "update/apps");
        getAPIService(false).checkAppsToInstall()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void checkLockStatus(Scheduler worker, SingleObserver<NewResponse<Locked>> subscriber) {
        Log.i(TAG, "request url: " + host + "lock");
        getAPIService(false).checkLockStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void checkRomUpdates(Scheduler worker,
                                SingleObserver<NewResponse<RomResponse>> subscriber) {
        Log.i(TAG, "request url: " + host + "update/ota");
        getAPIService(false).checkOTAUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void getPersistentApps(Scheduler worker,
                                  SingleObserver<NewResponse<AppsPersistentData>> subscriber) {

        Log.i(TAG, "request url: " + host + "update/persistent");
        getAPIService(false).getPersistentApps()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void getIsDebugging(Scheduler worker,
                               SingleObserver<NewResponse<Debugging>> subscriber) {

        Log.i(TAG, "request url: " + host + "debug");
        getAPIService(false).getIsDebugging()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Sends only the device control version; updateDeviceControlData sends the same object to both
     * version endpoints.
     */
    public void updateDeviceControlVersion(Scheduler worker,
                                           DeviceControlData obj,
                                           SingleObserver<ResponseBody> subscriber) {
        Log.i(TAG, "request url: " + host + "devicecontrol/set");
        getAPIService(false).putDeviceControlVersion(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Posts the same DeviceControlData to the control and ROM version endpoints and reports
     * success only when both succeed.
     */
    public void updateDeviceControlData(Scheduler worker,
                                        DeviceControlData obj,
                                        SingleObserver<ResponseBody> subscriber) {
        Log.i(TAG, "request url: " + host + "devicecontrol/set");
        Log.i(TAG, "request url: " + host + "devicerom/set");

        // The subscriber receives the ROM endpoint's body; a failure in either call is delivered
        // as onError.
        Single.zip(getAPIService(false).putDeviceControlVersion(obj),
                getAPIService(false).putDeviceRomVersion(obj),
                mergeConfigItems6())
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Reports the device status object and gets the server's stored copy back.
     */
    public void updateStatus(Scheduler worker,
                             Status obj,
                             SingleObserver<NewResponse<Status>> subscriber) {
        Log.i(TAG, "request url: " + host + "status/set");
        getAPIService(false).putStatus(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void socketSet(Scheduler worker,
                          SocketStatus obj,
                          SingleObserver<NewResponse<SocketStatus>> subscriber) {
        Log.i(TAG, "request url: " + host + "socket/set");
        getAPIService(false).socketSet(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void updatePushyData(Scheduler worker,
                                PushyData obj,
                                SingleObserver<NewResponse<PushyData>> subscriber) {
        Log.i(TAG, "request url: " + host + "push/set");
        getAPIService(false).putPushyData(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Each failure-report method posts an ErrorFailure to its own endpoint under failure/ and
     * passes back the server's echo.
     */
    public void sendInstallFailure(Scheduler worker, ErrorFailure obj,
                                   SingleObserver<NewResponse<ErrorFailure>> subscriber) {
        Log.i(TAG, "request url: " + host + "failure/install");
        getAPIService(false).sendInstallFailure(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void sendPushFailure(Scheduler worker,
                                ErrorFailure obj,
                                SingleObserver<NewResponse<ErrorFailure>> subscriber) {
        Log.i(TAG, "request url: " + host + "failure/push");
        getAPIService(false).sendPushFailure(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void sendSpeedTestFailure(Scheduler worker,
                                     ErrorFailure obj,
                                     SingleObserver<NewResponse<ErrorFailure>> subscriber) {
        Log.i(TAG, "request url: " + host + "failure/speedtest");
        getAPIService(false).sendSpeedTestFailure(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void sendSocketFailure(Scheduler worker,
                                  ErrorFailure obj,
                                  SingleObserver<NewResponse<ErrorFailure>> subscriber) {
        Log.i(TAG, "request url: " + host + "failure/socket");
        getAPIService(false).sendSocketFailure(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void sendOtaFailure(Scheduler worker,
                               ErrorFailure obj,
                               SingleObserver<NewResponse<ErrorFailure>> subscriber) {
        Log.i(TAG, "request url: " + host + "failure/ota");
        getAPIService(false).sendOtaFailure(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Registers the ROM described by obj with the server and returns the stored registration.
     */
    public void registerRom(Scheduler worker,
                            RomRegister obj,
                            SingleObserver<NewResponse<RomRegister>> subscriber) {
        Log.i(TAG, "request url: " + host + "ota/register");
        getAPIService(false).registerRom(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Takes no body and passes the raw response body to the subscriber.
     */
    public void unregisterRom(Scheduler worker,
                              SingleObserver<ResponseBody> subscriber) {
        Log.i(TAG, "request url: " + host + "ota/unregister");
        getAPIService(false).unregisterRom()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void rebootCheck(Scheduler worker,
                            SingleObserver<NewResponse<RebootResponse>> subscriber) {
        Log.i(TAG, "request url: " + host + "ota/rebootcheck");
        getAPIService(false).rebootCheck()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Sends the file as a multipart part named "log" with its own filename; the file is read when
     * OkHttp writes the request, not here.
     */
    public void uploadFile(Scheduler worker, File file, SingleObserver<ResponseBody> subscriber) {
        Log.i(TAG, "request url: " + host + "upload/log");

        // The type is probed from the file; when no type can be found the part is sent with no
        // media type rather than failing.
        String mimeType = "";
        try {
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: "+mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null type gives a body with no Content-Type for this part.
        RequestBody requestFile =
                RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("log", file.getName(), requestFile);
        Log.i(TAG, "request url: " + host + "upload/log");
        getAPIService(false).uploadLog(body)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);

    }

    /**
     * Same multipart upload as uploadFile, but the part is named "picture" and goes to the
     * screenshot endpoint.
     */
    public void uploadScreenshot(Scheduler worker, File file, SingleObserver<ResponseBody> subscriber) {
        Log.i(TAG, "request url: " + host + "upload/screenshot");

        String mimeType = "";
        try {
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: "+mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBody requestFile =
                RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        // The form field name must match what the server reads for screenshots; the filename is
        // the local file's name.
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("picture", file.getName(), requestFile);

        getAPIService(false).uploadScreenshot(body)
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);

    }

    /**
     * Loads bootstrap and device data together and delivers one BootstrapData with the device
     * attached.
     */
    public void getUIConfigs(Scheduler worker,
                             SingleObserver<NewResponse<BootstrapData>> subscriber) {
        Log.i(TAG, "request url: " + host + "bootstrap" + "  " + host + "device");
        // Both calls must succeed; mergeBootstrapItems needs a non-null bootstrap data object.
        Single.zip(getAPIService(false).bootstrap(),
                getAPIService(false).device(), mergeBootstrapItems())
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    public void getAppConfigs(Scheduler worker,
                              SingleObserver<NewResponse<AppConfigs>> subscriber) {

        Log.i(TAG, "request url: " + host + "update/apps/configs");
        getAPIService(false).getAppConfigurations()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }

    /**
     * Asynchronous version of isServerReachable that parses the reply as a generic JsonObject
     * instead of testing only the status code.
     */
    public void checkApiVersion(Scheduler worker, SingleObserver<NewResponse<JsonObject>> subscriber) {
        Log.i(TAG, "request url: " + host2 + "api/check/version");
        // Uses the separate host2 Retrofit, so it needs no handshake and sends no Authorization
        // header.
        WBCRetroService2.getRetrofitCheck().create(IWBCService.class).checkApiVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(worker)
                .subscribe(subscriber);
    }


}
