package com.brimevia.services.newapiretrofit.models;

/**
 * Config section maintenance: the window (ISO times) in which apps may be installed.
 */
public class MaintenanceConfig extends JsonModel {
    private boolean enabled;
    private boolean includeApps;
    /**
     * Both times are kept as the backend's ISO strings, unparsed. Either one is null when its key
     * is absent.
     */
    private String startTime;
    private String endTime;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIncludeApps() {
        return includeApps;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
