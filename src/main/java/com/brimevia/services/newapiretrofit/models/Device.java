/*
 * Backend view of this device: its release cycle as a number and a label, plus the locked and
 * debugging flags. Gson fills all four fields. Only the release cycle pair has setters, so local
 * code can change the cycle but not the flags.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Answer of device: this device's state in the backend.
 */
public class Device extends JsonModel {
    private int releaseCycle;
    private String releaseCycleLabel;
    private boolean locked;
    private boolean debugging;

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

    public boolean isLocked() {
        return locked;
    }

    public boolean isDebugging() {
        return debugging;
    }
}
