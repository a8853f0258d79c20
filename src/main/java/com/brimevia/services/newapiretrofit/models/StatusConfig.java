package com.brimevia.services.newapiretrofit.models;

/**
 * Config section status: the status report is sent every interval minutes (0: none).
 */
public class StatusConfig extends JsonModel {
    /**
     * Minutes between reports. 0, which is also the value when the key is absent, sends none.
     */
    private int interval;

    public int getInterval() {
        return interval;
    }
}
