/*
 * Shared setup for the work tests. Before each test it resets cached singletons and starts a
 * MockWebServer on port 18080 that records every request and answers from a path-keyed map. It
 * also installs a test WorkManager whose factory decides, per worker class, whether the real
 * worker runs. Subclasses fill the answers with serve, enable workers through realWorkers, and
 * check results with received and work.
 */
package com.android.devicecontrol.works;

import static com.android.devicecontrol.TestSupport.dispatcher;
import static com.android.devicecontrol.TestSupport.reset;
import static com.android.devicecontrol.TestSupport.resetBackendClients;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A backend on box_services_url's port, and a WorkManager that runs the workers in realWorkers on a
 * background thread; any other worker succeeds at once doing nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WorkTestSupport {
    protected final Context context = DeviceControl.getInstance();
    /**
     * Keyed by request path without the leading slash; a request path carrying a query string does
     * not match a key without one.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order, including those answered 404.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Worker class names; a name must be added before enqueueing for that real worker to run.
     */
    protected final Set<String> realWorkers = ConcurrentHashMap.newKeySet();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startBackendAndWorkManager() throws Exception {
        // The singletons keep the context and token of an earlier test's application.
        resetBackendClients();
        // Clears the cached ChannelsDatabase so each test opens its own.
        reset(ChannelsDatabase.class, "instance");
        // Every test gets an access token from handshake unless it serves another answer.
        serve("handshake", "{'data':{'accessToken':'token'}}");
        server.setDispatcher(dispatcher(request -> {
            requests.add(request);
            // substring(1) drops the leading slash so keys match serve's paths; anything not
            // served answers 404.
            MockResponse answer = answers.get(request.getPath().substring(1));
            return answer != null ? answer : new MockResponse().setResponseCode(404);
        }));
        server.start(18080);
        WorkerFactory factory = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(@NonNull Context appContext, @NonNull String workerClassName, @NonNull WorkerParameters workerParameters) {
                // Returning null hands real workers to WorkManager's default factory; every other
                // worker succeeds at once.
                return realWorkers.contains(workerClassName) ? null : new Worker(appContext, workerParameters) {
                    @NonNull
                    @Override
                    public Result doWork() {
                        return Result.success();
                    }
                };
            }
        };
        // PRESERVE_EXECUTORS keeps the single background thread, so work runs asynchronously and
        // one at a time, and tests must poll with await.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setWorkerFactory(factory)
                .build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    @After
    public void stopBackend() throws Exception {
        // Frees port 18080 for the next test.
        server.shutdown();
    }

    /** The answer is written with ' for ". */
    protected void serve(String path, String json) {
        serve(path, 200, json);
    }

    protected void serve(String path, int code, String json) {
        // Every single quote becomes a double quote, including any inside values.
        answers.put(path, new MockResponse().setResponseCode(code).setBody(json.replace('\'', '"')));
    }

    protected boolean received(String method, String path, String bodyPart) {
        // The body is cloned before reading, so the recorded request can be checked again; an
        // empty bodyPart matches any body.
        return requests.stream().anyMatch(request -> request.getMethod().equals(method) && request.getPath().equals("/" + path)
                && request.getBody().clone().readUtf8().contains(bodyPart));
    }

    /** The latest work of that unique name, or null. */
    protected WorkInfo work(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
            // The last entry is taken as the latest.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            // Checked failures of the future become assertion failures.
            throw new AssertionError(e);
        }
    }

}
