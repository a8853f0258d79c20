package com.brimevia.services.newapiretrofit.models;

/**
 * Config section lock: the lock state is checked every interval minutes (0: never).
 */
public class LockConfig extends JsonModel {
    /**
     * Minutes between lock checks; 0, which is also Gson's value when the key is absent, turns the
     * check off.
     */
    private int interval;

    public int getInterval() {
        return interval;
    }
}
