/*
 * Latitude and longitude in the status report, as doubles. Unset, they read 0.0, which is also a
 * valid coordinate.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: coordinates of the location.
 */
public class GeoLocation extends JsonModel {
    private double latitude;
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
