/*
 * Holds the volume and the Dolby flag for the status report, written by Gson from its private
 * fields.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the sound.
 */
public class Sound extends JsonModel {
    private int volume;
    private boolean dolby;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setDolby(boolean dolby) {
        this.dolby = dolby;
    }
}
