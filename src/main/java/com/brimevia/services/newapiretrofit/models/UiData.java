package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * The UI data of the bootstrap: help videos, also shown as a TV channel when showViaChannelsApi.
 */
public class UiData extends JsonModel {
    /**
     * Null when the bootstrap has no helpVideos, so check it before iterating.
     */
    private List<HelpVideo> helpVideos;
    private boolean showViaChannelsApi;

    public List<HelpVideo> getHelpVideos() {
        return helpVideos;
    }

    public boolean isShowViaChannelsApi() {
        return showViaChannelsApi;
    }
}
