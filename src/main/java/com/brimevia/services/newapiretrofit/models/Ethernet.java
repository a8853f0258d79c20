/*
 * Ethernet section of the status report. rxBytes, txBytes and rxPackageErrors are doubles, so
 * large counts fit without int overflow, but they serialize with a decimal point, for example
 * 1024.0. status is an int code, while macAddress and ipAddress stay null until set.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the ethernet interface.
 */
public class Ethernet extends JsonModel {
    private boolean isAvailable;
    private int status;
    private String macAddress;
    private double rxBytes;
    private double txBytes;
    private double rxPackageErrors;
    private String ipAddress;

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRxBytes(double rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(double txBytes) {
        this.txBytes = txBytes;
    }

    public void setRxPackageErrors(double rxPackageErrors) {
        this.rxPackageErrors = rxPackageErrors;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
