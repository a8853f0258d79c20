/*
 * Keeps one preview channel in the system TV provider in step with a locally stored collection.
 * insertOrUpdateChannel looks the channel up through findChannelId, creates it or updates it, and
 * then replaces its programs with one clip per video. removeChannel uses the same lookup and
 * deletes the programs and then the channel. findChannelId returns -1 when no row of this app
 * carries the collection's id in the internal provider id column, and both methods branch on that
 * value.
 */
package com.android.devicecontrol.channels;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import com.android.devicecontrol.channels.rom.TvMediaCollection;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.brimevia.services.utils.Log;

import java.util.List;

/**
 * Writes the help video channel and its programs to the TV provider (a preview channel on the
 * home screen), and removes them. The channel is found by its internal provider id, the
 * collection's id.
 */
public class TvChannelUtils {
    private static final String TAG = "TvChannelUtils";
    /**
     * Taken from the constructor's context; every provider read and write goes through it, while
     * the context passed to each method is used only to request browsability.
     */
    private final ContentResolver contentResolver;

    public TvChannelUtils(Context context) {
        contentResolver = context.getContentResolver();
    }

    public long insertOrUpdateChannel(Context context, TvMediaCollection collection, List<TvMediaMetaData> videos) {
        ContentValues channel = new ContentValues();
        channel.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        channel.put(TvContract.Channels.COLUMN_DISPLAY_NAME, collection.title);
        channel.put(TvContract.Channels.COLUMN_DESCRIPTION, collection.description);
        channel.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, collection.id);
        // The lookup picks the branch: -1 means no channel row has this collection's id yet, so
        // one is inserted; any other value is the existing row, which is updated in place.
        long channelId = findChannelId(collection);
        if (channelId == -1) {
            // insert returns the URI of the new row, and ContentUris.parseId reads the numeric id
            // at its end.
            channelId = ContentUris.parseId(contentResolver.insert(TvContract.Channels.CONTENT_URI, channel));
            // Asked only when the channel is created; an existing channel keeps whatever browsable
            // state it already has.
            TvContract.requestChannelBrowsable(context, channelId);
        } else {
            contentResolver.update(TvContract.buildChannelUri(channelId), channel, null, null);
            // The old programs are deleted before the new ones are added, so the program list is
            // replaced rather than merged. A channel that held 5 videos and is updated with 3 ends
            // up with exactly those 3.
            contentResolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        }
        Log.i(TAG, "Channel " + channelId + ": adding " + videos.size() + " programs");
        for (TvMediaMetaData video : videos) {
            ContentValues program = new ContentValues();
            program.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            program.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
            program.put(TvContract.PreviewPrograms.COLUMN_TITLE, video.title);
            program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, video.thumbnailUrl);
            program.put(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, video.contentUrl);
            // Selecting the program opens the video's URL with ACTION_VIEW; the intent is stored
            // as its URI string form.
            program.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(video.contentUrl)).toUri(Intent.URI_INTENT_SCHEME));
            // The video's local id is stored in the program row, just as the collection id is
            // stored in the channel row.
            program.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, video.id);
            contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program);
        }
        return channelId;
    }

    public void removeChannel(Context context, TvMediaCollection collection) {
        long channelId = findChannelId(collection);
        if (channelId != -1) {
            Log.i(TAG, "Removing channel " + channelId);
            // The programs are deleted before the channel row; when no channel matches, nothing is
            // deleted.
            contentResolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
            contentResolver.delete(TvContract.buildChannelUri(channelId), null, null);
        }
    }

    /**
     * The provider lists only this app's channels and takes no selection from it, so the match is
     * made here.
     */
    private long findChannelId(TvMediaCollection collection) {
        String[] projection = {TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID};
        // try-with-resources closes the cursor even when a match returns from inside the loop; a
        // null cursor skips the loop and the method returns -1.
        try (Cursor cursor = contentResolver.query(TvContract.Channels.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 is the internal provider id and index 0 is _ID, following the
                // projection's order. A null column value simply fails equals.
                if (collection.id.equals(cursor.getString(1))) {
                    return cursor.getLong(0);
                }
            }
        }
        return -1;
    }
}
