package com.brimevia.services.newapiretrofit.models;

/**
 * The socket's state sent with socket/set.
 */
public class SocketStatus extends JsonModel {
    private int status;

    /**
     * The status is fixed at creation, since there is no setter.
     */
    public SocketStatus(int status) {
        this.status = status;
    }
}
