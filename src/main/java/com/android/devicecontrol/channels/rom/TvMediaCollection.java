package com.android.devicecontrol.channels.rom;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A home-screen channel as stored locally: its id is the channel's name.
 */
@Entity(tableName = "tv_media_collection")
public class TvMediaCollection {
    /**
     * Also written as the channel's internal provider id, by which TvChannelUtils finds the
     * channel.
     */
    @PrimaryKey
    @NonNull
    public String id = "";
    public String title;
    public String description;
}
