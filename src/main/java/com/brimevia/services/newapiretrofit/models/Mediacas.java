/*
 * Holds the MediaCas part of the status report. It has only setters, and Gson writes the two
 * private fields under their own names.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the MediaCas plugins.
 */
public class Mediacas extends JsonModel {
    private boolean isSupported;
    private String type;

    public void setIsSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public void setType(String type) {
        this.type = type;
    }
}
