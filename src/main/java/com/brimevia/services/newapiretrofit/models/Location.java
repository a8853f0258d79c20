/*
 * Location section of the status report, nesting the provider, region, coordinates and locale
 * objects. Each part is set separately, and a part left unset stays null in this object.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: where the device is.
 */
public class Location extends JsonModel {
    private Isp isp;
    private Region region;
    private GeoLocation geoLocation;
    private CustomLocale locale;

    public void setIsp(Isp isp) {
        this.isp = isp;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setLocale(CustomLocale locale) {
        this.locale = locale;
    }
}
