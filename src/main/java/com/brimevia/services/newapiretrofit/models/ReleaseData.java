/*
 * Works in both directions: the getters read a release answer, and the setters build the body for
 * release/set. The numeric cycle and its text label are separate fields and are set independently.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * The release cycle chosen for this device (release, release/set).
 */
public class ReleaseData extends JsonModel {
    private int releaseCycle;
    private String releaseCycleLabel;

    public int getReleaseCycle() {
        return releaseCycle;
    }

    public void setReleaseCycle(int releaseCycle) {
        this.releaseCycle = releaseCycle;
    }

    public String getReleaseCycleLabel() {
        return releaseCycleLabel;
    }

    public void setReleaseCycleLabel(String releaseCycleLabel) {
        this.releaseCycleLabel = releaseCycleLabel;
    }
}
