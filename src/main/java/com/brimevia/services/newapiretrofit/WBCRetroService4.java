/*
 * Calls a REST server whose base URL comes from a string resource, with one method per endpoint
 * that runs the request through RxJava and passes the result to the caller's SingleObserver on the
 * caller's scheduler. A handshake sends the device MAC and serial number as headers and stores the
 * response in preferences. Every other call first reloads that stored data and goes through a
 * cached Retrofit whose OkHttp client adds a bearer token. Each handshake clears that cached
 * Retrofit, so the next call rebuilds it with the new token. Only pairing and getUIConfigs start a
 * handshake themselves, when no auth data exists or the server answers 401.
 */
package com.brimevia.services.newapiretrofit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brimevia.services.R;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsPersistentData;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigData;
import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.Data;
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
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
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
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static io.reactivex.schedulers.Schedulers.io;

public class WBCRetroService4 {

    private static String TAG = WBCRetroService4.class.getSimpleName();
    /**
     * The single shared instance, created by the first getInstance call and never replaced.
     */
    private static WBCRetroService4 mInstance;
    /**
     * Context from the first construction; getHandshakeData uses it for preferences, and pairing
     * and getUIConfigs pass it to handShake.
     */
    private Context context;
    /**
     * Base URL for both Retrofit instances, read from resources in the constructor. Retrofit
     * rejects a base URL whose path does not end in "/".
     */
    private static String host;
    /**
     * Authenticated Retrofit. Null means the next authenticated call rebuilds it, and with it the
     * token; handShake and saveHandshakeData set it to null.
     */
    private static Retrofit retrofit;
    /**
     * Retrofit used only for the handshake. It is rebuilt on every handshake and has no
     * Authorization interceptor.
     */
    private static Retrofit retroAuth;
    /**
     * Bearer token sent on authenticated requests. It is copied from authData only when getClient
     * builds a client, but the interceptor reads it on each request. It is volatile because the io
     * and single scheduler threads write and read it.
     */
    private static volatile String token;
    /**
     * Data from the last stored or received handshake. It stays null until a handshake response
     * with data has been saved or loaded.
     */
    private static volatile Data authData;

