package com.android.devicecontrol.model;

/**
 * A command received from the server as JSON text.
 */
public class RemoteCommand {
    /**
     * Raw JSON text, which subclasses read directly.
     */
    protected final String json;

    public RemoteCommand(String json) {
        this.json = json;
    }
}
