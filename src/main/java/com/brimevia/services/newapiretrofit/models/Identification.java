/*
 * Identity section of the status report: seven strings set one by one and serialized under their
 * field names. This macAddress is separate from the MAC addresses in the wireless and ethernet
 * sections. A setter that is never called leaves its field null.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: what identifies the device.
 */
public class Identification extends JsonModel {
    private String serialNumber;
    private String macAddress;
    private String androidVersion;
    private String kernelVersion;
    private String deviceName;
    private String model;
    private String buildNumber;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }
}
