/*
 * Keeps a socket.io connection to the server and relays its events to an
 * IServerConnectionCallback. onCreate must run first: it starts a background HandlerThread,
 * registers the socket listeners and subscribes to network status; connect, disconnect and
 * heartbeats are then posted as messages to that thread, so they run one at a time. A reachable
 * server triggers a connect and every other network state a disconnect. Once connected, a
 * heartbeat goes out at once and each acknowledgement schedules the next an hour later.
 */
package com.android.devicecontrol.server.socketio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemoteRequestCommand;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.server.IServerConnectionCallback;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.utils.GsonInstance;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SocketIoServerConnectionImpl implements IServerConnection, ConnectivityProvider.INetworkCallback {
    private static final String TAG = "SocketIoServerConnection";

    /**
     * Static, so it is shared by every instance and readable without one; socket callbacks set it
     * to STATUS_OPEN, STATUS_CLOSED or STATUS_FAILED, and onDestroy does not reset it.
     */
    private static int socketConnectionStatus = IServerConnection.STATUS_CLOSED;
    private static int CONNECT = 1;
    private static int DISCONNECT = 2;
    private static int HEARTBEAT = 3;
    private final Socket mSocket;
    private IServerConnectionCallback mCallback;
    private Handler mSocketHandler;
    private HandlerThread mSocketHandlerThread;
    private ConnectivityProvider connectivityProvider;
    private final Emitter.Listener mOnConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            onConnected();
        }
    };
    private final Emitter.Listener mOnDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            onDisconnected();
        }
    };

    /**
     * Kept in a field so CONNECT can remove and re-add this exact listener object.
     */
    private final Emitter.Listener mOnConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null) {
                for (Object obj : args) {
                    Log.e(TAG, obj.toString());
                }
            }
            onConnectError();
        }
    };

    private final Emitter.Listener mOnRemoteRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only the first argument is read and it must be a JSONObject or the cast throws; it
            // is parsed with Gson into a RemoteRequestCommand, and with no callback set the
            // command is logged and dropped.
            if (args.length > 0) {
                JSONObject jsonObject = (JSONObject) args[0];
                Log.i(TAG, "[mOnRemoteRequest] Received command: " + jsonObject.toString());
                if (mCallback != null)
                    mCallback.onReceivedRemoteCommand(GsonInstance.getInstance().getGson().fromJson(jsonObject.toString(), RemoteRequestCommand.class));
            }
        }
    };

    public SocketIoServerConnectionImpl(Context context, Socket socket) {
        mSocket = socket;
    }

    @Override
    public void onCreate() {
        // Until this runs mSocketHandler is null, so connect, disconnect and sendHeartBeat
        // silently do nothing.
        mSocketHandlerThread = new HandlerThread("SHT");
        mSocketHandlerThread.start();

        mSocketHandler = new Handler(mSocketHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == CONNECT) {
                    // Removing then adding the same listener leaves exactly one copy registered,
                    // and restores it after DISCONNECT or onDisconnected removed all error
                    // listeners.
                    mSocket.off(Socket.EVENT_CONNECT_ERROR, mOnConnectError).on(Socket.EVENT_CONNECT_ERROR, mOnConnectError);
                    if (!mSocket.connected()) {
                        Log.i(TAG, "Socket not connected, connecting...");
                        mSocket.connect();
                    } else
                        Log.i(TAG, "Socket already connected.");
                } else if (msg.what == DISCONNECT) {
                    // Drops every connect-error listener, so errors during the deliberate
                    // disconnect are not reported; the next CONNECT registers it again.
                    mSocket.off(Socket.EVENT_CONNECT_ERROR);
                    if (mSocket.connected()) {
                        Log.i(TAG, "Socket is connected, disconnecting...");
                        mSocket.disconnect();
                    } else
                        Log.i(TAG, "Socket already disconnected.");
                } else if (msg.what == HEARTBEAT) {
                    // A heartbeat is emitted only while connected, and the next one is scheduled
                    // solely from the acknowledgement, so a missed ack ends the chain until the
                    // next onConnected starts it again.
                    if (mSocket.connected()) {
                        Log.i(TAG, "Sending heartbeat...");
                        mSocket.emit("heartbeat", "", new Ack() {
                            @Override
                            public void call(Object... args) {
                                Log.i(TAG, "Heartbeat ACK received at: " + Utils.getFormattedCurrentTime());
                                // schedule the next heartbeat once the server acknowledged this one
                                sendHeartBeat(TimeUnit.HOURS.toMillis(1));
                            }
                        });
                    } else
                        Log.i(TAG, "Socket not connected, the heartbeat will not be sent");
                }
            }
        };


        // The error listener is added here and again by each CONNECT, which removes it first so it
        // never doubles.
        mSocket.on(Socket.EVENT_CONNECT, mOnConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, mOnDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, mOnConnectError);
        mSocket.on("remote_assistance_command_request", mOnRemoteRequest);

        // The "SISI" key registered here is the one onDestroy passes to removeCallback, so both
        // must stay equal.
        connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
        connectivityProvider.addCallback(this, "SISI");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        // disconnect only posts a message; quitSafely still delivers messages already due, so this
        // DISCONNECT runs, while heartbeats delayed into the future are dropped.
        disconnect();
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off(Socket.EVENT_CONNECT_ERROR);
        mSocket.off(SocketIoRemoteCommand.EMITTER);
        mSocket.off("remote_assistance_command_request");
        mSocketHandlerThread.quitSafely();
        mSocketHandler = null;
        mSocketHandlerThread = null;

        connectivityProvider.removeCallback("SISI");
        connectivityProvider = null;
        mCallback = null;
    }

    /**
     * A delay of 0 sends at once, as onConnected does; the ack path passes
     * TimeUnit.HOURS.toMillis(1), which is 3,600,000 ms. Calls after onDestroy find a null handler
     * and are ignored.
     */
    void sendHeartBeat(long delay) {
        if (mSocketHandler != null) {
            // a heartbeat still pending from before a reconnect is replaced, not doubled
            mSocketHandler.removeMessages(HEARTBEAT);
            Message msg = new Message();
            msg.what = HEARTBEAT;
            if (delay > 0)
                mSocketHandler.sendMessageDelayed(msg, delay);
            else
                mSocketHandler.sendMessage(msg);
        }
    }

    @Override
    public void connect() {
        if (mSocketHandler != null) {
            Message msg = new Message();
            msg.what = CONNECT;
            mSocketHandler.sendMessage(msg);
        }
    }

    @Override
    public void disconnect() {
        if (mSocketHandler != null) {
            Message msg = new Message();
            msg.what = DISCONNECT;
            mSocketHandler.sendMessage(msg);
        }
    }

    @Override
    public void setCallback(IServerConnectionCallback callback) {
        mCallback = callback;
    }

    /**
     * Unlike connect and disconnect, this emits directly on the caller's thread, using the event's
     * type as the socket.io event name.
     */
    @Override
    public void sendEvent(Event event) {
        mSocket.emit(event.getType(), event.getJSONObject());
    }

    @Override
    public void sendResponse(RemoteResponse response) {
        mSocket.emit("remote_assistance_command_response", response.toJSON());
    }

    @Override
    public boolean isConnected() {
        return mSocket.connected();
    }

    public static int getSocketConnectionStatus() {
        return socketConnectionStatus;
    }
    public Socket getSocket() {
        return mSocket;
    }

    private void onConnected() {
        Log.i(TAG, "[onConnected] Socket connected");
        // Marks the static status open and starts the heartbeat chain immediately, before telling
        // the callback.
        socketConnectionStatus = IServerConnection.STATUS_OPEN;
        sendHeartBeat(0);

        if (mCallback != null)
            mCallback.onConnected();
    }

    private void onDisconnected() {
        Log.i(TAG, "[onDisconnected] Socket disconnected");
        socketConnectionStatus = IServerConnection.STATUS_CLOSED;
        // Connect errors go unreported from here until the next CONNECT re-adds the listener.
        mSocket.off(Socket.EVENT_CONNECT_ERROR);
        if (mCallback != null)
            mCallback.onDisconnected();
    }

    private void onConnectError() {
        Log.i(TAG, "[onConnectError] Connect error");
        socketConnectionStatus = IServerConnection.STATUS_FAILED;
        if (mCallback != null)
            mCallback.onConnectError();
    }

    @Override
    public void onValidAndConnected() {
        // Only this network state connects; the three states below all disconnect, and both
        // handler branches skip the socket call when it is already in that state.
        Log.i(TAG, "[onValidAndConnected] Has network and internet and server is reachable");
        connect();
    }

    @Override
    public void onConnectedNoInternet() {
        Log.i(TAG, "[onConnectedNoInternet] Has network but no internet");
        disconnect();
    }

    @Override
    public void onServerNotReachable() {
        Log.i(TAG, "[onServerNotReachable] Has network and internet, bt server is not reachable");
        disconnect();
    }

    @Override
    public void onNoInternet() {
        Log.i(TAG, "[onNoInternet] Device if offline");
        disconnect();
    }
}
