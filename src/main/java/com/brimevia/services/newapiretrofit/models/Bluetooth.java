package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * Status report: the Bluetooth adapter and the devices it found.
 */
public class Bluetooth extends JsonModel {
    private boolean isEnabled;
    private List<String> devices;

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * The device list is stored as given. It stays null until this setter runs.
     */
    public void setDevices(List<String> devices) {
        this.devices = devices;
    }
}
