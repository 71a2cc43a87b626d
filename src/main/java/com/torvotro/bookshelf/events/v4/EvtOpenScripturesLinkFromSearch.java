/*
 * Holds the url String exactly as passed, with no parsing, and returns it from getUrl.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenScripturesLinkFromSearch {

    private String url;

    public EvtOpenScripturesLinkFromSearch(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
