package com.brimevia.services.newapiretrofit.models;

/**
 * Answer of lock: whether the device is locked and the message to show.
 */
public class Locked extends JsonModel {
    private boolean locked;
    /**
     * Null when the backend leaves the message out.
     */
    private String message;

    public boolean isLocked() {
        return locked;
    }

    public String getMessage() {
        return message;
    }
}
