package com.brimevia.services.newapiretrofit.models;

/**
 * The push token sent with push/set.
 */
public class PushyData extends JsonModel {
    /**
     * Sent under the key notificationId. Left unset, the body is {}.
     */
    private String notificationId;

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }
}
