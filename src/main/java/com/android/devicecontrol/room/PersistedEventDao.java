/*
 * Storage contract for persisted events: add, look up by id, delete and list all.
 */
package com.android.devicecontrol.room;

import java.util.List;

public interface PersistedEventDao {
    public void addEvent(PersistedEvent event);

    public PersistedEvent getById(String id);

    public void deleteEvent(PersistedEvent event);

    public List<PersistedEvent> getAllPersistedEvents();

}
