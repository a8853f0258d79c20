/*
 * Tests the Repository singleton and the backend clients against a MockWebServer. Its dispatcher
 * answers each request from a queue kept per path and records the path together with the
 * Authorization header. Each test queues answers with answer(), drives the repository, a retro
 * service or a worker, and waits through Result.await or TestSupport.await. It then checks the
 * value delivered and the requests recorded. setUp resets the backend clients and the connectivity
 * provider before starting the server on port 18080, and tearDown shuts it down. JUnit makes a new
 * instance for each test, so each test starts with an empty answer map and request list.
 */
package com.android.devicecontrol.repository;

import static com.android.devicecontrol.TestSupport.await;
import static com.android.devicecontrol.TestSupport.dispatcher;
import static com.android.devicecontrol.TestSupport.loseNetwork;
import static com.android.devicecontrol.TestSupport.markNetworkValidated;
import static com.android.devicecontrol.TestSupport.resetBackendClients;
import static com.android.devicecontrol.TestSupport.resetConnectivityProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.TestSupport;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.works.HandshakeWork;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
import com.brimevia.services.newapiretrofit.WBCRetroService4;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.responses.NewResponse;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The backend client against a MockWebServer on box_services_url's port, answering per path.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Keys are request paths without the leading slash, such as "handshake". The last answer left
     * in a queue is served again for every later request.
     */
    private final Map<String, ArrayDeque<MockResponse>> answers = new HashMap<>();
    /**
     * Written by the MockWebServer dispatcher thread while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Context context = DeviceControl.getInstance();

    @Before
    public void setUp() throws Exception {
        resetBackendClients();
        resetConnectivityProvider();
        server.setDispatcher(dispatcher(request -> {
            // Dropping the leading "/" makes "/help/pairing" match the key "help/pairing". Any
            // query string would stay part of the key.
            String path = request.getPath().substring(1);
            // Entries read like "bootstrap Bearer token1". A request sent without the header is
            // recorded as "handshake null".
            requests.add(path + " " + request.getHeader("Authorization"));
            ArrayDeque<MockResponse> queue = answers.get(path);
            if (queue == null) return new MockResponse().setResponseCode(404);
            // poll() is used while more than one answer remains, then peek(), so the final answer
            // repeats. Example: with [401, 200] queued for bootstrap, the first request gets 401
            // and every later one gets 200.
            return queue.size() > 1 ? queue.poll() : queue.peek();
        }));
        server.start(18080);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Appends one response per body, all with the same code. Calling this again for the same path
     * adds to the end of the existing queue, so the new answers are served only after the earlier
     * ones.
     */
    private void answer(String path, int code, String... bodies) {
        ArrayDeque<MockResponse> queue = answers.computeIfAbsent(path, p -> new ArrayDeque<>());
        for (String body : bodies) queue.add(new MockResponse().setResponseCode(code).setBody(json(body)));
    }

    /** The answers are written with ' for ". */
    private static String json(String text) {
        return text.replace('\'', '"');
    }

    /**
     * Queues one answer each for handshake, bootstrap and device. The first test reads
     * releaseCycleLabel "Beta" and locked true back through BootstrapData.getDevice().
     */
    private void backendAnswersHandshakeAndBootstrap(String token) {
        answer("handshake", 200, "{'data':{'accessToken':'" + token + "','refreshToken':'r'}}");
        answer("bootstrap", 200, "{'data':{'configs':{'push':{'enabled':true,'platform':'firebase'},'help':[{'title':'Row','cards':[{'id':3,'cardType':2}]}]}}}");
        answer("device", 200, "{'data':{'releaseCycleLabel':'Beta','locked':true}}");
    }

    /** Runs the main looper until the callback has answered. */
    private static class Result implements IRepositoryResponse {
        final List<Object> results = new ArrayList<>();

        @Override
        public synchronized void onSuccess(Object result) {
            results.add(result);
        }

        @Override
        public synchronized void onError(Error error) {
            results.add(error);
        }

        Object await() throws InterruptedException {
            TestSupport.await(() -> !results.isEmpty());
            // Idling the main looper lets a second callback posted late arrive, so the size check
            // below catches a duplicate answer.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            assertEquals("one answer: " + results, 1, results.size());
            return results.get(0);
        }
    }

    @Test
    public void storedHandshakeThenBootstrapWithDeviceIsKeptOffline() throws Exception {
        backendAnswersHandshakeAndBootstrap("token1");
        Repository repository = Repository.getInstance();
        assertFalse(repository.isHandshake());
        Result handshake = new Result();
        repository.handShake(handshake, Schedulers.single());
        // The handshake callback must not hand over bootstrap data. Only isHandshake() should
        // change.
        assertFalse(handshake.await() instanceof BootstrapData);
        assertTrue(repository.isHandshake());

        Result bootstrap = new Result();
        repository.bootStrap(Schedulers.single(), bootstrap);
        BootstrapData data = (BootstrapData) bootstrap.await();
        assertEquals("Beta", data.getDevice().getReleaseCycleLabel());
        assertTrue(requests.contains("bootstrap Bearer token1"));

        // Reads back what bootStrap saved, so the checks below show that the device and the nested
        // configs survive storage, down to card type 2.
        BootstrapData offline = Repository.getInstance().loadOfflineBootstrap();
        assertTrue(offline.getDevice().isLocked());
        assertEquals("firebase", offline.getConfigs().getPush().getPlatform());
        assertEquals(2, offline.getConfigs().getHelp().get(0).getCards().get(0).cardType);
    }

    @Test
    public void bootstrapRefusedWith401IsAnsweredAfterANewHandshake() throws Exception {
        backendAnswersHandshakeAndBootstrap("token2");
        // The handshake queue becomes [token2, token3]. The first handshake gets token2, and the
        // handshake made after the 401 gets token3.
        answer("handshake", 200, "{'data':{'accessToken':'token3','refreshToken':'r'}}");
        // addFirst puts the 401 ahead of the queued 200. The first bootstrap is refused and the
        // retry is served normally.
        answers.get("bootstrap").addFirst(new MockResponse().setResponseCode(401)
                .setBody(json("{'error':{'status':'401','code':'401','title':'Unauthorized'}}")));
        Repository repository = Repository.getInstance();
        Result handshake = new Result();
        repository.handShake(handshake, Schedulers.single());
        handshake.await();
        // Clearing here makes index 0 the first bootstrap request rather than the initial
        // handshake.
        requests.clear();

        Result bootstrap = new Result();
        repository.bootStrap(Schedulers.single(), bootstrap);
        assertTrue(bootstrap.await() instanceof BootstrapData);
        assertEquals("bootstrap Bearer token2", requests.get(0));
        // "handshake null" shows that the new handshake was sent without an Authorization header.
        assertTrue(requests.toString(), requests.contains("handshake null"));
        assertTrue(requests.toString(), requests.contains("bootstrap Bearer token3"));
    }

    @Test
    public void pairingRefusedWith401IsAnsweredOnceWithTheHandshakeOnTheAskedScheduler() throws Exception {
        backendAnswersHandshakeAndBootstrap("token4");
        // A single queued answer repeats, so every pairing request gets 401, including any retry.
        answer("help/pairing", 401, "{'error':{'status':'401','code':'401','title':'Unauthorized'}}");
        Repository.getInstance().handShake(new Result(), Schedulers.single());
        // The Result passed to handShake is not awaited, so the test waits on isHandshake()
        // instead.
        await(() -> Repository.getInstance().isHandshake());
        List<String> events = new CopyOnWriteArrayList<>();
        WBCRetroService4.getInstance(context).pairing(AndroidSchedulers.mainThread(), new SingleObserver<NewResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(NewResponse response) {
                events.add("handshake on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(Throwable e) {
                events.add("error");
            }
        });
        await(() -> !events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // Exactly one event is expected: onSuccess, delivered on the main looper asked for, and no
        // onError.
        assertEquals("[handshake on main true]", events.toString());
    }

    @Test
    public void callsAfterAHandshakeCarryItsTokenEvenIfOneWasMadeWhileItRan() throws Exception {
        answer("handshake", 200, "{'data':{'accessToken':'old'}}");
        // The second handshake answer's headers are held for one second. Queue [old, new]: the
        // first handshake polls "old", and the second gets the delayed "new".
        answers.get("handshake").add(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody(json("{'data':{'accessToken':'new'}}")));
        answer("update/apps/configs", 200, "{'data':{}}");
        Repository repository = Repository.getInstance();
        Result first = new Result();
        repository.handShake(first, Schedulers.single());
        first.await();

        Result second = new Result();
        repository.handShake(second, Schedulers.single());
        // Issued while the second handshake is still waiting, so this call is expected to go out
        // with the old token.
        repository.getAppsConfigurations(new Result());
        second.await();
        Result after = new Result();
        repository.getAppsConfigurations(after);
        after.await();
        // contains() is used because the in-flight call's position among the recorded requests is
        // not fixed.
        assertTrue(requests.toString(), requests.contains("update/apps/configs Bearer old"));
        // The call made after the second handshake has answered must be the last request and must
        // carry "new".
        assertEquals("update/apps/configs Bearer new", requests.get(requests.size() - 1));
    }

    @Test
    public void aFileOfUnknownTypeIsUploadedWithoutAMediaType() throws Exception {
        // The ".unknowntype" extension gives the upload a file type that has no known media type.
        File log = File.createTempFile("device", ".unknowntype");
        Files.write(log.toPath(), "log".getBytes());
        answer("upload/log", 200, "{}");
        BlockingQueue<Object> uploaded = new LinkedBlockingQueue<>();
        SingleObserver<ResponseBody> observer = new SingleObserver<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(ResponseBody body) {
                uploaded.add(body);
            }

            @Override
            public void onError(Throwable e) {
                uploaded.add(e);
            }
        };
        WBCRetroService4.getInstance(context).uploadFile(Schedulers.single(), log, observer);
        WBCRetroService2.getInstance(context).uploadFile(Schedulers.single(), log, observer);
        for (int i = 0; i < 2; i++)
            assertTrue(uploaded.poll(10, TimeUnit.SECONDS) instanceof ResponseBody);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void backendErrorBodyAndRefusedConnectionReachOnErrorAsErrors() throws Exception {
        answer("update/apps/configs", 500, "{'error':{'status':'500','code':'42','title':'Broken'}}");
        Result result = new Result();
        Repository.getInstance().getAppsConfigurations(result);
        // A 500 response whose body holds an error object is expected to arrive as that Error,
        // with its code and title.
        Error error = (Error) result.await();
        assertEquals("42", error.getCode());
        assertEquals("Broken", error.getTitle());
        // A failed call must leave nothing stored offline.
        assertEquals(null, Repository.getInstance().loadOfflineAppsConfigs());

        // With the server shut down, the next call fails to connect. It is expected to reach
        // onError as an Error with code "0" and a non-null title.
        server.shutdown();
        Result refused = new Result();
        Repository.getInstance().getAppsConfigurations(refused);
        Error failure = (Error) refused.await();
        assertEquals(0, Integer.parseInt(failure.getCode()));
        assertNotNull(failure.getTitle());
    }

    @Test
    public void connectivityProviderCallsTheCallbackOfEachState() throws Exception {
        // Answered while the server runs, for the provider's check after the network is validated.
        answer("api/check/version", 200, "{'data':{}}");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each step below changes the network state, and the test waits until one more callback
        // has arrived. The expected sequence is "0" when validated with the server up, "3" once
        // the server is down, "2" with empty capabilities, and "1" after the network is lost.
        markNetworkValidated(connectivityManager);
        List<String> calls = new ArrayList<>();
        ConnectivityProvider provider = ConnectivityProvider.getInstance(context);
        provider.addCallback(new ConnectivityProvider.INetworkCallback() {
            @Override
            public void onValidAndConnected() {
                calls.add("0");
            }

            @Override
            public void onConnectedNoInternet() {
                calls.add("2");
            }

            @Override
            public void onServerNotReachable() {
                calls.add("3");
            }

            @Override
            public void onNoInternet() {
                calls.add("1");
            }
        }, "test");
        await(() -> calls.size() >= 1);

        server.shutdown();
        markNetworkValidated(connectivityManager);
        await(() -> calls.size() >= 2);
        // An empty capabilities object leaves the active network without any capabilities set.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        await(() -> calls.size() >= 3);
        loseNetwork(connectivityManager);
        await(() -> calls.size() >= 4);
        assertEquals("[0, 3, 2, 1]", calls.toString());
        // After onNoInternet, the last callback, the provider's static status is expected to be 1
        // and its check finished.
        assertEquals(1, ConnectivityProvider.currentNetworkStatus);
        assertFalse(ConnectivityProvider.isChecking);
    }

    @Test
    public void handshakeWorkLeadsToTheSync() throws Exception {
        // The test WorkManager must be initialised before the worker runs or
        // WorkManager.getInstance is called.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        answer("handshake", 200, "{'data':{'accessToken':'t','refreshToken':'r'}}");
        HandshakeWork work = TestListenableWorkerBuilder.from(context, HandshakeWork.class).build();
        assertEquals(ListenableWorker.Result.success(), work.startWork().get(10, TimeUnit.SECONDS));
        // One work entry under the unique name "HelpSyncWork" shows that a successful handshake
        // work enqueued the sync.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("HelpSyncWork").get().size());
    }
}
