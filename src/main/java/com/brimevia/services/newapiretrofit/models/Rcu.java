package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the remote control.
 */
public class Rcu extends JsonModel {
    /**
     * Always serialized, so an unset level is sent as 0.
     */
    private int batteryLevel;

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
