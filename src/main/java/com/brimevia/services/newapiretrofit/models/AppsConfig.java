package com.brimevia.services.newapiretrofit.models;

/**
 * Config section apps: app installs and updates, checked every interval hours.
 */
public class AppsConfig extends JsonModel {
    private boolean enabled;
    /**
     * The interval is in hours. It is 0 when the JSON lacks it, because Gson leaves absent
     * primitives at their default.
     */
    private int interval;
    private boolean updateOnly;

    public boolean getEnabled() {
        return enabled;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isUpdateOnly() {
        return updateOnly;
    }
}
