/*
 * Holds the Wi-Fi section of the status report, set field by field. networks is a list of strings
 * that Gson writes as a JSON array. A null list is left out of the JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * Status report: the Wi-Fi interface and the networks in range.
 */
public class Wireless extends JsonModel {
    private boolean isAvailable;
    private String ssid;
    private String macAddress;
    private String ipAddress;
    private int signalLevel;
    private List<String> networks;

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    /**
     * Stores the caller's list reference without copying it, so any change to that list before
     * serialization appears in the report.
     */
    public void setNetworks(List<String> networks) {
        this.networks = networks;
    }
}
