package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * Answer of update/apps: the apps this device must have.
 */
public class AppsUpdateData extends JsonModel {
    /**
     * null, not empty, when the answer has no apps field.
     */
    private List<AppData> apps;

    public List<AppData> getApps() {
        return apps;
    }
}
