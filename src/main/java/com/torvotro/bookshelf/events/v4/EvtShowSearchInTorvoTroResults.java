/*
 * Carries one ServerSearchResult, stored by reference at construction and returned unchanged by
 * getResult.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.search.ServerSearchResult;

public class EvtShowSearchInTorvoTroResults {
    private ServerSearchResult result;

    public EvtShowSearchInTorvoTroResults(ServerSearchResult result) {
        this.result = result;
    }

    public ServerSearchResult getResult() {
        return result;
    }
}
