package com.brimevia.services.newapiretrofit.responses;

import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.GsonInstance;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The backend's envelope: {"data": ...} on success, {"error": {...}} on failure.
 */
public class NewResponse<T> {
    public T data;
    public Error error;

    /**
     * The backend's error body of a failed call, or null when the failure carries none. The body
     * is peeked, not consumed, so it can be read again for the same failure.
     */
    public static NewResponse extractFromError(Throwable throwable) {
        // Failures without an HTTP response, such as network or parsing errors, carry no backend
        // body.
        if (!(throwable instanceof HttpException)) return null;
        ResponseBody body = ((HttpException) throwable).response().errorBody();
        if (body == null) return null;
        try {
            // peek() reads a copy of the buffered body, which leaves the error body unread for
            // later readers. fromJson returns null on empty input.
            NewResponse response = GsonInstance.getInstance().getGson().fromJson(body.source().peek().readUtf8(), NewResponse.class);
            // A body without an error object, e.g. {"data": ...}, counts as no backend error.
            return response != null && response.error != null ? response : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
