/*
 * Checks how the app schedules and runs its background work, against the local HTTP backend and
 * test WorkManager that WorkTestSupport sets up. Most tests add one worker class to realWorkers,
 * so WorkManager runs that worker for real while every other enqueued work succeeds without doing
 * anything. The test then serves the JSON the worker fetches and waits on what it produces: the
 * requests it makes, the work states, package installer sessions or rows in the in-memory TV
 * provider. Tests that depend on the time of day fix the Joda clock at noon. They restore the
 * system clock in a finally block, because that clock is process-wide.
 */
package com.android.devicecontrol.works;

import static androidx.work.WorkInfo.State.CANCELLED;
import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.FAILED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.saveBootstrap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.TestWorkerBuilder;

import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.receivers.BootReceiver;
import com.android.devicecontrol.services.DeviceControlService;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.utils.GsonInstance;
import com.google.common.util.concurrent.ListenableFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ScheduledWorksTest extends WorkTestSupport {

    /**
     * Boot must start the handshake at once and hold the connectivity check for 15 minutes without
     * broadcasting anything. Only the setup-wizard-complete action then sends the OTA trigger,
     * addressed to the update app's package and asking it to schedule periodic verification.
     */
    @Test
    public void bootEnqueuesHandshakeNowAndConnectivityCheckIn15Minutes() {
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, work("HandshakeWork").getInitialDelayMillis());
        assertEquals(ENQUEUED, work("CheckConnectivtyWork").getState());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work("CheckConnectivtyWork").getInitialDelayMillis());
        // The broadcast list is checked empty here so that index 0 below can only be the intent
        // sent by the second onReceive.
        assertTrue(shadowOf((Application) context).getBroadcastIntents().isEmpty());

        new BootReceiver().onReceive(context, new Intent("com.brimevia.action.SETUP_WIZARD_COMPLETE"));
        Intent trigger = shadowOf((Application) context).getBroadcastIntents().get(0);
        assertEquals("com.android.devicecontrol.TRIGGER_OTA_UPDATE", trigger.getAction());
        assertEquals(context.getString(R.string.update_app_package), trigger.getPackage());
        assertTrue(trigger.getBooleanExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", false));
    }

    /**
     * Each sync runs the help-sync worker over a new bootstrap config and then reads the unique
     * works. work() returns the latest entry for a name, so a work that was cancelled and enqueued
     * again shows its newest state.
     */
    @Test
    public void syncSchedulesAndCancelsTheWorkEachConfigSectionAsksFor() throws Exception {
        // Noon is fixed so that the first config's 11:00 to 13:00 maintenance window contains now
        // and the second config's 13:00 to 14:00 window does not.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        try {
            sync("'apps':{'enabled':true,'interval':2},'status':{'interval':0},'lock':{'interval':30},"
                    + "'push':{'enabled':true,'platform':'firebase'},'maintenance':{'enabled':true,'includeApps':true,'startTime':'T11:00','endTime':'T13:00'}");
            for (String name : Arrays.asList("SelfUpdateWork", "AppsConfigsWork", "CheckLockStatusWork", "AppsUpdateWork",
                    "RegisterPushServicesWork", "DeviceControlUpdateWork", "StoreChannelsWork")) {
                assertNotNull(name, work(name));
            }
            // A status interval of 0 leaves no status work at all.
            assertNull(work("GetStatusInfoWork"));
            // After the sync, the help-sync unique work waits 15 minutes for its next run.
            assertEquals(TimeUnit.MINUTES.toMillis(15), work(HelpSyncWorkAPI11.TAG).getInitialDelayMillis());
            // This must be checked before any push-disabled sync, because the started-service list
            // only grows within a test.
            assertFalse(socketOpened());

            sync("'apps':{'enabled':true,'interval':2},'status':{'interval':5},'lock':{'interval':0},"
                    + "'push':{'enabled':false},'maintenance':{'enabled':true,'includeApps':true,'startTime':'T13:00','endTime':'T14:00'}");
            // With the lock interval at 0 and a window that no longer contains noon, the lock
            // check and the apps update end CANCELLED, while status interval 5 now adds the status
            // work.
            assertEquals(CANCELLED, work("CheckLockStatusWork").getState());
            assertEquals(CANCELLED, work("AppsUpdateWork").getState());
            assertNotNull(work("GetStatusInfoWork"));
            assertTrue("push disabled opens the socket", socketOpened());

            // a config without the apps and status sections turns them off
            sync("'lock':{'interval':0},'push':{'enabled':false}");
            assertEquals(CANCELLED, work("SelfUpdateWork").getState());
            assertEquals(CANCELLED, work("GetStatusInfoWork").getState());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /**
     * Builds the bootstrap from the given sections plus remote disabled and an empty help-video
     * list. It starts the worker directly rather than through WorkManager, so it runs even though
     * it is not in realWorkers, and it fails the test unless the result is success.
     */
    private void sync(String configs) throws Exception {
        // serve swaps ' for ", so the configs argument is written with single quotes as well.
        serve("bootstrap", "{'data':{'configs':{" + configs + ",'remote':{'enabled':false}},'ui':{'helpVideos':[]}}}");
        serve("device", "{'data':{}}");
        ListenableFuture<ListenableWorker.Result> result =
                TestListenableWorkerBuilder.from(context, HelpSyncWorkAPI11.class).build().startWork();
        await(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());
    }

    /**
     * True if any DeviceControlService start so far carried a RemotePushCommand whose action type
     * is ACTION_OPEN_SOCKET. Robolectric keeps every started-service intent for the whole test, so
     * once this is true it stays true.
     */
    private boolean socketOpened() {
        return shadowOf((Application) context).getAllStartedServices().stream().anyMatch(intent ->
                intent.getComponent().getClassName().equals(DeviceControlService.class.getName()) && intent.hasExtra("EXTRA_RECEIVED_NOTIFICATION")
                        && ((RemotePushCommand) intent.getParcelableExtra("EXTRA_RECEIVED_NOTIFICATION")).getActionType() == DeviceControlService.ACTION_OPEN_SOCKET);
    }

    /**
     * Remote enabled with async true must not open the socket, and async false must. The
     * async-true case runs first because socketOpened cannot turn false again.
     */
    @Test
    public void connectivityCheckReopensTheSocketThatTheSavedBootstrapKeepsOpen() {
        saveBootstrap("{\"configs\":{\"remote\":{\"enabled\":true,\"async\":true}},\"device\":{}}");
        // doWork is called directly, outside WorkManager, so CheckConnectivtyWork does not need to
        // be in realWorkers.
        TestWorkerBuilder.from(context, CheckConnectivtyWork.class, Executors.newSingleThreadExecutor()).build().doWork();
        assertFalse("async and not left open", socketOpened());

        saveBootstrap("{\"configs\":{\"remote\":{\"enabled\":true,\"async\":false}},\"device\":{}}");
        TestWorkerBuilder.from(context, CheckConnectivtyWork.class, Executors.newSingleThreadExecutor()).build().doWork();
        assertTrue(socketOpened());
    }

    @Test
    public void selfUpdateQueuesOnlyAVersionCodeAbove1190() throws Exception {
        realWorkers.add(SelfUpdateWork.class.getName());
        for (int versionCode : new int[]{1190, 1191}) {
            // The same path is served twice, first with 1190 and then with 1191. The answer map
            // keeps only the latest, so each enqueued run sees one version.
            serve("update/self", "{'data':{'deviceControl':{'versionName':'v','versionCode':'" + versionCode
                    + "','apkPath':'http://127.0.0.1:18080/" + versionCode + ".apk'}}}");
            WorkUtils.enqueueRequest(SelfUpdateWork.TAG, SelfUpdateWork.class);
            // Counting /update/self requests tells the runs apart: versionCode - 1189 is 1 after
            // the first enqueue and 2 after the second.
            await(() -> requests.stream().filter(r -> r.getPath().equals("/update/self")).count() == versionCode - 1189);
            if (versionCode == 1190) // nothing to install: the work's thread is released
                await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(SelfUpdateWork.TAG)));
        }
        // Only the 1191 APK is downloaded; the 1190 APK never is.
        await(() -> received("GET", "1191.apk", ""));
        assertFalse(received("GET", "1190.apk", ""));
    }

    @Test
    public void appsUpdateInstallsMissingAndNewerAppsOnlyInsideItsMaintenanceWindow() throws Exception {
        realWorkers.add(AppsUpdateWork.class.getName());
        // Installed are com.example.same at 5 and com.example.newer at 4. The backend offers
        // missing at 1, newer at 5 and same at 5, so only missing (not installed) and newer (4 is
        // below 5) should be fetched.
        for (String[] app : new String[][]{{"com.example.same", "5"}, {"com.example.newer", "4"}}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app[0];
            installed.versionCode = Integer.parseInt(app[1]);
            shadowOf(context.getPackageManager()).installPackage(installed);
        }
        serve("update/apps", "{'data':{'apps':[{'packageName':'com.example.missing','versionCode':'1','apkPath':'http://127.0.0.1:18080/missing.apk'},"
                + "{'packageName':'com.example.newer','versionCode':'5','apkPath':'http://127.0.0.1:18080/newer.apk'},"
                + "{'packageName':'com.example.same','versionCode':'5','apkPath':'http://127.0.0.1:18080/same.apk'}]}}");
        // Every APK path answers with a short text body; the test counts installer sessions, not
        // their contents.
        for (String apk : Arrays.asList("missing.apk", "newer.apk", "same.apk"))
            serve(apk, "APK");
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        try {
            // The 13:00 to 14:00 window excludes the fixed noon, so the run must finish without a
            // single backend request, not even the handshake.
            AppsUpdateWork.enqueueRequest(6, true, "T13:00", "T14:00");
            // once run, the next run is a period away
            await(() -> work(AppsUpdateWork.TAG).getNextScheduleTimeMillis() > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
            assertTrue(requests.isEmpty());

            // The window is changed by cancelling and enqueueing again with 11:00 to 13:00, which
            // contains noon.
            AppsUpdateWork.cancelRequest();
            AppsUpdateWork.enqueueRequest(6, true, "T11:00", "T13:00");
            // Two installer sessions, one for missing and one for newer. The same app's version
            // equals the installed one, so it is left alone.
            await(() -> context.getPackageManager().getPackageInstaller().getAllSessions().size() == 2);
            assertTrue(received("GET", "missing.apk", "") && received("GET", "newer.apk", ""));
            assertFalse(received("GET", "same.apk", ""));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /**
     * Both endpoints answer with an empty object. The check only needs each PUT body to contain
     * this versionName and versionCode.
     */
    @Test
    public void deviceControlUpdatePutsThisAppsVersionToBothEndpoints() throws Exception {
        realWorkers.add(DeviceControlUpdateWork.class.getName());
        serve("devicecontrol/set", "{}");
        serve("devicerom/set", "{}");
        DeviceControlUpdateWork.enqueueRequest(0);
        await(() -> work(DeviceControlUpdateWork.TAG).getState() == SUCCEEDED);
        for (String path : Arrays.asList("devicecontrol/set", "devicerom/set")) {
            assertTrue(path, received("PUT", path, "\"versionName\":\"2.0.73.8\",\"versionCode\":1190"));
        }
    }

    /**
     * Each platform's registration must end FAILED and POST to failure/push a body containing the
     * platform name followed by ": ". failure/push is not served, so it answers 404; only the
     * request itself is checked.
     */
    @Test
    public void pushRegistrationReportsAFailureForAPlatformItCannotRegister() throws Exception {
        realWorkers.add(RegisterPushServicesWork.class.getName());
        // "firebase" fails too: no FirebaseApp is set up here
        for (String platform : Arrays.asList("pushy", "firebase")) {
            RegisterPushServicesWork.enqueueRequest(platform, 0);
            // work() returns the latest work under the tag, so the second pass waits on the
            // firebase run and not on the pushy run that already failed.
            await(() -> work(RegisterPushServicesWork.TAG).getState() == FAILED);
            await(() -> received("POST", "failure/push", platform + ": "));
        }
    }

    /**
     * Enqueueing with the channel turned on must insert one channel and two preview programs, and
     * turned off it must remove both. Turned on again, it must insert them once more, after which
     * the local database holds two rows under the channel's collection id.
     */
    @Test
    public void storeChannelsStoresTheVideosRemovesThemWhenTheChannelIsTurnedOffAndStoresThemAgain() throws Exception {
        realWorkers.add(StoreChannelsWork.class.getName());
        // Registering under TvContract.AUTHORITY sends the worker's content resolver calls to the
        // in-memory provider below.
        TvProvider tvProvider = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        List<HelpVideo> videos = Arrays.asList(GsonInstance.getInstance().getGson().fromJson(
                "[{id:'v1',name:'Intro',url:'http://127.0.0.1/v1.mp4'},{id:'v2',name:'Remote',url:'http://127.0.0.1/v2.mp4'}]",
                HelpVideo[].class));
        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, videos, true);
        await(() -> tvProvider.programs.size() == 2);
        assertEquals(1, tvProvider.channels.size());
        assertEquals(context.getString(R.string.channel_title), tvProvider.channels.get(0).get(TvContract.Channels.COLUMN_DISPLAY_NAME));
        // Programs keep insert order, so index 1 is the second video.
        assertEquals("Remote", tvProvider.programs.get(1).get(TvContract.PreviewPrograms.COLUMN_TITLE));

        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, videos, false);
        await(() -> tvProvider.channels.isEmpty() && tvProvider.programs.isEmpty());

        // each run closes the database; the next one opens it again
        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, videos, true);
        await(() -> tvProvider.programs.size() == 2 && tvProvider.channels.size() == 1);
        await(() -> work(StoreChannelsWork.TAG).getState() == SUCCEEDED);
        // The database is read on a separate thread, and get() waits for the count.
        assertEquals(2, Executors.newSingleThreadExecutor().submit(() -> ChannelsDatabase.getInstance(context)
                .tvMediaMetaDataDAO().getByCollectionId(context.getString(R.string.channel_name)).size()).get().intValue());
    }

    /** The host's TV provider: its channels and preview programs, in memory. */
    public static class TvProvider extends ContentProvider {
        /**
         * Copy-on-write lists, because the worker thread inserts and deletes while the test thread
         * polls their sizes.
         */
        final List<ContentValues> channels = new CopyOnWriteArrayList<>();
        final List<ContentValues> programs = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns every channel whatever the URI or selection, filling only the first two
            // projected columns; programs are never returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            // TvChannelUtils asks for the id and the internal provider id
            channels.forEach(channel -> cursor.addRow(new Object[]{channel.get(projection[0]), channel.get(projection[1])}));
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the channels content URI goes to channels; every other URI, including the
            // preview programs one, goes to programs.
            List<ContentValues> table = uri.equals(TvContract.Channels.CONTENT_URI) ? channels : programs;
            // Ids are size + 1 at insert time, so they repeat after deletes: inserting two
            // programs, deleting both and inserting again gives ids 1 and 2 once more.
            long id = table.size() + 1;
            values.put(TvContract.Channels._ID, id);
            table.add(values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (TvContract.isChannelUri(uri)) {
                // A channel URI removes the channel whose _ID equals the id at the end of the URI.
                channels.removeIf(channel -> channel.getAsLong(TvContract.Channels._ID) == ContentUris.parseId(uri));
            } else {
                // Any other URI removes every program whose channel id equals the URI's channel
                // query parameter.
                programs.removeIf(program -> program.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)
                        .equals(uri.getQueryParameter("channel")));
            }
            // Reports 1 whether or not anything was removed.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates are accepted and ignored.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
