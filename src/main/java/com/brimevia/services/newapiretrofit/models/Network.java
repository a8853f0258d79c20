/*
 * Groups the per-interface sections of the status report, each a separate model attached with its
 * own setter. A section left unset stays null, and the plain Gson in GsonInstance then leaves its
 * key out of the JSON.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the network interfaces.
 */
public class Network extends JsonModel {
    private Ethernet ethernet;
    private Mobile mobile;
    private Vpn vpn;
    private Wireless wireless;
    private Internet internet;

    public void setEthernet(Ethernet ethernet) {
        this.ethernet = ethernet;
    }

    public void setMobile(Mobile mobile) {
        this.mobile = mobile;
    }

    public void setVpn(Vpn vpn) {
        this.vpn = vpn;
    }

    public void setWireless(Wireless wireless) {
        this.wireless = wireless;
    }

    public void setInternet(Internet internet) {
        this.internet = internet;
    }
}
