/*
 * Carries the package names of installed apps as the packages list of the status report JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

/**
 * Status report: the installed apps.
 */
public class Apps extends JsonModel {
    private List<String> packages;

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }
}
