/*
 * Carries a quote id string, set once and read through getQuoteId.
 */
package com.torvotro.bookshelf.events;

public class EvtDeleteQuote {

    private String quoteId;

    public EvtDeleteQuote(String id) {
        this.quoteId = id;
    }


    public String getQuoteId() {
        return quoteId;
    }


}
