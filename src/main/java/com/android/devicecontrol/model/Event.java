/*
 * Immutable pair of an event name and its JSON payload. The nested Builder rebuilds an Event from
 * a PersistedEvent, parsing that event's stored JSON text through Utils.
 */
package com.android.devicecontrol.model;

import com.android.devicecontrol.room.PersistedEvent;
import com.android.devicecontrol.utils.Utils;

import org.json.JSONObject;

/**
 * An event sent to the server on the socket: its name and its JSON payload.
 */
public class Event {
    private final String type;
    private final JSONObject jsonObject;

    private Event(String type, JSONObject jsonObject) {
        this.type = type;
        this.jsonObject = jsonObject;
    }

    public String getType() {
        return type;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public static class Builder {
        private String type;

        public Builder(String type) {
            this.type = type;
        }

        /**
         * The type given to the Builder's constructor is overwritten here, so only the persisted
         * event's type reaches the new Event.
         */
        public Event from(PersistedEvent persistedEvent) {
            type = persistedEvent.getType();
            return new Event(type, Utils.jsonObjectFromJsonText(persistedEvent.getJson()));
        }
    }
}
