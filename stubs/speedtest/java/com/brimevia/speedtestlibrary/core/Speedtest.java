/*
 * Small working replacement for the speed-test library (com.brimevia.speedtestlibrary), with only the
 * members the app calls: it downloads from and uploads to the selected test point's server, reports
 * the measured speeds in Mbps, then onEnd, or onCriticalFailure with the failure's message.
 */
package com.brimevia.speedtestlibrary.core;

import com.brimevia.speedtestlibrary.core.config.SpeedtestConfig;
import com.brimevia.speedtestlibrary.core.config.TelemetryConfig;
import com.brimevia.speedtestlibrary.core.serverSelector.TestPoint;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Speedtest {

    private static final int UPLOAD_BYTES = 256 * 1024;

    private OkHttpClient client = new OkHttpClient();
    private TestPoint selectedServer;

    public void setSpeedtestConfig(SpeedtestConfig speedtestConfig) {
        // The replacement's test has no settings.
    }

    public void setTelemetryConfig(TelemetryConfig telemetryConfig) {
        // The replacement sends no telemetry.
    }

    public void setSelectedServer(TestPoint selectedServer) {
        this.selectedServer = selectedServer;
    }

    /**
     * Runs the test on its own thread and reports to the handler from there.
     */
    public void start(final SpeedtestHandler handler) {
        new Thread(() -> {
            try {
                long begin = System.nanoTime();
                long downloaded;
                try (Response response = execute(new Request.Builder().url(url(selectedServer.getDlURL())).build())) {
                    downloaded = response.body().bytes().length;
                }
                handler.onDownloadUpdate(mbps(downloaded, begin), 1);

                begin = System.nanoTime();
                RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[UPLOAD_BYTES]);
                execute(new Request.Builder().url(url(selectedServer.getUlURL())).post(body).build()).close();
                handler.onUploadUpdate(mbps(UPLOAD_BYTES, begin), 1);

                handler.onEnd();
            } catch (IOException | IllegalArgumentException e) {
                handler.onCriticalFailure(e.getMessage());
            }
        }).start();
    }

    private HttpUrl url(String path) {
        return HttpUrl.get(selectedServer.getServer()).resolve(path);
    }

    private Response execute(Request request) throws IOException {
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new IOException("Failed to get response headers: " + e.getMessage(), e);
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(request.url() + " answered " + response.code());
        }
        return response;
    }

    private static double mbps(long bytes, long beginNanos) {
        double seconds = Math.max(System.nanoTime() - beginNanos, 1) / 1e9;
        return bytes * 8 / 1e6 / seconds;
    }

    /**
     * Receives the test's progress and outcome.
     */
    public abstract static class SpeedtestHandler {
        public abstract void onTestIDReceived(String id, String shareURL);

        public abstract void onIPInfoUpdate(String ipInfo);

        public abstract void onPingJitterUpdate(double ping, double jitter, double progress);

        public abstract void onDownloadUpdate(double dl, double progress);

        public abstract void onUploadUpdate(double ul, double progress);

        public abstract void onEnd();

        public abstract void onCriticalFailure(String err);
    }
}
