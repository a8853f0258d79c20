/*
 * Holds the VPN section of the status report. type and status are ints, and addresses is one
 * string rather than a list, unlike the networks list in Wireless.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the VPN.
 */
public class Vpn extends JsonModel {
    private boolean isAvailable;
    private int type;
    private int status;
    private String addresses;

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }
}
