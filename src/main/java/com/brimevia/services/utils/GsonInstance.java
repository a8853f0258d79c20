package com.brimevia.services.utils;

import com.google.gson.Gson;

/**
 * The one Gson used for the backend's JSON, the stored preferences and the models' toString().
 */
public class GsonInstance {
    private static final GsonInstance instance = new GsonInstance();
    /**
     * A plain Gson: field names are the keys and null fields are skipped on output. Every stored
     * and sent format depends on this.
     */
    private final Gson gson = new Gson();

    public static GsonInstance getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
