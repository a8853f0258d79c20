/*
 * Mirrors a list of help videos into the local ChannelsDatabase and a TV provider home channel.
 * enqueueRequest stores the list and flag in static fields, then queues a unique one-time run.
 * doWork deletes any stored collection with the channel_name id along with all metadata. It then
 * either stores the new videos and publishes the channel, or removes the previously stored channel
 * from the TV provider. The static fields carry data from enqueue to doWork, so a later enqueue
 * before the run overwrites them.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.TvChannelUtils;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.channels.rom.TvMediaCollection;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.utils.Log;

import java.util.List;

public class StoreChannelsWork extends Worker {
    public static final String TAG = "StoreChannelsWork";
    /**
     * These are static rather than WorkManager input data, so they survive only as long as the
     * process does.
     */
    private static List<HelpVideo> helpVideoList;
    private static boolean showViaChannelsApi;
    ChannelsDatabase database;
    TvMediaCollection tvMediaCollection;


    /**
     * request_id becomes the unique work name, so a pending run with the same name is replaced.
     * The empty constraints let it run without network.
     */
    public static void enqueueRequest(String request_id, List<HelpVideo> videoList, boolean appearOnHome) {
        helpVideoList = videoList;
        showViaChannelsApi = appearOnHome;
        Constraints constraints =
                new Constraints.Builder().build();

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(StoreChannelsWork.class)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(request_id, ExistingWorkPolicy.REPLACE, request);
    }


    public StoreChannelsWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        database = ChannelsDatabase.getInstance(DeviceControl.getInstance());
        // This must run first: it sets tvMediaCollection to the stored collection or null, and the
        // else branch relies on that.
        deleteChannels();
        Log.i(TAG, "showViaChannelsApi=" + showViaChannelsApi);
        // Storing needs the flag set and a non-empty list. For example, a true flag with an empty
        // list takes the removal branch.
        if (showViaChannelsApi && helpVideoList != null && !helpVideoList.isEmpty()) {
            Log.i(TAG, "has help videos, preparing home channel...");
            storeVideosInChannel(helpVideoList);
            // Resetting the statics means a rerun without a new enqueue falls into the removal
            // branch.
            helpVideoList = null;
            showViaChannelsApi = false;

        } else {
            // The channel is removed from the provider only when deleteChannels found a stored
            // collection; with nothing stored, nothing happens.
            if (tvMediaCollection != null) {
                Log.i(TAG, "Delete content from default channel in tv provider");
                TvChannelUtils tvChannelUtils = new TvChannelUtils(DeviceControl.getInstance());
                tvChannelUtils.removeChannel(DeviceControl.getInstance(), tvMediaCollection);
                helpVideoList = null;
                showViaChannelsApi = false;
            }
        }
        database.close();
        return Result.success();
    }

    private void deleteChannels() {
        tvMediaCollection =
                database.tvMediaCollectionDAO().getById(DeviceControl.getInstance().getResources().getString(R.string.channel_name));
        if (tvMediaCollection != null) {
            //deletes previous collection and its metadata
            Log.i(TAG, "Delete previous channel if found...");
            // The collection row is deleted, then every metadata row, not only those of this
            // collection.
            database.tvMediaCollectionDAO().delete(tvMediaCollection);
            Log.i(TAG, "Delete channel content if found...");
            database.tvMediaMetaDataDAO().deleteAll();
        }
    }

    private void storeVideosInChannel(List<HelpVideo> helpVideoList) {
        //stores new channel collection
        Resources resources = DeviceControl.getInstance().getResources();
        //creates new collection
        tvMediaCollection = new TvMediaCollection();
        tvMediaCollection.id = resources.getString(R.string.channel_name);
        tvMediaCollection.title = resources.getString(R.string.channel_title);
        tvMediaCollection.description = resources.getString(R.string.channel_description);
        //creates array of metadata corresponding to the collection
        TvMediaMetaData[] list = new TvMediaMetaData[helpVideoList.size()];
        // There is one metadata entry per video at the same index. collectionId ties each one to
        // the channel id so getByCollectionId finds them.
        for (int i = 0; i < helpVideoList.size(); ++i) {
            TvMediaMetaData metaData = new TvMediaMetaData();
            HelpVideo help = helpVideoList.get(i);
            metaData.id = help.getId();
            metaData.collectionId = tvMediaCollection.id;
            metaData.title = help.getName();
            metaData.contentUrl = help.getUrl();
            metaData.thumbnailUrl = help.getThumbnailUrl();
            list[i] = metaData;
        }
        Log.i(TAG, "Inserting new channel and its content...");
        //inserts channel and its metadata
        database.tvMediaCollectionDAO().insert(tvMediaCollection);
        // Rows are inserted before being read back by collection id for the TV provider call.
        database.tvMediaMetaDataDAO().insertAll(list);
        Log.i(TAG, "Creating channel...");
        TvChannelUtils tvChannelUtils = new TvChannelUtils(DeviceControl.getInstance());
        //inserts collection in the tv provider
        tvChannelUtils.insertOrUpdateChannel(DeviceControl.getInstance(), tvMediaCollection, database.tvMediaMetaDataDAO().getByCollectionId(tvMediaCollection.id));
        database.close();
    }
}
