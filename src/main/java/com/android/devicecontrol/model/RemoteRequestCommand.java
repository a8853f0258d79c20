/*
 * Gson model of a command received on the remote-assistance socket; SerializedName maps each
 * snake_case key to its field.
 */
package com.android.devicecontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * A command received on the remote-assistance socket ("remote_assistance_command_request").
 */
public class RemoteRequestCommand {
    @SerializedName("request_id")
    private String requestId;
    @SerializedName("action_type")
    private int actionType;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("url")
    private String url;

    /**
     * Sets only the id and action type; packageName and url stay null unless the object is filled
     * from JSON.
     */
    public RemoteRequestCommand(String requestId, int actionType) {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getActionType() {
        return actionType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }
}
