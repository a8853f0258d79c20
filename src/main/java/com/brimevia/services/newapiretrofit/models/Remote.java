package com.brimevia.services.newapiretrofit.models;

/**
 * Config section remote: remote assistance, with the socket kept open (sync) or opened on demand
 * (async).
 */
public class Remote extends JsonModel {
    private boolean enabled;
    private boolean async;

    /**
     * Gson reads the field, not this getter, so the getter's name has no effect on the JSON.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public boolean isAsync() {
        return async;
    }
}
