/*
 * newIntent packs a MediaMetaData into extras, and onCreate unpacks them into the title view and
 * the VideoView, starting playback as soon as the screen is created.
 */
package com.android.devicecontrol.ui.videosection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.devicecontrol.R;

/**
 * Plays the source of a help video card, with its title on top.
 */
public class VideoPlayerActivity extends Activity {

    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Both values are read at call time, so later changes to the MediaMetaData do not reach the
     * intent.
     */
    public static Intent newIntent(Context context, MediaMetaData mediaMetaData) {
        return new Intent(context, VideoPlayerActivity.class)
                .putExtra(EXTRA_SOURCE, mediaMetaData.getMediaSourcePath())
                .putExtra(EXTRA_TITLE, mediaMetaData.getMediaTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        VideoView videoView = findViewById(R.id.video_view);
        // The source extra is parsed as a URI, so it must be a full URI string that the VideoView
        // can open.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_SOURCE)));
        videoView.start();
    }
}
