/*
 * Display section of the status report. resolution is text, while density, cec and hdmiStatus are
 * ints that serialize as 0 if their setters never run.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the display.
 */
public class Display extends JsonModel {
    private String resolution;
    private int density;
    private int cec;
    private int hdmiStatus;

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setCec(int cec) {
        this.cec = cec;
    }

    public void setHdmiStatus(int hdmiStatus) {
        this.hdmiStatus = hdmiStatus;
    }
}
