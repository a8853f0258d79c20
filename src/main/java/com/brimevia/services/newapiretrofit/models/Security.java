/*
 * Gathers the security section of the status report: nested DRM and MediaCas models, two setting
 * flags and the HDCP string, each set separately. Utils has readers that match these fields, such
 * as isDeveloperModeEnabled, isDebugEnabled and getHdcpInfo.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: security settings.
 */
public class Security extends JsonModel {
    private Drm drm;
    private boolean developerModeEnabled;
    private boolean debugModeEnabled;
    /**
     * Utils.getHdcpInfo gives null without Widevine; a null here is left out of the JSON.
     */
    private String hdcp;
    private Mediacas mediacas;

    public void setDrm(Drm drm) {
        this.drm = drm;
    }

    public void setDeveloperModeEnabled(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public void setHdcp(String hdcp) {
        this.hdcp = hdcp;
    }

    public void setMediacas(Mediacas mediacas) {
        this.mediacas = mediacas;
    }
}
