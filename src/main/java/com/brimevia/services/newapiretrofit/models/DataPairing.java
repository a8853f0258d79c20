package com.brimevia.services.newapiretrofit.models;

/**
 * Answer of help/pairing: the code that pairs this device.
 */
public class DataPairing extends JsonModel {
    /**
     * null when the answer has no code field.
     */
    private String code;

    public String getCode() {
        return code;
    }
}
