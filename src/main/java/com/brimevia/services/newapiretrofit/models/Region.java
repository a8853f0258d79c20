/*
 * Holds the region fields of the location section of the status report. Every field is a String,
 * zip included, so a postal code with leading zeros or letters passes into the JSON unchanged.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the region of the location.
 */
public class Region extends JsonModel {
    private String country;
    private String countryCode;
    private String region;
    private String regionName;
    private String zip;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
