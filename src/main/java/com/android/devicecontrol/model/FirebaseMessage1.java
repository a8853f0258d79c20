/*
 * Read-only view of the fields under a push message's data; the class has no setters, so every
 * field keeps its default (null or 0) unless it is filled by reflection.
 */
package com.android.devicecontrol.model;

/**
 * The JSON carried under "data" in a push message.
 */
public class FirebaseMessage1 {
    private String device_id;
    private int remote_action_type;
    private String remote_action;
    private String remote_session_id;

    public String getDevice_id() {
        return device_id;
    }

    public int getRemote_action_type() {
        return remote_action_type;
    }

    public String getRemote_action() {
        return remote_action;
    }

    public String getRemote_session_id() {
        return remote_session_id;
    }
}
