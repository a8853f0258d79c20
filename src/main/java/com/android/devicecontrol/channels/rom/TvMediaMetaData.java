/*
 * Room entity for one stored video, keyed by id; collectionId holds the owning TvMediaCollection's
 * id, and its videos are read by that value.
 */
package com.android.devicecontrol.channels.rom;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One video of a channel, as stored locally.
 */
@Entity(tableName = "tv_media_metadata")
public class TvMediaMetaData {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String collectionId;
    public String title;
    public String contentUrl;
    public String thumbnailUrl;
}
