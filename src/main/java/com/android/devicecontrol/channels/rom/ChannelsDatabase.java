package com.android.devicecontrol.channels.rom;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Local copy of the help video channel and its videos. close() may be called more than once; the
 * next access opens the database again.
 */
@Database(entities = {TvMediaCollection.class, TvMediaMetaData.class}, version = 1, exportSchema = false)
public abstract class ChannelsDatabase extends RoomDatabase {
    private static ChannelsDatabase instance;

    public static synchronized ChannelsDatabase getInstance(Context context) {
        // Rebuilt after a close(), so callers never get a closed database back.
        if (instance == null || !instance.isOpen()) {
            // The application context, so the singleton keeps no Activity or Service alive.
            instance = Room.databaseBuilder(context.getApplicationContext(), ChannelsDatabase.class, "channels.db").build();
        }
        return instance;
    }

    public abstract TvMediaCollectionDAO tvMediaCollectionDAO();

    public abstract TvMediaMetaDataDAO tvMediaMetaDataDAO();
}
