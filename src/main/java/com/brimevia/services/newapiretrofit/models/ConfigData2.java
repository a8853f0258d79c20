/*
 * Bundles three separately fetched answers into one object, so they print or are stored as a
 * single JSON document through JsonModel. Each setter fills one slot, and slots never set stay
 * null.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * The configs, sync and release answers merged into one.
 */
public class ConfigData2 extends JsonModel {
    private DataSync dataSync;
    private ConfigData configData;
    private ReleaseData releaseData;

    public void setDataSync(DataSync dataSync) {
        this.dataSync = dataSync;
    }

    public void setConfigData(ConfigData configData) {
        this.configData = configData;
    }

    public void setReleaseData(ReleaseData releaseData) {
        this.releaseData = releaseData;
    }
}
