package com.brimevia.services.newapiretrofit.models;

/**
 * A failure this device reports to the backend (failure/install, /push, /speedtest, /socket, /ota).
 */
public class ErrorFailure extends JsonModel {
    private String message;

    /**
     * The message is the entire body sent to every failure endpoint.
     */
    public ErrorFailure(String message) {
        this.message = message;
    }
}
