package com.android.devicecontrol.server.socketio;

import com.android.devicecontrol.model.RemoteCommand;

public class SocketIoRemoteCommand extends RemoteCommand {
    /**
     * Event name. The connection unregisters it in onDestroy.
     */
    public static final String EMITTER = "remote-command";

    public SocketIoRemoteCommand(String json) {
        super(json);
    }
}
