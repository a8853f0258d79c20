/*
 * Immutable record of an event stored by id, type and JSON text, convertible back into an Event.
 */
package com.android.devicecontrol.room;

import com.android.devicecontrol.model.Event;

public class PersistedEvent {
    private final String id;
    private final String type;

    private final String json;


    public PersistedEvent(String id, String type, String json) {
        this.id = id;
        this.type = type;
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getJson() {
        return json;
    }

    /**
     * Rebuilds the Event through its Builder's from, passing null to the Builder.
     */
    public Event toServicesSocketIoEvent() {
        return new Event.Builder(null).from(this);
    }
}
