/*
 * Declares the Retrofit endpoints the device calls, each returning an RxJava Single that emits the
 * decoded body once or fails. Most answers are wrapped in NewResponse around a model. The version
 * setters, ROM unregister and both uploads return the raw ResponseBody instead. Paths are
 * relative, so they resolve against the base URL of the Retrofit instance that builds this
 * interface. Only the handshake takes headers per call, and only refresh sends a form body.
 */
package com.brimevia.services.newapiretrofit;

import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsPersistentData;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigData;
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
import com.google.gson.JsonObject;

import java.util.Map;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

/**
 * The backend's REST API. Reads (the handshake too) are GET, settings of this device are PUT,
 * reports and actions are POST.
 */
public interface IWBCService {
    /**
     * Each map entry becomes a request header. Retrofit rejects a null map.
     */
    @GET("handshake")
    Single<NewResponse<Data>> performHandshake(@HeaderMap Map<String, String> headers);

    @GET("configs")
    Single<NewResponse<ConfigData>> configs();

    @GET("help/sync")
    Single<NewResponse<DataSync>> sync();

    @GET("release")
    Single<NewResponse<ReleaseData>> getRelease();

    @PUT("release/set")
    Single<NewResponse<ReleaseData>> putRelease(@Body ReleaseData releaseData);

    /**
     * Sends refreshToken as a form-encoded field rather than JSON. The answer carries the new
     * tokens in Data, the same model the handshake returns.
     */
    @FormUrlEncoded
    @POST("refresh")
    Single<NewResponse<Data>> refresh(@Field("refreshToken") String refreshToken);

    @GET("help/pairing")
    Single<NewResponse<DataPairing>> pairing();

    @GET("update/self")
    Single<NewResponse<SelfUpdateData>> selfUpdate();

    @GET("update/apps")
    Single<NewResponse<AppsUpdateData>> checkAppsToInstall();

    @GET("lock")
    Single<NewResponse<Locked>> checkLockStatus();

    @GET("update/ota")
    Single<NewResponse<RomResponse>> checkOTAUpdates();

    @GET("update/persistent")
    Single<NewResponse<AppsPersistentData>> getPersistentApps();

    @GET("debug")
    Single<NewResponse<Debugging>> getIsDebugging();

    /**
     * The raw body is not parsed into a model, so the subscriber owns it and has to close it.
     */
    @PUT("devicecontrol/set")
    Single<ResponseBody> putDeviceControlVersion(@Body DeviceControlData deviceControlData);

    /**
     * Takes the same body type as devicecontrol/set, so one DeviceControlData carries both app
     * versions and romVersion.
     */
    @PUT("devicerom/set")
    Single<ResponseBody> putDeviceRomVersion(@Body DeviceControlData deviceControlData);

    @PUT("status/set")
    Single<NewResponse<Status>> putStatus(@Body Status status);

    @PUT("socket/set")
    Single<NewResponse<SocketStatus>> socketSet(@Body SocketStatus socketStatus);

    @PUT("push/set")
    Single<NewResponse<PushyData>> putPushyData(@Body PushyData pushyData);

    /**
     * The five failure endpoints share ErrorFailure, a single message field, and differ only in
     * their path.
     */
    @POST("failure/install")
    Single<NewResponse<ErrorFailure>> sendInstallFailure(@Body ErrorFailure errorFailure);

    @POST("failure/push")
    Single<NewResponse<ErrorFailure>> sendPushFailure(@Body ErrorFailure errorFailure);

    @POST("failure/speedtest")
    Single<NewResponse<ErrorFailure>> sendSpeedTestFailure(@Body ErrorFailure errorFailure);

    @POST("failure/socket")
    Single<NewResponse<ErrorFailure>> sendSocketFailure(@Body ErrorFailure errorFailure);

    @POST("failure/ota")
    Single<NewResponse<ErrorFailure>> sendOtaFailure(@Body ErrorFailure errorFailure);

    @POST("ota/register")
    Single<NewResponse<RomRegister>> registerRom(@Body RomRegister romRegister);

    @POST("ota/unregister")
    Single<ResponseBody> unregisterRom();

    @GET("ota/rebootcheck")
    Single<NewResponse<RebootResponse>> rebootCheck();

    /**
     * Multipart request with a single part. The caller builds that part with its form name, file
     * name and content type.
     */
    @Multipart
    @POST("upload/log")
    Single<ResponseBody> uploadLog(@Part MultipartBody.Part log);

    @Multipart
    @POST("upload/screenshot")
    Single<ResponseBody> uploadScreenshot(@Part MultipartBody.Part picture);

    /**
     * The device inside BootstrapData is not filled by this answer. It comes from the separate
     * device() call through setDevice.
     */
    @GET("bootstrap")
    Single<NewResponse<BootstrapData>> bootstrap();

    @GET("device")
    Single<NewResponse<Device>> device();

    @GET("update/apps/configs")
    Single<NewResponse<AppConfigs>> getAppConfigurations();

    /**
     * The answer stays an untyped JsonObject, so callers read its keys by name.
     */
    @GET("api/check/version")
    Single<NewResponse<JsonObject>> checkApiVersion();
}
