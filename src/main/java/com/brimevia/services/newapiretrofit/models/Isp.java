/*
 * Internet provider name and time zone for the location section, both plain strings that stay null
 * until set.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the internet provider.
 */
public class Isp extends JsonModel {
    private String name;
    private String timeZone;

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
