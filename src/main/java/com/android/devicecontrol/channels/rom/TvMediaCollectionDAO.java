/*
 * Room queries for stored channels: look one up by id, which gives null when no row matches;
 * insert a channel, replacing any row with the same id; and delete a channel by its primary key.
 */
package com.android.devicecontrol.channels.rom;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface TvMediaCollectionDAO {
    @Query("SELECT * FROM tv_media_collection WHERE id = :id")
    TvMediaCollection getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TvMediaCollection collection);

    @Delete
    void delete(TvMediaCollection collection);
}
