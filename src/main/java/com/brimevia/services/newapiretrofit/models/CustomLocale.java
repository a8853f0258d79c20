/*
 * Copies the device locale into the status report as plain strings, one setter per field. Every
 * field stays null until its setter runs.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: the device's locale.
 */
public class CustomLocale extends JsonModel {
    private String language;
    private String iso3Language;
    private String country;
    private String displayCountry;
    private String displayName;
    private String displayLanguage;
    private String languageTag;

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The setter's capitalization differs from the field name. Gson reads fields, not setters, so
     * the JSON key follows iso3Language.
     */
    public void setISO3language(String iso3Language) {
        this.iso3Language = iso3Language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDisplayCountry(String displayCountry) {
        this.displayCountry = displayCountry;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
    }

    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }
}
