package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * App configurations for the update app, passed on as the backend sends them.
 */
public class AppConfigs extends JsonModel {
    /**
     * Each entry stays a raw JsonObject, so fields no model declares still reach the update app.
     */
    private List<JsonObject> apps;
}
