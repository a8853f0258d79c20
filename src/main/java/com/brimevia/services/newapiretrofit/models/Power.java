/*
 * Carries uptime, boot time and battery level for the status report. The two times are long values
 * in the unit given by the class comment, and all three are set only through setters.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: power and uptime (seconds).
 */
public class Power extends JsonModel {
    private long upTime;
    private long bootTime;
    private int batteryLevel;

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }

    public void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
