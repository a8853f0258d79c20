package com.brimevia.services.newapiretrofit.models;

import com.brimevia.services.utils.GsonInstance;

/**
 * Models print as their Gson JSON, the form in which they are logged, stored and sent.
 */
public class JsonModel {
    @Override
    public String toString() {
        // Every model inherits this, so a new field changes its log output and its stored and sent
        // JSON together.
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
