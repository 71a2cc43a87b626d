/*
 * Carries two link strings, newUrl and url, both fixed by the constructor and read only through
 * getters.
 */
package com.torvotro.bookshelf.events;

public class EvtHandleExternalLinksFromEnhancedPopup {

    private String newUrl;
    private String url;

    public EvtHandleExternalLinksFromEnhancedPopup(String newUrl, String url) {
        this.newUrl = newUrl;
        this.url = url;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public String getUrl() {
        return url;
    }
}
