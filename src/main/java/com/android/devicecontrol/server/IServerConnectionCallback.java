/*
 * Receives server connection events: incoming remote commands and connect, disconnect and
 * connect-error notices.
 */
package com.android.devicecontrol.server;

import com.android.devicecontrol.model.RemoteRequestCommand;

public interface IServerConnectionCallback {
    void onReceivedRemoteCommand(RemoteRequestCommand command);

    void onConnected();

    void onDisconnected();

    void onConnectError();
}
