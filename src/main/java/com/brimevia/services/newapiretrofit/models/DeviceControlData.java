package com.brimevia.services.newapiretrofit.models;

/**
 * Versions of this app and of the ROM, sent with devicecontrol/set and devicerom/set.
 */
public class DeviceControlData extends JsonModel {
    private String versionName;
    /**
     * An int here, whereas AppData holds versionCode as text, so moving between the two needs
     * parsing.
     */
    private int versionCode;
    private String romVersion;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }
}
