/*
 * Room queries for stored videos: read the videos of one collection, insert many at once while
 * replacing rows with the same id, and delete the videos of every collection.
 */
package com.android.devicecontrol.channels.rom;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TvMediaMetaDataDAO {
    @Query("SELECT * FROM tv_media_metadata WHERE collectionId = :collectionId")
    List<TvMediaMetaData> getByCollectionId(String collectionId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(TvMediaMetaData... metaData);

    @Query("DELETE FROM tv_media_metadata")
    void deleteAll();
}
