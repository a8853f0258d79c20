package com.brimevia.services.newapiretrofit;

import android.content.Context;

import com.brimevia.services.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the IP-location service (R.string.location_url) for the public IP ("query") and where it
 * is: isp, timezone, country, countryCode, region, regionName, zip, lat and lon.
 */
public class LocationService {

    private static LocationService instance;

    /**
     * One client serves every lookup, so connections and threads are shared.
     */
    private OkHttpClient client = new OkHttpClient();
    private String url;

    private LocationService(Context context) {
        // The URL is read once at the first getInstance. Later contexts do not change it.
        url = context.getString(R.string.location_url);
    }

    public static LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
        return instance;
    }

    /**
     * Runs the lookup on the scheduler; an answer that is not a 2xx JSON object goes to onError.
     */
    public void getLocationInfo(Scheduler scheduler, SingleObserver<JsonObject> observer) {
        // fromCallable defers the request until subscribe, and subscribeOn runs it on the given
        // scheduler instead of the caller's thread.
        Single.fromCallable(() -> {
            // try-with-resources closes the response and releases its connection even when the
            // status check throws.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Location lookup answered " + response.code());
                }
                // getAsJsonObject throws on a JSON array or primitive, and fromCallable passes
                // that to onError.
                return JsonParser.parseString(response.body().string()).getAsJsonObject();
            }
        }).subscribeOn(scheduler).subscribe(observer);
    }
}
