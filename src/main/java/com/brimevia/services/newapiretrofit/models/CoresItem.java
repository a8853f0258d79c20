/*
 * One entry of the cores list in the CPU section of the status report, filled by setters and
 * serialized to JSON. id is text, while status and the three frequencies are ints. An int that is
 * never set serializes as 0 rather than being left out.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: one CPU core and its frequencies.
 */
public class CoresItem extends JsonModel {
    private String id;
    private int status;
    private int currentFrequency;
    private int minFrequency;
    private int maxFrequency;

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCurrentFrequency(int currentFrequency) {
        this.currentFrequency = currentFrequency;
    }

    public void setMinFrequency(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    public void setMaxFrequency(int maxFrequency) {
        this.maxFrequency = maxFrequency;
    }
}
