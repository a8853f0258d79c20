package com.brimevia.services.newapiretrofit.models;

/**
 * The backend's error (status and code are numbers as text), or one made from a failed call.
 */
public class Error extends JsonModel {
    /**
     * status and code are text, e.g. "404", so numeric checks need parsing first.
     */
    private String status;
    private String code;
    private String title;

    public Error(String status, String code, String title) {
        this.status = status;
        this.code = code;
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
