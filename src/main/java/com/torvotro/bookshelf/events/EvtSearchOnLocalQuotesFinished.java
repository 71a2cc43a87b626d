/*
 * Carries the DBQuote list found by a local quote search. The list reference given to the
 * constructor is returned as is.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBQuote;

import java.util.List;

public class EvtSearchOnLocalQuotesFinished {
    private List<DBQuote> foundQuotes;

    public EvtSearchOnLocalQuotesFinished(List<DBQuote> foundQuotes) {
        this.foundQuotes = foundQuotes;
    }

    public List<DBQuote> getFoundQuotes() {
        return foundQuotes;
    }
}
