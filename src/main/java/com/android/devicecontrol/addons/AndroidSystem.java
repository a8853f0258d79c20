/*
 * Keeps the audio service obtained at construction and reports the current volume of the music
 * stream.
 */
package com.android.devicecontrol.addons;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads the device's system state for the status report.
 */
public class AndroidSystem {
    private final AudioManager mAudioManager;

    public AndroidSystem(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        // Only the music stream is read, as a step index from 0 up to that stream's maximum.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
