/*
 * Carries a quote id string in a public field.
 */
package com.torvotro.bookshelf.events;

public class EvtFavoriteQuote {

    public String quoteId;

    public EvtFavoriteQuote(String id) {
        quoteId = id;

    }
}
