/*
 * One help video from the UI data, read-only. Gson fills the id, name, video url and thumbnail
 * url, and the getters expose them.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * A help video of the UI data.
 */
public class HelpVideo extends JsonModel {
    private String id;
    private String name;
    private String url;
    private String thumbnailUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
