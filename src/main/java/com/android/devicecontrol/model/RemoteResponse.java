/*
 * Immutable answer to a remote command, turned by toJSON into the request_id, result and message
 * keys.
 */
package com.android.devicecontrol.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a remote command, sent on "remote_assistance_command_response".
 */
public class RemoteResponse {
    /**
     * App reports a batch with RESULT_OK when every install succeeded and RESULT_ERROR when at
     * least one failed.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;

    private final String requestId;
    private final int result;
    private final String message;

    public RemoteResponse(String requestId, int result, String message) {
        this.requestId = requestId;
        this.result = result;
        this.message = message;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // For an int or String value, put throws only for a null key, which cannot happen here. A
        // null requestId or message leaves its key out of the JSON.
        try {
            json.put("request_id", requestId);
            json.put("result", result);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
