package com.brimevia.services.newapiretrofit.models;

/**
 * Answer of handshake and refresh: the tokens.
 */
public class Data extends JsonModel {
    /**
     * refreshToken is the value that refresh() later sends back for a new pair.
     */
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
