/*
 * Reports whether the PlayReady and Widevine DRM systems are present. Both flags serialize as
 * false unless set.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the DRM systems.
 */
public class Drm extends JsonModel {
    private boolean hasPlayready;
    private boolean hasWidevine;

    public void setHasPlayready(boolean hasPlayready) {
        this.hasPlayready = hasPlayready;
    }

    public void setHasWidevine(boolean hasWidevine) {
        this.hasWidevine = hasWidevine;
    }
}
