/*
 * Implements IServerConnection with no server: events, responses and callbacks are ignored,
 * isConnected always returns false, and connect only starts a thread that loops sleeping through
 * Utils.doSleep.
 */
package com.android.devicecontrol.server.mock;

import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.server.IServerConnectionCallback;
import com.android.devicecontrol.utils.Utils;

public class MockServerConnectionImpl implements IServerConnection {
    private static final String TAG = "MockServerConnection";
    private final Thread mThread;

    {
        // Created once per instance in the initializer; Thread.start may be called only once, so a
        // second connect on the same instance throws IllegalThreadStateException.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Utils.doSleep(1);
                }
            }
        });
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        mThread.interrupt();
    }

    @Override
    public void connect() {
        mThread.start();
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setCallback(IServerConnectionCallback callback) {

    }

    @Override
    public void sendEvent(Event event) {

    }

    @Override
    public void sendResponse(RemoteResponse response) {

    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
