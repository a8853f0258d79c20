package com.brimevia.services.newapiretrofit.models;

/**
 * Answer of update/self: the newest builds of this app and of the update app.
 */
public class SelfUpdateData extends JsonModel {
    /**
     * Either one is null when the answer leaves that app out.
     */
    private AppData deviceControl;
    private AppData ota;

    public AppData getDeviceControl() {
        return deviceControl;
    }

    public AppData getOta() {
        return ota;
    }
}
