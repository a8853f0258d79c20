/*
 * Mutable holder for a video's source path and title; both start null, and
 * VideoPlayerActivity.newIntent copies them into intent extras.
 */
package com.android.devicecontrol.ui.videosection;

/**
 * The video that the video screen plays.
 */
public class MediaMetaData {
    private String mediaSourcePath;
    private String mediaTitle;

    public String getMediaSourcePath() {
        return mediaSourcePath;
    }

    public void setMediaSourcePath(String mediaSourcePath) {
        this.mediaSourcePath = mediaSourcePath;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }
}
