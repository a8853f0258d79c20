/*
 * Carries the mobile-data interface readings for the network section of the status report. It
 * exposes only setters, so the object is built field by field and then serialized by Gson. Each
 * private field name becomes the JSON key, so renaming a field changes what is sent.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the mobile interface.
 */
public class Mobile extends JsonModel {
    private String simState;
    private String operator;
    private String mcc;
    private String mnc;
    /**
     * A String, not a boolean, so Gson writes it as a JSON string value.
     */
    private String isRoaming;
    private String networkType;
    private boolean isAvailable;
    private String status;
    private String macAddress;
    /**
     * The byte counters are long because interface totals can pass the int limit of about 2.1
     * billion; rxPackageErrors stays an int.
     */
    private long rxBytes;
    private long txBytes;
    private int rxPackageErrors;
    private String ipAddress;

    public void setSimState(String simState) {
        this.simState = simState;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setIsRoaming(String isRoaming) {
        this.isRoaming = isRoaming;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setRxPackageErrors(int rxPackageErrors) {
        this.rxPackageErrors = rxPackageErrors;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
