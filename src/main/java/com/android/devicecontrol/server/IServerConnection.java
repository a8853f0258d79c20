package com.android.devicecontrol.server;

import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemoteResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IServerConnection {
    /**
     * Status codes: 0 closed, 1 open, -1 failed after a connect error.
     */
    int STATUS_CLOSED = 0;
    int STATUS_OPEN = 1;
    int STATUS_FAILED = -1;

    /**
     * Kept only in source and has no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SocketStatusType {
    }

    /**
     * Prepares the connection handling and registers its listeners. The connection itself is
     * established with {@link #connect()}.
     */
    void onCreate();


    void onDestroy();

    /**
     * connect and disconnect may complete later. Check isConnected instead of assuming the state
     * once they return.
     */
    void connect();

    void disconnect();


    /**
     * A callback for receiving events from the connection to the server.
     *
     * @param callback to get the events.
     */
    void setCallback(IServerConnectionCallback callback);

    /**
     * Send a particular event to the server.
     *
     * @param event to send.
     */
    void sendEvent(Event event);

    /**
     * Send a particular remote response to the server.
     *
     * @param response to send.
     */
    void sendResponse(RemoteResponse response);

    boolean isConnected();
}
