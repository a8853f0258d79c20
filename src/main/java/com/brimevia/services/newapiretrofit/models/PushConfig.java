package com.brimevia.services.newapiretrofit.models;

/**
 * Config section push: whether push notifications are used and on which platform.
 */
public class PushConfig extends JsonModel {
    private boolean enabled;
    /**
     * Null when the section has no platform key.
     */
    private String platform;

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlatform() {
        return platform;
    }
}
