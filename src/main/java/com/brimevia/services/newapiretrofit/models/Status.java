/*
 * Root of the status report: each section is its own model attached with a setter. Gson turns the
 * tree into the request JSON, with each field name as a key and each null section left out. Only
 * resources has a getter, so code holding just the Status can still reach that section and fill it
 * after it is attached.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * The device status report sent with status/set.
 */
public class Status extends JsonModel {
    private Identification identification;
    private Bluetooth bluetooth;
    private Power power;
    private Resources resources;
    private Display display;
    private Sound sound;
    private Security security;
    private Apps apps;
    private Location location;
    private Network network;
    /**
     * A free-form string sent beside the sections. If it is never set, it stays null and no reason
     * key is sent.
     */
    private String reason;

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public void setBluetooth(Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setPower(Power power) {
        this.power = power;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public void setApps(Apps apps) {
        this.apps = apps;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