    /**
     * Overwrites the static host on each construction. getInstance constructs only once, so the
     * resource is read once.
     */
    protected WBCRetroService4(Context context) {
        host = context.getString(R.string.box_services_url);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Once the instance exists,
     * the context argument of later calls is ignored.
     */
    public static synchronized WBCRetroService4 getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WBCRetroService4(context);
        }
        return mInstance;
    }

    /**
     * Reloads the handshake response that saveHandshakeData stored under PREF_HANDSHAKE and
     * refreshes authData from it. The result feeds getAPIService, refresh, pairing and
     * getUIConfigs.
     */
    public Data getHandshakeData() {
        Type type = new TypeToken<NewResponse<Data>>() {
        }.getType();
        NewResponse<Data> response = (NewResponse<Data>) PreferenceUtils.getFromPreferences(context, "PREF_HANDSHAKE", type);
        if (response != null && response.data != null) {
            Log.i(TAG, "getHandshakeData :" + Thread.currentThread().getName());
            // Only a stored response that has data replaces authData. A missing entry or a stored
            // response without data leaves the previous value, which may still be null.
            authData = response.data;
            Log.i(TAG, "getHandshakeData data changed: " + authData.toString());
        } else {
            Log.i(TAG, "getHandshakeData authData not updated");
        }
        return authData;
    }

    /**
     * Builds the client for authenticated calls. It runs only when getRetrofitInstance builds a
     * new authenticated Retrofit.
     */
    private static OkHttpClient getClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // The token is taken from authData here, at build time. A newer authData reaches requests
        // only after retrofit is nulled and rebuilt. If authData is null, token keeps its earlier
        // value.
        if (authData != null) {
            token = authData.getAccessToken();
        }

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                // header() replaces any Authorization header already on the request. The token is
                // read when each request runs, not when the interceptor is created.
                Request.Builder builder = originalRequest.newBuilder().header("Authorization", "Bearer " + token);

                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        });

        return httpClientBuilder.build();
    }

    /**
     * With handshake true, it returns a new unauthenticated instance every time. Otherwise it
     * returns the cached authenticated instance and builds it only when it is null.
     */
    private static Retrofit getRetrofitInstance(boolean handshake) {
        if (handshake) {
            Gson gson = GsonInstance.getInstance().getGson();
            gson.serializeNulls();
            // No client is set, so Retrofit uses a plain OkHttp client, and the handshake request
            // carries only the headers passed to performHandshake.
            retroAuth = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            return retroAuth;
        }
        // The cached instance lives until handShake or saveHandshakeData sets retrofit to null.
        // getClient runs only on that rebuild, so only then is token refreshed from authData.
        if (retrofit == null && !handshake) {
            Gson gson = GsonInstance.getInstance().getGson();
            gson.serializeNulls();

            retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getClient())
                    .build();
            // Drops the reference to the handshake instance once an authenticated one exists.
            retroAuth = null;
        }
        return retrofit;
    }

    /**
     * For authenticated calls, authData is reloaded from preferences first. If retrofit is null at
     * that moment, the client built next gets the latest stored token.
     */
    private IWBCService getAPIService(boolean handshake) {
        if (!handshake) getHandshakeData();
        return getRetrofitInstance(handshake).create(IWBCService.class);
    }

    /**
     * Builds the identity headers sent only with the handshake.
     */
    private Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        String serialNumber = Utils.getSerialNumber(context);
        // The MAC of the interface named in resources loses its colons and is upper-cased, so
        // "aa:bb:cc:01:02:03" becomes "AABBCC010203".
        String macNetwork = NetworkUtils.getMacAddress(context.getString(R.string.mac_network_interface)).replace(":", "").toUpperCase(Locale.getDefault());
        headers.put("device-mac-address", macNetwork);
        headers.put("device-serial-number", serialNumber);
        return headers;
    }

    /**
     * Runs the handshake on the io scheduler. Both success and 401 responses are stored through
     * saveHandshakeData before the observer sees them. Any other error reaches the observer with
     * nothing stored.
     */
    public void handShake(Context context, Scheduler observerScheduler, SingleObserver<NewResponse> observer) {
        Log.i(TAG, "Executing url: " + host + "handshake");
        // Clears the cached authenticated Retrofit at once, so no later authenticated call reuses
        // the client built with the previous token.
        retrofit = null;
        getAPIService(true).performHandshake(getHeaders(context))
                .doOnSuccess(value -> {
                    Log.i(TAG, "onSuccess: " + value.toString());
                    saveHandshakeData(context, value);
                })
                .doOnError(throwable -> {
                    Log.e(TAG, "onError url: " + "handshake");
                    // The error response is recovered from the throwable. Only a 401 body is
                    // stored as handshake data. If that body carries no data, authData becomes
                    // null, and pairing and getUIConfigs then begin with a handshake.
                    NewResponse response = NewResponse.extractFromError(throwable);
                    if (response != null) {
                        Log.e(TAG, "onError: " + response.error.toString());
                        if (response.error.getStatus().equals("401")) {
                            saveHandshakeData(context, response);
                        }
                    } else {
                        Log.e(TAG, "onError: response is null");
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Same flow as the three-argument overload, but subscribed on Schedulers.single(). That
     * scheduler is one shared thread, so these handshakes run one at a time and in turn with
     * pairing requests, which use the same scheduler.
     */
    public void handShake(Context context, Scheduler observerScheduler, SingleObserver<NewResponse> observer, String config) {
        Log.i(TAG, "Executing url: " + host + "handshake " + Thread.currentThread().getName());
        retrofit = null;
        // A new unauthenticated Retrofit is built for this call. The handshake request is sent
        // only when the observer subscribes at the end of the chain.
        getAPIService(true).performHandshake(getHeaders(context))
                .doOnSuccess(value -> {
                    Log.i(TAG, "onSuccess: " + value.toString() + " " + Thread.currentThread().getName());
                    saveHandshakeData(context, value);
                })
                .doOnError(throwable -> {
                    Log.e(TAG, "onError url: " + "handshake");
                    NewResponse response = NewResponse.extractFromError(throwable);
                    if (response != null) {
                        Log.e(TAG, "onError: " + response.error.toString());
                        if (response.error.getStatus().equals("401")) {
                            saveHandshakeData(context, response);
                        }
                    } else {
                        Log.e(TAG, "onError: response is null");
                    }
                })

                .subscribeOn(Schedulers.single())
                .observeOn(observerScheduler)
                .subscribe(observer);

    }

    /**
     * Pairs unwrapped config and sync data into a ConfigData2.
     */
    @SuppressLint("CheckResult")
    private BiFunction<ConfigData, DataSync, ConfigData2> mergeConfigItems() {
        return new BiFunction<ConfigData, DataSync, ConfigData2>() {

            @Override
            public ConfigData2 apply(ConfigData configData, DataSync deviceSync) throws Exception {
                ConfigData2 configData2 = new ConfigData2();
                configData2.setDataSync(deviceSync);
                configData2.setConfigData(configData);

                return configData2;
            }
        };
    }

    /**
     * Used by getCompleteConfigs. The result is a new NewResponse with only data set. Only the
     * data of each input is kept; any other field of the two responses is dropped.
     */
    @SuppressLint("CheckResult")
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ConfigData2>> mergeConfigItems1() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ConfigData2>>() {

            @Override
            public NewResponse<ConfigData2> apply(NewResponse<ConfigData> configDataNewResponse, NewResponse<DataSync> deviceSync) throws Exception {
                NewResponse<ConfigData2> configData2New = new NewResponse<>();
                configData2New.data = new ConfigData2();
                configData2New.data.setConfigData(configDataNewResponse.data);
                configData2New.data.setDataSync(deviceSync.data);

                return configData2New;
            }
        };
    }

    /**
     * Same combination as mergeConfigItems1, returned as a raw NewResponse.
     */
    @SuppressLint("CheckResult")
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse> mergeConfigItems3() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse>() {

            @Override
            public NewResponse apply(NewResponse<ConfigData> configDataNewResponse, NewResponse<DataSync> deviceSync) throws Exception {
                NewResponse<ConfigData2> configData2New = new NewResponse<>();
                configData2New.data = new ConfigData2();
                configData2New.data.setConfigData(configDataNewResponse.data);
                configData2New.data.setDataSync(deviceSync.data);

                return configData2New;
            }
        };
    }

    /**
     * Same combination as mergeConfigItems3: config data and sync data in a new raw NewResponse.
     */
    private BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse> mergeConfigItems5() {
        return new BiFunction<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse>() {

            @Override
            public NewResponse apply(NewResponse<ConfigData> configData, NewResponse<DataSync> sync) throws Exception {
                NewResponse<ConfigData2> dataNewResponse = new NewResponse<>();
                dataNewResponse.data = new ConfigData2();
                dataNewResponse.data.setConfigData(configData.data);
                dataNewResponse.data.setDataSync(sync.data);

                return dataNewResponse;
            }
        };
    }

    /**
     * Used by syncWithRelease. It builds a new NewResponse whose ConfigData2 holds the sync and
     * release data and no config data.
     */
    @SuppressLint("CheckResult")
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>> mergeConfigItems2() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>>() {

            @Override
            public NewResponse<ConfigData2> apply(NewResponse<DataSync> sync, NewResponse<ReleaseData> release) throws Exception {
                NewResponse<ConfigData2> newResponse = new NewResponse<>();
                newResponse.data = new ConfigData2();
                newResponse.data.setDataSync(sync.data);

                newResponse.data.setReleaseData(release.data);
                return newResponse;
            }
        };
    }

    /**
     * Used by getUIConfigs. Unlike the other merges it creates no new response: it puts the device
     * data into the bootstrap response and returns that same object.
     */
    @SuppressLint("CheckResult")
    private BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>> mergeBootstrapItems() {
        return new BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>>() {
            @Override
            public NewResponse<BootstrapData> apply(NewResponse<BootstrapData> bootstrapData, NewResponse<Device> newResponse) throws Exception {
                bootstrapData.data.setDevice(newResponse.data);
                return bootstrapData;
            }
        };
    }

    /**
     * Used by syncConfigsWithRelease. The parameter order (configs, sync, release) must match the
     * order of the sources given to Single.zip.
     */
    @SuppressLint("CheckResult")
    private Function3<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>> mergeFunction2() {
        return new Function3<NewResponse<ConfigData>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData2>>() {

            @Override
            public NewResponse<ConfigData2> apply(NewResponse<ConfigData> configData, NewResponse<DataSync> sync,
                                                  NewResponse<ReleaseData> release) throws Exception {
                Log.i(TAG, "apply");
                NewResponse<ConfigData2> newResponse = new NewResponse<>();
                newResponse.data = new ConfigData2();
                newResponse.data.setDataSync(sync.data);
                newResponse.data.setReleaseData(release.data);

                newResponse.data.setConfigData(configData.data);

                Log.i(TAG, "Applied: " + newResponse.toString());
                return newResponse;
            }
        };
    }

    // Only the second response body is passed on
    private BiFunction<ResponseBody, ResponseBody, ResponseBody> mergeConfigItems6() {
        return new BiFunction<ResponseBody, ResponseBody, ResponseBody>() {

            @Override
            public ResponseBody apply(ResponseBody first, ResponseBody last) throws Exception {
                // In updateDeviceControlData this is the devicerom/set body. The devicecontrol/set
                // body reaches no observer.
                return last;
            }
        };
    }

    /**
     * Sync plus release data in a new raw NewResponse, the same combination as mergeConfigItems2.
     */
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse> mergeConfigItems4() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse>() {

            @Override
            public NewResponse apply(NewResponse<DataSync> sync, NewResponse<ReleaseData> release) throws Exception {
                NewResponse<ConfigData2> newResponse = new NewResponse<>();
                newResponse.data = new ConfigData2();
                newResponse.data.setDataSync(sync.data);
                newResponse.data.setReleaseData(release.data);
                return newResponse;
            }
        };
    }

    /**
     * Fetches configs and sync together. Errors, including 401, go straight to the observer with
     * no handshake retry.
     */
    public void getCompleteConfigs(Scheduler observerScheduler, SingleObserver<NewResponse<ConfigData2>> observer) {
        String url = host + "configs  " + host + "help/sync";
        Log.i(TAG, "request url: " + url);
        // Each getAPIService(false) call reloads handshake data. Creating these Singles sends
        // nothing; Retrofit sends each request only when zip subscribes to it.
        Single<NewResponse<ConfigData>> configs = getAPIService(false).configs();
        Single<NewResponse<DataSync>> sync = getAPIService(false).sync();
        // zip emits once both responses arrive and fails as a whole if either fails. The call
        // adapter comes from RxJava2CallAdapterFactory.create(), so each request runs
        // synchronously on the subscribing io thread, in source order.
        Single.zip(configs, sync, mergeConfigItems1())
                .subscribeOn(Schedulers.io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches sync and release data and delivers them in one ConfigData2.
     */
    public void syncWithRelease(Scheduler observerScheduler, SingleObserver<NewResponse<ConfigData2>> observer) {
        String url = host + "help/sync  " + host + "release";
        Log.i(TAG, "request url: " + url);
        Single<NewResponse<DataSync>> sync = getAPIService(false).sync();
        Single<NewResponse<ReleaseData>> release = getAPIService(false).getRelease();
        Single.zip(sync, release, mergeConfigItems2())
                .subscribeOn(Schedulers.io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches configs, sync and release in one zip. All three must succeed before the observer
     * gets a result.
     */
    public void syncConfigsWithRelease(Scheduler observerScheduler, SingleObserver<NewResponse<ConfigData2>> observer) {
        String url = host + "configs  " + host + "help/sync  " + host + "release";
        Log.i(TAG, "request url: " + url);
        Single<NewResponse<DataSync>> sync = getAPIService(false).sync();
        Single<NewResponse<ReleaseData>> release = getAPIService(false).getRelease();
        Single<NewResponse<ConfigData>> configs = getAPIService(false).configs();
        // The zip order here, not the order in which the Singles were declared above, decides the
        // order the requests are sent in.
        Single.zip(configs, sync, release, mergeFunction2())
                .subscribeOn(Schedulers.io())
                .observeOn(observerScheduler)
                .subscribe(observer);

    }

    /**
     * Fetches release data; errors go straight to the observer.
     */
    public void getRelease(Scheduler observerScheduler, SingleObserver<NewResponse<ReleaseData>> observer) {
        String url = host + "release";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).getRelease()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given release data and returns the server's copy.
     */
    public void putRelease(ReleaseData releaseData, Scheduler observerScheduler, SingleObserver<NewResponse<ReleaseData>> observer) {
        String url = host + "release/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).putRelease(releaseData)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the stored refresh token, or "" when no handshake data exists.
     */
    public void refresh(Scheduler observerScheduler, SingleObserver<NewResponse<Data>> observer) {
        String url = host + "refresh";
        Log.i(TAG, "request url: " + url);
        authData = getHandshakeData();
        String refreshToken = (authData != null) ? authData.getRefreshToken() : "";
        // The response goes only to the observer. Nothing here stores the tokens it returns, so
        // authData and token stay as they were.
        getAPIService(false).refresh(refreshToken)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribeWith(observer);
    }

    /**
     * Stores a handshake response in memory and in preferences. authData takes data.data even when
     * it is null, so a response without data clears the in-memory auth data.
     */
    public void saveHandshakeData(Context context, NewResponse<Data> data) {
        Log.i(TAG, "Save handshake data..." + Thread.currentThread().getName());
        authData = data.data;
        Log.i(TAG, "Save handshake data..." + data.toString());
        PreferenceUtils.saveInPreferences(context, "PREF_HANDSHAKE", data);
        // A client built while this handshake ran still holds the old token, so it is dropped too.
        retrofit = null;
    }

    /**
     * When no handshake data exists, it runs the handshake instead of pairing, and the observer
     * receives the handshake response rather than a pairing result.
     */
    public void pairing(Scheduler observerScheduler, SingleObserver<NewResponse> observer) {
        String url = host + "help/pairing";
        Log.i(TAG, "request url: " + url + " " + Thread.currentThread().getName());
        if (getHandshakeData() == null) {
            Log.i(TAG, "Handshake data is null");
            handShake(context, observerScheduler, observer, "help/pairing");
        } else {
            // A 401 is answered with the handshake instead, so the observer gets one result.
            getAPIService(false).pairing()
                    .subscribeOn(Schedulers.single())
                    .onErrorResumeNext(handshakeOn401(observerScheduler, observer, "help/pairing"))
                    .observeOn(observerScheduler)
                    .subscribe(observer);
        }
    }

    /**
     * Answers a 401 with the handshake alone, so the observer gets one result; any other error
     * goes on to the observer.
     */
    private <T> Function<Throwable, Single<T>> handshakeOn401(Scheduler observerScheduler, SingleObserver<NewResponse> observer, String config) {
        // The error response is recovered from the throwable. A response with status "401" sends
        // the observer to a new handshake, and a status such as "500" or an error with no readable
        // response is passed on unchanged.
        return throwable -> {
            NewResponse response = NewResponse.extractFromError(throwable);
            if (response != null && response.error != null && response.error.getStatus().equals("401")) {
                Log.i(TAG, "GetUI 401 " + Thread.currentThread().getName());
                handShake(context, observerScheduler, observer, config);
                // Single.never() keeps the original chain from signalling, so the observer's only
                // result is the one handShake delivers.
                return Single.never();
            }
            return Single.error(throwable);
        };
    }

    /**
     * Asks the server about a self update; errors go straight to the observer.
     */
    public void selfUpdate(Scheduler observerScheduler, SingleObserver<NewResponse<SelfUpdateData>> observer) {
        String url = host + "update/self";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).selfUpdate()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches the list of apps to install.
     */
    public void checkAppsToInstall(Scheduler observerScheduler, SingleObserver<NewResponse<AppsUpdateData>> observer) {
        String url = host + "update/apps";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).checkAppsToInstall()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches the lock state.
     */
    public void checkLockStatus(Scheduler observerScheduler, SingleObserver<NewResponse<Locked>> observer) {
        String url = host + "lock";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).checkLockStatus()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches OTA update data through checkOTAUpdates.
     */
    public void checkRomUpdates(Scheduler observerScheduler, SingleObserver<NewResponse<RomResponse>> observer) {
        String url = host + "update/ota";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).checkOTAUpdates()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches the persistent apps list.
     */
    public void getPersistentApps(Scheduler observerScheduler, SingleObserver<NewResponse<AppsPersistentData>> observer) {
        String url = host + "update/persistent";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).getPersistentApps()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Fetches the debugging flag.
     */
    public void getIsDebugging(Scheduler observerScheduler, SingleObserver<NewResponse<Debugging>> observer) {
        String url = host + "debug";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).getIsDebugging()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the device control data to devicecontrol/set only. The raw ResponseBody goes to the
     * observer.
     */
    public void updateDeviceControlVersion(Scheduler observerScheduler, DeviceControlData deviceControlData, SingleObserver<ResponseBody> observer) {
        String url = host + "devicecontrol/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).putDeviceControlVersion(deviceControlData)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the same DeviceControlData to devicecontrol/set and devicerom/set. The observer
     * receives a result only when both succeed, and the result is the second body.
     */
    public void updateDeviceControlData(Scheduler observerScheduler, DeviceControlData deviceControlData, SingleObserver<ResponseBody> observer) {
        String url = host + "devicecontrol/set";
        String url2 = host + "devicerom/set";
        Log.i(TAG, "request url: " + url);
        Log.i(TAG, "request url: " + url2);

        Single<ResponseBody> putControlVersion = getAPIService(false).putDeviceControlVersion(deviceControlData);
        Single<ResponseBody> putRomVersion = getAPIService(false).putDeviceRomVersion(deviceControlData);
        // With the synchronous call adapter, the devicerom/set request runs after the
        // devicecontrol/set request has answered, on the same io thread.
        Single.zip(putControlVersion, putRomVersion, mergeConfigItems6())
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given status and returns the server's copy.
     */
    public void updateStatus(Scheduler observerScheduler, Status status, SingleObserver<NewResponse<Status>> observer) {
        String url = host + "status/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).putStatus(status)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Sends the push data to push/set.
     */
    public void updatePushyData(Scheduler observerScheduler, PushyData pushyData, SingleObserver<NewResponse<PushyData>> observer) {
        String url = host + "push/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).putPushyData(pushyData)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Reports an install failure. This and the following failure reporters differ only in the
     * endpoint they call.
     */
    public void sendInstallFailure(Scheduler observerScheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/install";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).sendInstallFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Reports a push failure.
     */
    public void sendPushFailure(Scheduler observerScheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/push";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).sendPushFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Reports a speed test failure.
     */
    public void sendSpeedTestFailure(Scheduler observerScheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/speedtest";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).sendSpeedTestFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Reports a socket failure.
     */
    public void sendSocketFailure(Scheduler observerScheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/socket";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).sendSocketFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Reports an OTA failure.
     */
    public void sendOtaFailure(Scheduler observerScheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/ota";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).sendOtaFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Registers the ROM data given and returns the server's copy.
     */
    public void registerRom(Scheduler observerScheduler, RomRegister romRegister, SingleObserver<NewResponse<RomRegister>> observer) {
        String url = host + "ota/register";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).registerRom(romRegister)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Unregisters the ROM; the raw body goes to the observer.
     */
    public void unregisterRom(Scheduler observerScheduler, SingleObserver<ResponseBody> observer) {
        String url = host + "ota/unregister";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).unregisterRom()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Asks the server through rebootCheck and passes the RebootResponse on.
     */
    public void rebootCheck(Scheduler observerScheduler, SingleObserver<NewResponse<RebootResponse>> observer) {
        String url = host + "ota/rebootcheck";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).rebootCheck()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }


    /**
     * Uploads a file as multipart form data on the io scheduler.
     */
    public void uploadFile(Scheduler observerScheduler, File file, SingleObserver<ResponseBody> observer) {
        String url = host + "upload/log";
        Log.i(TAG, "request url: " + url);

        String mimeType = "";
        try {
            // If probing throws, mimeType stays "". The probe may also return null, and the file
            // is then sent with no media type.
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: " + mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // MediaType.parse returns null for a string that is not a valid media type, so an empty
        // mimeType also sends the file with no media type. The file contents are read when the
        // request is written.
        RequestBody reqFile = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        // The part uses the form field "log" and the file's own name as the upload file name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("log", file.getName(), reqFile);
        Log.i(TAG, "request url: " + host + "upload/log");
        getAPIService(false).uploadLog(body)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }

    /**
     * Uploads a file the same way as uploadFile, in form field "picture".
     */
    public void uploadScreenshot(Scheduler observerScheduler, File file, SingleObserver<ResponseBody> observer) {
        String url = host + "upload/screenshot";
        Log.i(TAG, "request url: " + url);

        String mimeType = "";
        try {
            // If probing throws, mimeType stays "". The probe may also return null, and the file
            // is then sent with no media type.
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: " + mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RequestBody reqFile = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        // The file's own name becomes the upload file name of the "picture" part.
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), reqFile);
        getAPIService(false).uploadScreenshot(body)
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);

    }

    /**
     * Like pairing, it runs the handshake alone when no handshake data exists. The observer then
     * receives the handshake response, not the bootstrap data.
     */
    @SuppressLint("CheckResult")
    public void getUIConfigs(Scheduler observerScheduler, SingleObserver<NewResponse> observer) {
        String url = host + "bootstrap  " + host + "device";
        Log.i(TAG, "request url: " + url);
        if (getHandshakeData() == null) {
            handShake(context, observerScheduler, observer, "bootstrap");
        } else {
            // Both Singles are cold; the bootstrap and device requests are sent only when zip
            // subscribes to them.
            Single<NewResponse<BootstrapData>> bootstrapData = getAPIService(false).bootstrap();
            Single<NewResponse<Device>> deviceData = getAPIService(false).device();
            // zip fails as a whole if either request fails. Success needs both the bootstrap and
            // the device responses. A 401 is answered with the handshake instead, so the observer
            // gets one result.
            Single.zip(bootstrapData, deviceData, mergeBootstrapItems())
                    .subscribeOn(io())
                    .observeOn(observerScheduler)
                    .onErrorResumeNext(handshakeOn401(observerScheduler, observer, "bootstrap"))
                    .subscribe(observer);
        }
    }

    /**
     * Fetches app configurations; errors go straight to the observer.
     */
    public void getAppConfigs(Scheduler observerScheduler, SingleObserver<NewResponse<AppConfigs>> observer) {
        String url = host + "update/apps/configs";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).getAppConfigurations()
                .subscribeOn(io())
                .observeOn(observerScheduler)
                .subscribe(observer);
    }
}
